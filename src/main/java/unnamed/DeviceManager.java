/*
 * Loads a Device by class name with reflection, stores it in the static field and runs onCreate;
 * failures are logged, not thrown.
 */
package unnamed;

import android.util.Log;

public final class DeviceManager {
	private static final String LOG_TAG = "DeviceManager";
	public static Device device;

	protected static Device createDevice(String className) {
		try {
			Class cls = Class.forName(className);
			device = (Device) cls.newInstance();
			device.onCreate();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to create device. " + e);
			e.printStackTrace();
		}
		return device;
	}
}
