package unnamed;

import android.util.Log;

public final class DeviceManager {
	private static final String LOG_TAG = "DeviceManager";
	public static Screen device;

	/**
	 * Loads the class by name and needs a public no-argument constructor; on any failure the error
	 * is logged and the previously held device, possibly null, is returned.
	 */
	protected static Screen createDevice(String paramString) {
		try {
			Class localClass = Class.forName(paramString);
			device = (Screen) localClass.newInstance();
			device.onCreate();
		} catch (Exception localException) {
			Log.e(LOG_TAG, "Failed to create device. " + localException);
			localException.printStackTrace();
		}
		return device;
	}
}
