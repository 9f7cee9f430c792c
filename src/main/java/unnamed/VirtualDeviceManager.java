/*
 * Holds the single virtual device, created by reflection from a class name and later destroyed or
 * re-created in place.
 */
package unnamed;

import android.util.Log;

/**
 * 
 * 虚拟屏幕管理器，负责创建、重载和销毁虚拟屏幕。
 *
 */
public final class VirtualDeviceManager {
    public final static String LOG_TAG = "VDManager";
    public static VirtualDevice virtualDevice;

    /**
     * Needs a class with an accessible no-argument constructor. Any failure, including a null
     * name, is logged, and the field keeps its earlier value, null if never set.
     */
    protected static VirtualDevice createVirtualDevice(String virtualdeviceClass) {
        try {
            Class<?> virtualdeviceClazz = Class.forName(virtualdeviceClass);
            virtualDevice = (VirtualDevice) virtualdeviceClazz.newInstance();
            virtualDevice.onCreate();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to create virtual device. " + e);
            e.printStackTrace();
        }
        return virtualDevice;
    }

    protected static void onDestroy() {
        if (virtualDevice != null)
            virtualDevice.onDestroy();
    }
    
    /**
     * Calls onDestroy then onCreate on the same instance rather than building a new one.
     */
    protected static void reload() {
    	VirtualDeviceManager.onDestroy();
    	VirtualDeviceManager.virtualDevice.onCreate();
    }
}
