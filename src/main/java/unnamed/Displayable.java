/*
 * Base class for screens driven by Display and ViewManager. onShow and onHide keep the command
 * list in step with MenuManager and call the showNotify and hideNotify hooks. The shown flag
 * guards both, so a repeated show or hide does nothing. The input hooks default to empty, and
 * Display calls them only on the current screen. Width and height are read from the device once
 * and then cached.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;

public abstract class Displayable implements ViewManager.ViewController{
	public static final int CANVAS = 0;
	public static final int GAMECANVAS = 1;
	public static final int FORM = 2;
	public static final int LIST = 3;
	public static final int TEXTBOX = 4;
	public static final int ALERT = 5;
	/**
	 * title, shown, ticker and commands are package-private so Display can read them directly.
	 */
	String title;
	boolean shown;
    protected Display display = null;
    Ticker ticker = null;
    private int width = -1;
    private int height = -1;
    public boolean fullscreen = false;
    /**
     * Raw list whose elements are cast to Command by Display and by the show and hide loops.
     */
    ArrayList commands = new ArrayList();
    
    Displayable(){
    	
    }
    
    /**
     * Fills both dimensions together, so the first call to either getter caches both, and the
     * values stay cached afterwards.
     */
    private void updateSize(){
    	width = DeviceManager.device.getWidth();
    	height = DeviceManager.device.getHeight();
    }
    
    public abstract int getType();
    
    @Override
    public void onShow(){
    	//只有还未显示的界面需要交出控制权
		if (!shown) {
			// Menu items are added before showNotify, so a subclass finds its commands already
			// present.
			for (Command c : (ArrayList<Command>)commands){
				MenuManager.addItem(c);
			}
			//尝试将界面交出并显示
            try {
                showNotify();
            }
            catch(Exception exception)
            {
                // A failing showNotify is only logged; the screen is still marked shown, so a
                // later onHide will run.
                Log.w("Displayable", exception);
            }
            //标识界面已显示
            shown = true;
        }
    }
    
    @Override
    public boolean isModal(){
    	return false;
    }
    
    @Override
    public void onHide(){
    	//只有已显示的界面需要收回控制权
		if (shown) {
			for (Command c : (ArrayList<Command>)commands){
				MenuManager.removeItem(c);
			}
			//尝试从控制器处收回控制权并隐藏界面
		    try {
		        hideNotify();
		    }
		    catch(Exception exception)
		    {
		        // A failing hideNotify is likewise only logged, and shown is cleared anyway.
		        Log.w("Displayable", exception);
		    }	
		    //标识已不显示
		    shown = false;
		}
    }

	protected void hideNotify(){
		
	}

	protected void showNotify(){
		
	}
	
	protected void onPointerPressed(int x, int y){
		
	}
	
	protected void onPointerDragged(int x, int y){
		
	}

	protected void onPointerReleased(int x, int y){
		
	}
	
	public final int getHeight(){
		if (height == -1)
			updateSize();
		return height;
	}
	
	public final int getWidth(){
		if (width == -1)
			updateSize();
		return width;
	}
	
	protected void onKeyPressed(int key_code){
		
	}
	
	protected void onKeyRepeated(int key_code){
		
	}
	
	protected void onKeyReleased(int key_code){
		
	}
}
