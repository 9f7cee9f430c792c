/*
 * Builds features by class name through reflection and passes each its event string; only those
 * whose onEvent returns normally are kept for onDestroy. Errors are logged as warnings, not
 * thrown.
 */
package unnamed;

import android.util.Log;

import java.util.HashSet;

public final class FeatureManager {
	public static final String LOG_TAG = "FeatureManager";
	private static HashSet features = new HashSet();

	protected static void onCreate() {
	}

	public static Callback createFeature(String featureName, String eventString) {
		Callback feature = null;
		try {
			feature = (Callback) Class.forName(featureName).newInstance();
			feature.onEvent(eventString);
			features.add(feature);
		} catch (Exception e) {
			Log.w(LOG_TAG, e);
		}
		return feature;
	}

	protected static void onDestroy() {
		if (!features.isEmpty())
			for (Callback cb : (HashSet<Callback>) features) {
				cb.onDestroy();
			}
	}
}
