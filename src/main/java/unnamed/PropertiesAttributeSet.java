/*
 * Adapts a java.util.Properties table to Android's AttributeSet interface. Every name-based lookup
 * reads the key formed by joining namespace and attribute name with no separator, then parses the
 * text or falls back to the caller's default when the key is absent. The index-based, resource and
 * identity methods ignore the table and return fixed zero, false or null values.
 */
package unnamed;

import android.util.AttributeSet;

import java.util.Properties;

public final class PropertiesAttributeSet implements AttributeSet {
	private Properties properties;

	public PropertiesAttributeSet(Properties properties) {
		this.properties = properties;
	}

	public final boolean getAttributeBooleanValue(int index, boolean defaultValue) {
		return false;
	}

	public final boolean getAttributeBooleanValue(String namespace, String attribute, boolean defaultValue) {
		// With namespace "ns:" and attribute "width" the key is "ns:width"; a stored value other
		// than "true" in any letter case gives false, not the default.
		if (properties.containsKey(namespace + attribute)) {
			return Boolean.parseBoolean(properties.getProperty(namespace + attribute));
		}
		return defaultValue;
	}

	public final int getAttributeCount() {
		// Counts every property in the table, whatever namespace its key starts with.
		return properties.size();
	}

	public final float getAttributeFloatValue(int index, float defaultValue) {
		return 0f;
	}

	public final float getAttributeFloatValue(String namespace, String attribute, float defaultValue) {
		if (properties.containsKey(namespace + attribute)) {
			// The default covers only a missing key; stored text that is not a number makes
			// Float.parseFloat throw NumberFormatException.
			return Float.parseFloat(properties.getProperty(namespace + attribute));
		}
		return defaultValue;
	}

	public final int getAttributeIntValue(int index, int defaultValue) {
		return 0;
	}

	public final int getAttributeIntValue(String namespace, String attribute, int defaultValue) {
		if (properties.containsKey(namespace + attribute)) {
			// Integer.parseInt throws NumberFormatException on non-numeric or out-of-range text
			// instead of returning the default.
			return Integer.parseInt(properties.getProperty(namespace + attribute));
		}
		return defaultValue;
	}

	public final int getAttributeListValue(int index, String[] options, int defaultValue) {
		return 0;
	}

	/**
	 * options is read only when the key is present, so a null options array fails only in that
	 * case.
	 */
	public final int getAttributeListValue(String namespace, String attribute, String[] options, int defaultValue) {
		if (properties.containsKey(namespace + attribute)) {
			// The value's position in options; a value not among them gives the default.
			String value = properties.getProperty(namespace + attribute);
			for (int i = 0; i < options.length; i++)
				if (options[i].equals(value))
					return i;
		}
		return defaultValue;
	}

	public final String getAttributeName(int index) {
		return null;
	}

	public final int getAttributeNameResource(int index) {
		return 0;
	}

	public final int getAttributeResourceValue(int index, int defaultValue) {
		return 0;
	}

	public final int getAttributeResourceValue(String namespace, String attribute, int defaultValue) {
		return 0;
	}

	public final int getAttributeUnsignedIntValue(int index, int defaultValue) {
		return 0;
	}

	public final int getAttributeUnsignedIntValue(String namespace, String attribute, int defaultValue) {
		return 0;
	}

	public final String getAttributeValue(int index) {
		return null;
	}

	public final String getAttributeValue(String namespace, String attribute) {
		// Returns null when the key is absent, as Properties.getProperty does.
		return properties.getProperty(namespace + attribute);
	}

	public final String getClassAttribute() {
		return null;
	}

	public final String getIdAttribute() {
		return null;
	}

	public final int getIdAttributeResourceValue(int index) {
		return 0;
	}

	public final String getPositionDescription() {
		return null;
	}

	public final int getStyleAttribute() {
		return 0;
	}
}
