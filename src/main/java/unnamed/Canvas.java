package unnamed;

import android.view.View;

/**
 * MIDP canvas: drawn on the shared surface, painted synchronously through Display.
 */
public abstract class Canvas extends Displayable {
	protected abstract void paint(Graphics g);

	@Override
	public int getType() {
		return CANVAS;
	}

	@Override
	public View getView() {
		return GraphicsManager.surfaceView;
	}

	@Override
	public void onShow() {
		super.onShow();
		// Keys reach the device through the surface's key listener, so it takes the focus.
		getView().requestFocus();
	}

	public void requestRepaint() {
		Display.INSTANCE.paint(this);
	}

	/**
	 * Empty: callers such as GameScreen.updateAll call it right after requestRepaint, and it
	 * returns at once.
	 */
	public void waitForRepaint() {
	}
}
