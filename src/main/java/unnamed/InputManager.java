package unnamed;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * One static dispatcher sends view key, touch and fling events to the registered listener sets in
 * the order they were added.
 */
public final class InputManager extends GestureDetector.SimpleOnGestureListener implements View.OnKeyListener, View.OnTouchListener 
{
	  public static final String LOG_TAG = "InputManager";
	  private static final InputManager instance = new InputManager();
	  private static final LinkedHashSet keyListeners = new LinkedHashSet();
	  private static final LinkedHashSet touchListeners = new LinkedHashSet();
	  private static final LinkedHashSet trackballListeners = new LinkedHashSet();
	  private static final LinkedHashSet flingListeners = new LinkedHashSet();
	  private static final LinkedHashSet rawTouchListeners = new LinkedHashSet();
	  private SensorManager sensorManager;
	  private GestureDetector gestureDetector;
	  
	  protected static void init(Activity paramActivity)
	  {
	    instance.gestureDetector = new GestureDetector(paramActivity, instance);
	    // Must run before either sensor method, since both use sensorManager.
	    instance.sensorManager = ((SensorManager)paramActivity.getSystemService(Context.SENSOR_SERVICE));
	  }
	  
	  public static final void registerSensorListener(SensorEventListener paramSensorEventListener)
	  {
		    instance.sensorManager.registerListener(paramSensorEventListener, instance.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	  }
	  
	  /**
	   * Key events are hooked only while ViewManager.dontQuit is false. On SDK 5 and up the
	   * multi-touch listener reports each pointer on its own.
	   */
	  protected static void attachInput(View paramView)
	  {
	    if (!ViewManager.dontQuit) {
	      paramView.setOnKeyListener(instance);
	    }
	    paramView.setOnTouchListener(SystemManager.getSdkVersion() >= 5 ? instance.new MultiTouchListener() : instance);
	  }
	  
	  public static final void addKeyListener(KeyEventListener paramKeyEventListener)
	  {
	    keyListeners.add(paramKeyEventListener);
	  }
	  
	  public static final void addTouchListener(TouchListener paramTouchListener)
	  {
	    touchListeners.add(paramTouchListener);
	  }
	  
	  public static final void addTrackballListener(TrackballListener paramTrackballListener)
	  {
	    trackballListeners.add(paramTrackballListener);
	  }
	  
	  public static final void unregisterSensorListener(SensorEventListener paramSensorEventListener)
	  {
	    instance.sensorManager.unregisterListener(paramSensorEventListener);
	  }
	  
	  protected static void detachInput(View paramView)
	  {
	    paramView.setOnKeyListener(null);
	    paramView.setOnTouchListener(null);
	  }
	  
	  public static final void removeTouchListener(TouchListener paramTouchListener)
	  {
	    touchListeners.remove(paramTouchListener);
	  }
	  
	  /**
	   * The first listener that returns true stops the dispatch, so listeners added later do not
	   * see that event.
	   */
	  public static final boolean dispatchTouch(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
	  {
	    Iterator localIterator = touchListeners.iterator();
	    while (localIterator.hasNext())
	    {
	      if (((TouchListener)localIterator.next()).handleTouch(paramInt1, paramInt2, paramInt3, paramInt4)) {
	        return true;
	      }
	    }
	    return false;
	  }
	  
	  /**
	   * rawTouchListeners is not cleared here.
	   */
	  protected static void onDestroy()
	  {
	    flingListeners.clear();
	    touchListeners.clear();
	    trackballListeners.clear();
	    keyListeners.clear();
	  }
	  
	  /**
	   * Always returns false, even when listeners are registered.
	   */
	  public static boolean onTrackballEvent(MotionEvent arg0)
	  {
	    if (!trackballListeners.isEmpty())
	    {
	      // registered trackball listeners receive no callback
	      for (Object listener : trackballListeners) {
	      }
	    }
	    return false;
	    
	  }
	  
	  @Override
	  public final boolean onFling(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2)
	  {
	   
	    Iterator localIterator = flingListeners.iterator();
	    while (localIterator.hasNext())
	    {
	      // The first listener that consumes the fling ends the search; the gesture direction is
	      // never passed on.
	      if (((FlingListener)localIterator.next()).consumesFling()) {
	        return true;
	      }
	    }
	    return false;
	  }
	  
	  /**
	   * Returns false even when a listener handles the key, so the view's default handling still
	   * runs; the listener results are ignored.
	   */
	  @Override
	  public final boolean onKey(View arg0, int arg1, KeyEvent arg2)
	  {
	    
	    if (!keyListeners.isEmpty())
	    {
	    	Iterator localIterator = keyListeners.iterator();
	        while (localIterator.hasNext())
	          ((KeyEventListener)localIterator.next()).onKeyEvent(arg2);
	    }
	    return false;
	  }
	  
	 
	  @Override
	  public final boolean onTouch(View paramView, MotionEvent paramMotionEvent)
	  {
	    // The 34 ms sleep blocks the UI thread on every touch event, slowing how often events
	    // arrive.
	    SystemClock.sleep(34L);
	    if (!flingListeners.isEmpty()) {
	      // The gesture detector is fed only when fling listeners exist.
	      this.gestureDetector.onTouchEvent(paramMotionEvent);
	    }
	    if (!rawTouchListeners.isEmpty())
	    {
	      for (Object listener : rawTouchListeners) {
	      }
	    }
	   
	    int i = paramMotionEvent.getAction();
	    // Single-touch dispatch always reports pointer index 0 with the raw action.
	    return dispatchTouch(i, (int)paramMotionEvent.getX(), (int)paramMotionEvent.getY(), 0);
	  }
	  
	  public static abstract interface FlingListener
	  {
	    public static final int GESTURE_SLIDE_UP = 1;
	    public static final int GESTURE_SLIDE_DOWN = 2;
	    public static final int GESTURE_SLIDE_LEFT = 3;
	    public static final int GESTURE_SLIDE_RIGHT = 4;

	    public abstract boolean consumesFling();
	  }
	  
	  public static abstract interface KeyEventListener
	  {
	    public abstract boolean onKeyEvent(KeyEvent paramKeyEvent);
	  }
	  
	  public static abstract interface TouchListener
	  {
	    public abstract boolean handleTouch(int paramInt1, int paramInt2, int paramInt3, int paramInt4);
	  }
	  
	  public static abstract interface TrackballListener
	  {
	  }
	  
	  /**
	   * Splits multi-pointer events so each pointer reaches the touch listeners with its own
	   * index.
	   */
	  final class MultiTouchListener
	    implements View.OnTouchListener
	  {
	    MultiTouchListener()
	    {
	    }
	    
	    @Override
	    public final boolean onTouch(View paramView, MotionEvent paramMotionEvent)
	    {
	      SystemClock.sleep(34L);
	      if (!InputManager.flingListeners.isEmpty()) {
	        InputManager.this.gestureDetector.onTouchEvent(paramMotionEvent);
	      }
	      if (!InputManager.rawTouchListeners.isEmpty())
	      {
	        for (Object listener : InputManager.rawTouchListeners) {
	        }
	      }
	   
	      int myAction = paramMotionEvent.getAction();
	      // The low byte is the action code; the bits above it give the pointer index. Example:
	      // 0x0106 is action 6 (pointer up) for pointer 1.
	      int action = myAction & MotionEvent.ACTION_MASK;
	      int index = myAction >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	      boolean bool2;
	      // A secondary pointer going up is sent as ACTION_UP and going down as ACTION_DOWN, with that
	      // pointer's index.
	      if (action == MotionEvent.ACTION_POINTER_UP) {
	    	  bool2 = InputManager.dispatchTouch(MotionEvent.ACTION_UP, (int)paramMotionEvent.getX(index), (int)paramMotionEvent.getY(index), index);
	      }
	      else if (action == MotionEvent.ACTION_POINTER_DOWN) {
	    	  bool2 = InputManager.dispatchTouch(MotionEvent.ACTION_DOWN, (int)paramMotionEvent.getX(index), (int)paramMotionEvent.getY(index), index);
	      }
	      else {
	    	  // Other actions are sent once per pointer with the full action value. Every pointer
	    	  // is dispatched even after one returns true.
	    	  int length = paramMotionEvent.getPointerCount();
	    	    boolean bool3 = false;
	    	      int i = 0;
	    	      for (;;)
	    	      {
	    	        if (i >= length) {
	    	          bool2 = bool3;
	    	          break;
	    	        }
	    	        if (InputManager.dispatchTouch(myAction, (int)paramMotionEvent.getX(i), (int)paramMotionEvent.getY(i), i)) {
	    	          bool3 = true;
	    	        }
	    	        i++;
	    	      }  
	      }
	      return bool2;
	    }
	  }
	

}
