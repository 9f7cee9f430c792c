/*
 * Parses a comma-separated list of key:value pairs into a map that get reads by key.
 */
package unnamed;

import android.util.Log;

import java.util.HashMap;

public final class Configuration {
	private HashMap values;

	public Configuration(String args) {
		values = new HashMap();
		if ((args != null) && (args.length() > 0)) {
			String[] pairs = args.split(",");
			for (int i = 0; i < pairs.length; i++) {
				int colon = pairs[i].indexOf(":");
				if (colon != -1) {
					// Splits at the first colon, so later colons stay in the value; keys are
					// trimmed but values keep their spaces, and a repeated key keeps the last
					// value.
					values.put(pairs[i].substring(0, colon).trim(), pairs[i].substring(colon + 1));
				} else {
					Log.w(Configuration.class.getSimpleName(), "Unkown args for configuration." + pairs[i]);
				}
			}
		}
	}

	public final String get(String key) {
		return (String) values.get(key);
	}
}
