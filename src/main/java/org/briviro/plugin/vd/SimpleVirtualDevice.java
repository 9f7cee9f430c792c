/*
 * Builds the on-screen keypad once in onCreate from the properties resource and tears it down in
 * onDestroy. For each name in the list it creates an instance of the named class, loads that
 * button's attributes under its name prefix and attaches it to this device. It then adds the
 * button as both a draw listener and a touch listener, and keeps it so onDestroy can remove it.
 */
package org.briviro.plugin.vd;

import android.content.pm.ActivityInfo;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import unnamed.GraphicsManager;
import unnamed.InputManager;
import unnamed.PropertiesAttributeSet;
import unnamed.ResourceUtils;
import unnamed.SystemManager;
import unnamed.VirtualDevice;

/**
 * The on-screen keypad: reads its button list from the raw resource "keypad" ("buttons" names
 * them; "<name>.class" and the button's own attributes under "<name>.") and registers each button
 * to draw over the screen and take touches.
 */
public class SimpleVirtualDevice implements VirtualDevice {
	private final ArrayList<VirtualDeviceCallback> buttons = new ArrayList<VirtualDeviceCallback>();

	@Override
	public void onCreate() {
		try {
			Properties props = new Properties();
			InputStream in = SystemManager.getActivity().getResources().openRawResource(ResourceUtils.getRawId("keypad"));
			try {
				props.load(in);
			} finally {
				in.close();
			}
			PropertiesAttributeSet attrs = new PropertiesAttributeSet(props);
			// Names are comma separated and blanks are skipped, so "up, down,,fire" gives three
			// buttons. A missing key gives none.
			for (String name : props.getProperty("buttons", "").split(",")) {
				name = name.trim();
				if (name.length() == 0)
					continue;
				// The named class needs a public no-argument constructor and must implement
				// VirtualDeviceCallback.
				VirtualDeviceCallback button = (VirtualDeviceCallback) Class.forName(props.getProperty(name + ".class")).newInstance();
				button.loadAttributes(attrs, name + ".");
				button.attach(this);
				GraphicsManager.addDrawListener(button);
				InputManager.addTouchListener(button);
				buttons.add(button);
			}
		} catch (Exception e) {
			// A failure stops the loading; buttons registered before it stay active.
			Log.e(LOG_TAG, "Failed to load the keypad. " + e);
		}
	}

	@Override
	public void onDestroy() {
		for (VirtualDeviceCallback button : buttons) {
			GraphicsManager.removeDrawListener(button);
			InputManager.removeTouchListener(button);
		}
		// Clearing the list lets a later onCreate start empty.
		buttons.clear();
	}

	@Override
	public int getOrientation() {
		return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}
}
