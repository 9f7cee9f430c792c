/*
 * Declares a virtual screen with create and destroy hooks and an orientation. Its callback type
 * combines draw and touch listening with attribute loading, attachment, visibility and readiness
 * checks.
 */
package unnamed;

import android.util.AttributeSet;

import java.io.IOException;

/**
 * 
 * 虚拟屏幕接口，所有虚拟屏幕需实现此接口。
 *
 */
public interface VirtualDevice {
    public String LOG_TAG = "VirtualDevice";

    public void onCreate();

    public void onDestroy();	

    public static interface VirtualDeviceCallback extends GraphicsManager.DrawListener,InputManager.TouchListener{
    	public void loadAttributes(AttributeSet attrs, String scriptPath) throws IOException;
    	public void attach(VirtualDevice vd);
    	public boolean isTouchable();
    	public boolean isReady();
    	public void setVisible(boolean visible);	
    }
    public int getOrientation();
}
