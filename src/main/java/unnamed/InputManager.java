/*
 * Passes Android key and touch events to registered listener sets, and feeds touches to a gesture
 * detector while fling listeners exist. init must run before attachInput or the sensor methods,
 * since it creates the detector and fetches the sensor service. Touch dispatch stops at the first
 * listener that returns true; key events reach every key listener and are never consumed.
 */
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

public final class InputManager extends GestureDetector.SimpleOnGestureListener implements View.OnKeyListener, View.OnTouchListener 
{
	  public static final String LOG_TAG = "InputManager";
	  /**
	   * One shared listener object; the listener sets are static and stay filled until onDestroy
	   * clears them.
	   */
	  private static final InputManager instance = new InputManager();
	  /**
	   * LinkedHashSet keeps registration order, which is the order listeners are asked, and
	   * ignores a second add of the same listener.
	   */
	  private static final LinkedHashSet keyListeners = new LinkedHashSet();
	  private static final LinkedHashSet touchListeners = new LinkedHashSet();
	  private static final LinkedHashSet trackballListeners = new LinkedHashSet();
	  private static final LinkedHashSet flingListeners = new LinkedHashSet();
	  private static final LinkedHashSet rawTouchListeners = new LinkedHashSet();
	  private SensorManager sensorManager;
	  private GestureDetector gestureDetector;
	  
	  protected static void init(Activity activity)
	  {
	    instance.gestureDetector = new GestureDetector(activity, instance);
	    instance.sensorManager = ((SensorManager)activity.getSystemService(Context.SENSOR_SERVICE));
	  }
	  
