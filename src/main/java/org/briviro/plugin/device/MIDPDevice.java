/*
 * Gives the game a fixed 240x320 screen. The game draws through BitmapGraphics into the back
 * bitmap, and flushGraphics copies that frame to the front bitmap. onDraw scales the front bitmap,
 * centred and uniformly, onto the surface. Touches are mapped back through the same fit rectangle
 * into screen coordinates, and keys are turned into MIDP key codes. Both are then passed to
 * Display. onCreate must run before anything draws or flushes, because it allocates both bitmaps
 * and the Graphics.
 */
package org.briviro.plugin.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.IOException;

import javax.microedition.lcdui.game.Sprite;

import unnamed.Connection;
import unnamed.Device;
import unnamed.Display;
import unnamed.Font;
import unnamed.Graphics;
import unnamed.GraphicsManager;
import unnamed.Image;
import unnamed.InputManager;

/**
 * The MIDP screen device: a 240x320 back buffer that the game draws into, copied to a front
 * buffer on flush and scaled onto the surface; touches and keys go to Display as MIDP events.
 */
public class MIDPDevice implements Device, GraphicsManager.DrawListener, InputManager.TouchListener,
		InputManager.KeyEventListener {
	public static final int WIDTH = 240;
	public static final int HEIGHT = 320;

	/**
	 * The game thread draws only into back; front holds the last flushed frame. front is also the
	 * lock that flushGraphics and onDraw share, so a copy and a surface draw never overlap.
	 */
	private Bitmap back;
	private Bitmap front;
	private BitmapGraphics graphics;
	private final Rect source = new Rect(0, 0, WIDTH, HEIGHT);
	/**
	 * fit reuses this single rectangle, so each call overwrites the result of the previous one.
	 */
	private final Rect target = new Rect();
	private final Paint filter = new Paint(Paint.FILTER_BITMAP_FLAG);

	public MIDPDevice() {
	}

	@Override
	public int getWidth() {
		return WIDTH;
	}

	@Override
	public int getHeight() {
		return HEIGHT;
	}

	@Override
	public void onCreate() {
		back = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		front = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		// Both buffers start opaque black, so the surface shows black until the first flush.
		back.eraseColor(0xFF000000);
		front.eraseColor(0xFF000000);
		graphics = new BitmapGraphics(back);
		// Display registers its message handler in its static initialiser; do it before messages flow.
		Display.getInstance(null);
		GraphicsManager.addDrawListener(this);
		InputManager.addTouchListener(this);
		InputManager.addKeyListener(this);
	}

	@Override
	public void onDestroy() {
		GraphicsManager.removeDrawListener(this);
		InputManager.removeTouchListener(this);
	}

	public Graphics getGraphics() {
		return graphics;
	}

	public void flushGraphics() {
		synchronized (front) {
			// Copies the whole back buffer. Nothing drawn reaches the screen until the game calls
			// this method.
			new Canvas(front).drawBitmap(back, 0, 0, null);
		}
	}

	public static int getSoftKeyCode(int n) {
		// n == 1 gives -6, the left soft key code also produced by toMidpCode; any other n gives
		// -7.
		return n == 1 ? -6 : -7;
	}

	/**
	 * Connector.open: "sms://<number>" gives a message connection; nothing else is served.
	 */
	public static Connection open(String url, int mode, boolean timeouts) throws IOException {
		if (url.startsWith("sms://"))
			return new SmsConnection(url.substring(6));
		throw new IOException("Unsupported connection " + url);
	}

	/** Fits the screen into a w x h area at a uniform scale, centred. */
	private Rect fit(int w, int h) {
		// Tries the full width first and falls back to the full height. A 480x800 area gives dh
		// 640, so the target is (0,80)-(480,720). A 1280x720 area gives dh 1706, which is over
		// 720, so dw becomes 540 and the target is (370,0)-(910,720).
		int dw = w, dh = w * HEIGHT / WIDTH;
		if (dh > h) {
			dh = h;
			dw = h * WIDTH / HEIGHT;
		}
		target.set((w - dw) / 2, (h - dh) / 2, (w - dw) / 2 + dw, (h - dh) / 2 + dh);
		return target;
	}

	@Override
	public void onDraw(Canvas canvas) {
		Rect dst = fit(canvas.getWidth(), canvas.getHeight());
		synchronized (front) {
			// The filtering paint smooths the scaled copy.
			canvas.drawBitmap(front, source, dst, filter);
		}
	}

	@Override
	public boolean handleTouch(int action, int x, int y, int pointer) {
		// Uses the same fit as onDraw, so touch positions line up with what is drawn.
		Rect dst = fit(GraphicsManager.surfaceView.getWidth(), GraphicsManager.surfaceView.getHeight());
		// Only the first pointer counts, and touches outside the picture are refused. The width
		// check also prevents a division by zero below.
		if (pointer != 0 || dst.width() <= 0 || !dst.contains(x, y))
			return false;
		// Maps the touch back to 240x320. On a 480x800 surface the target top is 80, so a touch at
		// (240,400) gives (120,160).
		int mx = (x - dst.left) * WIDTH / dst.width();
		int my = (y - dst.top) * HEIGHT / dst.height();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			Display.INSTANCE.pointerPressed(mx, my);
			break;
		case MotionEvent.ACTION_MOVE:
			Display.INSTANCE.pointerDragged(mx, my);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			Display.INSTANCE.pointerReleased(mx, my);
			break;
		default:
			return false;
		}
		return true;
	}

	/** The MIDP (Nokia) code of an Android key, or 0. */
	static int toMidpCode(int keyCode) {
		// Digit keys become their characters, so KEYCODE_5 gives '5' (53).
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
			return '0' + keyCode - KeyEvent.KEYCODE_0;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return -1;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return -2;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return -3;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return -4;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return -5;
		case KeyEvent.KEYCODE_SOFT_LEFT:
			return -6;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
			return -7;
		case KeyEvent.KEYCODE_STAR:
			return '*';
		case KeyEvent.KEYCODE_POUND:
			return '#';
		}
		return 0;
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		int code = toMidpCode(event.getKeyCode());
		// Unmapped keys are left to Android, for example the back key that MainActivity handles.
		if (code == 0)
			return false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// The first down event is a press; auto-repeats of a held key are reported as repeats.
			if (event.getRepeatCount() == 0)
				Display.INSTANCE.keyPressed(code);
			else
				Display.INSTANCE.keyRepeated(code);
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			Display.INSTANCE.keyReleased(code);
		}
		return true;
	}

	/**
	 * Draws Graphics calls on an Android bitmap; every call adds the translation.
	 */
	public static class BitmapGraphics extends Graphics {
		private final Canvas canvas;
		private final Paint paint = new Paint();
		private final Bitmap bitmap;
		private final Rect clip = new Rect();
		/**
		 * Records whether setClip has a save on the canvas stack, so the next setClip can pop it
		 * first and the stack never grows.
		 */
		private boolean clipSaved;

		public BitmapGraphics(Bitmap bitmap) {
			this.bitmap = bitmap;
			this.canvas = new Canvas(bitmap);
			// reset makes the clip the whole bitmap, the colour black and the font the default.
			reset();
		}

		@Override
		public void reset() {
			translateX = 0;
			translateY = 0;
			setClip(0, 0, bitmap.getWidth(), bitmap.getHeight());
			setColor(0);
			setFont(Font.getDefaultFont());
		}

		@Override
		public void setColor(int c) {
			super.setColor(c);
			// The alpha is forced opaque, so the colour 0x336699 paints as 0xFF336699.
			paint.setColor(0xFF000000 | c);
		}

		@Override
		public void setFont(Font font) {
			applyFont(paint, font);
		}

		@Override
		public void drawLine(int x1, int y1, int x2, int y2) {
			paint.setStyle(Paint.Style.STROKE);
			// The half-pixel offsets put a one-pixel stroke on pixel centres. The extra point
			// draws the end pixel, so both endpoints are covered.
			canvas.drawLine(x1 + translateX + 0.5f, y1 + translateY + 0.5f, x2 + translateX + 0.5f,
					y2 + translateY + 0.5f, paint);
			canvas.drawPoint(x2 + translateX + 0.5f, y2 + translateY + 0.5f, paint);
		}

		@Override
		public void drawRect(int x, int y, int width, int height) {
			paint.setStyle(Paint.Style.STROKE);
			// With the half-pixel offset, the outline covers columns x through x+width, which is
			// width+1 pixels.
			canvas.drawRect(x + translateX + 0.5f, y + translateY + 0.5f, x + translateX + width + 0.5f,
					y + translateY + height + 0.5f, paint);
		}

		@Override
		public void fillRect(int x, int y, int width, int height) {
			paint.setStyle(Paint.Style.FILL);
			// A fill has no offset and covers exactly width by height pixels.
			canvas.drawRect(x + translateX, y + translateY, x + translateX + width, y + translateY + height, paint);
		}

		@Override
		public void drawString(String s, int x, int y, int anchor) {
			paint.setStyle(Paint.Style.FILL);
			float w = paint.measureText(s);
			Paint.FontMetricsInt fm = paint.getFontMetricsInt();
			// With a measured width of 40, HCENTER shifts the text 20 left and RIGHT shifts it 40
			// left; otherwise x is the left edge.
			float dx = (anchor & HCENTER) != 0 ? -w / 2 : (anchor & RIGHT) != 0 ? -w : 0;
			// ascent is negative in Paint metrics. With ascent -11 and descent 3, TOP puts the
			// baseline at y+11, VCENTER at y+4 and BOTTOM at y-3.
			int baseline = (anchor & BOTTOM) != 0 ? y - fm.descent
					: (anchor & BASELINE) != 0 ? y
					: (anchor & VCENTER) != 0 ? y - (fm.ascent + fm.descent) / 2 : y - fm.ascent;
			canvas.drawText(s, x + translateX + dx, baseline + translateY, paint);
		}

		@Override
		public void drawImage(Image image, int x, int y, int anchor) {
			drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_NONE, x, y, anchor);
		}

		@Override
		public void drawRegion(Image src, int xSrc, int ySrc, int width, int height, int transform,
				int xDest, int yDest, int anchor) {
			// Transforms TRANS_MIRROR_ROT270 and above turn the region a quarter, so its width and height swap.
			boolean turned = transform >= Sprite.TRANS_MIRROR_ROT270;
			int w = turned ? height : width;
			int h = turned ? width : height;
			// Anchors use the turned size. A 20x10 region drawn with TRANS_ROT90 and centred at
			// (100,50) has a box of 10x20 at (95,40).
			int x = xDest + translateX - ((anchor & HCENTER) != 0 ? w / 2 : (anchor & RIGHT) != 0 ? w : 0);
			int y = yDest + translateY - ((anchor & VCENTER) != 0 ? h / 2 : (anchor & BOTTOM) != 0 ? h : 0);
			Matrix m = new Matrix();
			// Moves the region's centre to the origin so that the flip or rotation happens about
			// it; the last translate then puts that centre on the centre of the box. In the
			// example, that is (100,50).
			m.postTranslate(-xSrc - width / 2f, -ySrc - height / 2f);
			// TRANS_NONE and any unlisted value match no case, so only the two translations apply.
			switch (transform) {
			case Sprite.TRANS_MIRROR_ROT180:
				m.postScale(1, -1);
				break;
			case Sprite.TRANS_MIRROR:
				m.postScale(-1, 1);
				break;
			case Sprite.TRANS_ROT180:
				m.postRotate(180);
				break;
			case Sprite.TRANS_MIRROR_ROT270:
				m.postScale(-1, 1);
				m.postRotate(270);
				break;
			case Sprite.TRANS_ROT90:
				m.postRotate(90);
				break;
			case Sprite.TRANS_ROT270:
				m.postRotate(270);
				break;
			case Sprite.TRANS_MIRROR_ROT90:
				m.postScale(-1, 1);
				m.postRotate(90);
				break;
			}
			m.postTranslate(x + w / 2f, y + h / 2f);
			canvas.save();
			// Clipping to the box keeps the rest of the source bitmap from showing.
			canvas.clipRect(x, y, x + w, y + h);
			canvas.drawBitmap(src.bitmap, m, null);
			canvas.restore();
		}

		@Override
		public int getClipX() {
			// The clip is kept in canvas coordinates, so the getters subtract the translation;
			// width and height need no change.
			return clip.left - translateX;
		}

		@Override
		public int getClipY() {
			return clip.top - translateY;
		}

		@Override
		public int getClipWidth() {
			return clip.width();
		}

		@Override
		public int getClipHeight() {
			return clip.height();
		}

		@Override
		public void setClip(int x, int y, int width, int height) {
			// Popping the previous save makes setClip replace the clip instead of intersecting
			// with it.
			if (clipSaved)
				canvas.restore();
			clip.set(x + translateX, y + translateY, x + translateX + width, y + translateY + height);
			canvas.save();
			canvas.clipRect(clip);
			clipSaved = true;
		}

		@Override
		public void clipRect(int x, int y, int width, int height) {
			// Rect.intersect leaves clip unchanged when there is no overlap, so the rectangle is
			// emptied explicitly. This makes later getters report zero size.
			if (!clip.intersect(x + translateX, y + translateY, x + translateX + width, y + translateY + height))
				clip.setEmpty();
			canvas.clipRect(clip);
		}

		@Override
		public int getStrokeStyle() {
			return SOLID;
		}
	}

	/**
	 * setFont and FontMeasurer both use this method, so measured widths match drawn text.
	 */
	static void applyFont(Paint paint, Font font) {
		int style = font.getStyle();
		paint.setTypeface(Typeface.create(font.getFace() == Font.FACE_MONOSPACE ? Typeface.MONOSPACE
				: Typeface.DEFAULT, ((style & Font.STYLE_BOLD) != 0 ? Typeface.BOLD : 0)
				| ((style & Font.STYLE_ITALIC) != 0 ? Typeface.ITALIC : 0)));
		paint.setUnderlineText((style & Font.STYLE_UNDERLINED) != 0);
		// Text size in pixels: SIZE_SMALL gives 12, SIZE_LARGE gives 16, and anything else gives
		// 14.
		paint.setTextSize(font.getSize() == Font.SIZE_SMALL ? 12 : font.getSize() == Font.SIZE_LARGE ? 16 : 14);
		paint.setAntiAlias(true);
	}

	/**
	 * Measures text with the Paint that BitmapGraphics.setFont builds.
	 */
	public static class FontMeasurer {
		public static int charWidth(Font font, char ch) {
			return stringWidth(font, String.valueOf(ch));
		}

		public static int stringWidth(Font font, String s) {
			Paint paint = new Paint();
			applyFont(paint, font);
			// Rounds up, so a width of 23.2 is reported as 24.
			return (int) Math.ceil(paint.measureText(s));
		}
	}
}
