/*
 * A keypad button. loadAttributes reads its rectangle, its bitmaps and its starting visibility,
 * and attach records the owning device. It draws only when visible and loaded, and it takes
 * touches only while visible with a rectangle. A click needs a down and then an up, both inside
 * the rectangle.
 */
package org.briviro.plugin.vd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.io.IOException;

import unnamed.ResourceUtils;
import unnamed.VirtualDevice;

/**
 * An on-screen button of the virtual device: placed by its "rect" attribute, drawn with its
 * "bitmap" list (normal, pressed), and clicked when a touch is released inside it.
 */
public abstract class SimpleButton implements VirtualDevice.VirtualDeviceCallback {
	protected Rect rect;
	private Bitmap[] bitmaps;
	private boolean visible = true;
	private boolean pressed;
	protected VirtualDevice device;

	public SimpleButton() {
	}

	@Override
	public void loadAttributes(AttributeSet attrs, String scriptPath) throws IOException {
		rect = ResourceUtils.parseRect(attrs.getAttributeValue(scriptPath, "rect"));
		bitmaps = ResourceUtils.loadBitmaps(attrs.getAttributeValue(scriptPath, "bitmap"));
		visible = attrs.getAttributeBooleanValue(scriptPath, "visible", true);
	}

	@Override
	public void attach(VirtualDevice vd) {
		device = vd;
	}

	@Override
	public boolean isTouchable() {
		return visible && rect != null;
	}

	@Override
	public boolean isReady() {
		return rect != null && bitmaps != null;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (visible && isReady())
			canvas.drawBitmap(bitmaps[pressed && bitmaps.length > 1 ? 1 : 0], null, rect, null);
	}

	@Override
	public boolean handleTouch(int action, int x, int y, int pointer) {
		// Any event outside the rectangle, such as a drag leaving it, clears pressed, so a later
		// release does not click. Returning false lets other listeners take the touch.
		if (!isTouchable() || !rect.contains(x, y)) {
			pressed = false;
			return false;
		}
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			break;
		case MotionEvent.ACTION_UP:
			// An up without an earlier down inside, for example a touch that slid in, does not
			// click.
			if (pressed) {
				pressed = false;
				onClick();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			pressed = false;
			break;
		}
		return true;
	}

	public abstract void onClick();
}