	  public static final void registerSensorListener(SensorEventListener listener)
	  {
		    // Registers for the default accelerometer at normal delay; the listener keeps
		    // receiving callbacks until unregisterSensorListener is called.
		    instance.sensorManager.registerListener(listener, instance.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	  }
	  
	  protected static void attachInput(View view)
	  {
	    if (!ViewManager.dontQuit) {
	      view.setOnKeyListener(instance);
	    }
	    // SDK 5 is the first level with multi-pointer events; older devices get this instance,
	    // which reports only the first pointer, as pointer 0.
	    view.setOnTouchListener(SystemManager.getSdkVersion() >= 5 ? instance.new MultiTouchListener() : instance);
	  }
	  
	  public static final void addKeyListener(KeyEventListener listener)
	  {
	    keyListeners.add(listener);
	  }
	  
	  public static final void addTouchListener(TouchListener listener)
	  {
	    touchListeners.add(listener);
	  }
	  
	  public static final void addTrackballListener(TrackballListener listener)
	  {
	    trackballListeners.add(listener);
	  }
	  
	  public static final void unregisterSensorListener(SensorEventListener listener)
	  {
	    instance.sensorManager.unregisterListener(listener);
	  }
	  
	  protected static void detachInput(View view)
	  {
	    view.setOnKeyListener(null);
	    view.setOnTouchListener(null);
	  }
	  
	  public static final void removeTouchListener(TouchListener listener)
	  {
	    touchListeners.remove(listener);
	  }
	  
	  /**
	   * Asks touch listeners in registration order and returns true at the first that handles the
	   * event, so later listeners never see it; with no listeners the result is false.
	   */
	  public static final boolean dispatchTouch(int action, int x, int y, int pointer)
	  {
	    Iterator iterator = touchListeners.iterator();
	    while (iterator.hasNext())
	    {
	      if (((TouchListener)iterator.next()).handleTouch(action, x, y, pointer)) {
	        return true;
	      }
	    }
	    return false;
	  }
	  
	  protected static void onDestroy()
	  {
	    flingListeners.clear();
	    touchListeners.clear();
	    trackballListeners.clear();
	    keyListeners.clear();
	  }
	  
	  public static boolean onTrackballEvent(MotionEvent event)
	  {
	    if (!trackballListeners.isEmpty())
	    {
	      // registered trackball listeners receive no callback
	      for (Object listener : trackballListeners) {
	      }
	    }
	    return false;
	    
	  }
	  
	  /**
	   * Called by the gesture detector, which only gets events while fling listeners exist; the
	   * fling is consumed by the first listener whose consumesFling returns true.
	   */
	  @Override
	  public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	  {
	   
	    Iterator iterator = flingListeners.iterator();
	    while (iterator.hasNext())
	    {
	      if (((FlingListener)iterator.next()).consumesFling()) {
	        return true;
	      }
	    }
	    return false;
	  }
	  
	  /**
	   * Every key listener is called whatever it returns, and false goes back so the view and
	   * system still handle the key.
	   */
	  @Override
	  public final boolean onKey(View view, int keyCode, KeyEvent event)
	  {
	    
	    if (!keyListeners.isEmpty())
	    {
	    	Iterator iterator = keyListeners.iterator();
	        while (iterator.hasNext())
	          ((KeyEventListener)iterator.next()).onKeyEvent(event);
	    }
	    return false;
	  }
	  
	 
	  @Override
	  public final boolean onTouch(View view, MotionEvent event)
	  {
	    // Each touch event holds the UI thread for 34 ms before dispatch.
	    SystemClock.sleep(34L);
	    if (!flingListeners.isEmpty()) {
	      this.gestureDetector.onTouchEvent(event);
	    }
	    if (!rawTouchListeners.isEmpty())
	    {
	      for (Object listener : rawTouchListeners) {
	      }
	    }
	   
	    // Only the first pointer's coordinates are sent, truncated to int.
	    int action = event.getAction();
	    return dispatchTouch(action, (int)event.getX(), (int)event.getY(), 0);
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
	    public abstract boolean onKeyEvent(KeyEvent event);
	  }
	  
	  public static abstract interface TouchListener
	  {
	    public abstract boolean handleTouch(int action, int x, int y, int pointer);
	  }
	  
	  public static abstract interface TrackballListener
	  {
	  }
	  
	  final class MultiTouchListener
	    implements View.OnTouchListener
	  {
	    MultiTouchListener()
	    {
	    }
	    
	    @Override
	    public final boolean onTouch(View view, MotionEvent event)
	    {
	      SystemClock.sleep(34L);
	      if (!InputManager.flingListeners.isEmpty()) {
	        InputManager.this.gestureDetector.onTouchEvent(event);
	      }
	      if (!InputManager.rawTouchListeners.isEmpty())
	      {
	        for (Object listener : InputManager.rawTouchListeners) {
	        }
	      }
	   
	      int fullAction = event.getAction();
	      // Example: fullAction 0x0106 masks to 6, ACTION_POINTER_UP, and shifts by 8 to pointer
	      // index 1.
	      int action = fullAction & MotionEvent.ACTION_MASK;
	      int index = fullAction >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	      boolean handled;
	      // A secondary pointer going up is sent as ACTION_UP and going down as ACTION_DOWN, with that
	      // pointer's index.
	      if (action == MotionEvent.ACTION_POINTER_UP) {
	    	  handled = InputManager.dispatchTouch(MotionEvent.ACTION_UP, (int)event.getX(index), (int)event.getY(index), index);
	      }
	      else if (action == MotionEvent.ACTION_POINTER_DOWN) {
	    	  handled = InputManager.dispatchTouch(MotionEvent.ACTION_DOWN, (int)event.getX(index), (int)event.getY(index), index);
	      }
	      else {
	    	  // Every other action, including the first pointer's down and up and any move, goes
	    	  // to listeners once per pointer with the unmasked action; all pointers are
	    	  // dispatched and the event counts as handled if any one was.
	    	  int length = event.getPointerCount();
	    	    boolean anyHandled = false;
	    	      int i = 0;
	    	      for (;;)
	    	      {
	    	        if (i >= length) {
	    	          handled = anyHandled;
	    	          break;
	    	        }
	    	        if (InputManager.dispatchTouch(fullAction, (int)event.getX(i), (int)event.getY(i), i)) {
	    	          anyHandled = true;
	    	        }
	    	        i++;
	    	      }  
	      }
	      return handled;
	    }
	  }
	

}
