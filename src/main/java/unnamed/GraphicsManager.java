/*
 * Owns a full-screen SurfaceView and a render thread that draws frames on it while the surface
 * exists and the app is not paused. init must run first: it builds the view, attaches input and
 * the surface callbacks, and starts the loop. The surface callbacks set surfaceReady and a message
 * handler sets paused, and the loop reads both. Each frame is cleared to black, then every
 * DrawListener draws in the order it was added.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashSet;

public final class GraphicsManager implements SurfaceHolder.Callback {
	public static final GraphicsManager instance = new GraphicsManager();

	private static SurfaceHolder holder;
	public static SurfaceView surfaceView;
	public static final String LOG_TAG = "GraphicsManager";
	/**
	 * Written from other threads and read by the render loop, so both flags are volatile.
	 */
	static volatile boolean running;
	static volatile boolean paused = false;
	static Thread renderThread;
	private static int frameRate = 33;

	volatile boolean surfaceReady;
	private static final Rect clipRect = new Rect(-1, -1, -1, -1);
	/**
	 * Guarded by locking the set itself in add, remove and drawFrame, so a listener added during a
	 * frame waits until that frame ends.
	 */
	private static final LinkedHashSet drawListeners = new LinkedHashSet();
	private static final Runnable renderLoop = new RenderThread();

	public static void setFrameRate(int rate) {
		frameRate = rate;
	}

	public static Bitmap createEmptyBitmap(int width, int height, boolean hasAlpha, int alpha) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		b.eraseColor(Color.BLACK);
		return b;
	}

	/**
	 * frameBuffer holds one ARGB colour per pixel, row by row; a buffer shorter than width times
	 * height makes createBitmap throw, which is logged and gives null.
	 */
	public static Bitmap createBitmapFromRgb(int[] frameBuffer, int frameWidth, int frameHeight) {
		Bitmap bmp = null;
		try {
			bmp = frameBuffer != null ? Bitmap.createBitmap(frameBuffer, frameWidth, frameHeight, Bitmap.Config.ARGB_8888)
					: null;
		} catch (Exception e) {
			Log.w(LOG_TAG, "createBitmap with rgb error." + e);
		}
		return bmp;
	}
	
	protected static void init(Activity activity) {
		surfaceView = new SurfaceView(activity);
		surfaceView.setId(268049792);
		surfaceView.setFocusable(true);
		surfaceView.setFocusableInTouchMode(true);
		surfaceView.setLongClickable(true);
		surfaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		holder = surfaceView.getHolder();
		InputManager.attachInput(surfaceView);
		holder.addCallback(instance);
		// Surface types are tried in order hardware, GPU, then normal, each only if the one before throws.
		try {
			holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
		} catch (Exception e) {
			try {
				holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
			} catch (Exception e2) {
				holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
			}
		}
		// The system's pause message pauses and its resume message resumes. Input moves on and off the surface only when the current
		// view has no view of its own. Returning false lets other handlers also see these
		// messages.
		MessageManager.addHandler(new MessageManager.MessageHandler() {
			@Override
			public final boolean handleMessage(Message message) {
				if (message.what == SystemManager.MSG_SYSTEM_ON_PAUSE) {
					GraphicsManager.paused = true;
					if (ViewManager.getCurrentView() != null) {
						if (ViewManager.getCurrentView().getView() == null) {
							InputManager.detachInput(GraphicsManager.surfaceView);
						}
					}
				} else if (message.what == SystemManager.MSG_SYSTEM_ON_RESUME) {
					GraphicsManager.paused = false;
					if (ViewManager.getCurrentView() != null) {
						if (ViewManager.getCurrentView().getView() == null) {
							InputManager.attachInput(GraphicsManager.surfaceView);
						}
					}
				}
				return false;
			}
		});
		// Keeps a second init from starting another loop while one is live; after reset clears the
		// flag, a fresh thread is started.
		if (!running) {
			running = true;
			renderThread = new Thread(renderLoop);
			renderThread.start();
		}
	}

	public static final void addDrawListener(DrawListener listener) {
		synchronized (drawListeners) {
			drawListeners.add(listener);
		}
	}

	/**
	 * Clearing running makes the render loop stop at its next outer check; clearing paused lets a
	 * later init start unpaused.
	 */
	public static void reset() {
		paused = false;
		running = false;
	}

	/**
	 * Locking on holder keeps frames from overlapping. lockCanvas returns null while no surface is
	 * available, and then nothing is drawn or posted.
	 */
	public static final void drawFrame() {
		if (holder == null)
			holder = surfaceView.getHolder();
		synchronized (holder) {
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				canvas.drawColor(Color.BLACK);
				synchronized (drawListeners) {
					Iterator iterator = drawListeners.iterator();
					while (iterator.hasNext()) {
						DrawListener listener = (DrawListener) iterator.next();
						listener.onDraw(canvas);
					}
				}

				holder.unlockCanvasAndPost(canvas);
			}
			return;
		}
	}

	/**
	 * A null stream gives null; any exception while decoding is logged and rethrown as a bare
	 * IOException.
	 */
	public static Bitmap decodeStream(InputStream in) throws IOException {
		Bitmap bitmap = null;
		try {
			bitmap = in != null ? BitmapFactory.decodeStream(in) : null;
		} catch (Exception e) {
			Log.w(LOG_TAG, "createBitmap with InputStream error." + e);
			throw new IOException();
		}
		return bitmap;
	}

	public static final void removeDrawListener(DrawListener listener) {
		synchronized (drawListeners) {
			drawListeners.remove(listener);
		}
	}

	/**
	 * Rejects a negative offset or length, and a range past the array's end, before decoding.
	 * Example: a 100-byte array with offset 90 and length 20 ends at 110 and throws.
	 */
	public static Bitmap decodeByteArray(byte[] data, int offset, int length) {
		Bitmap bmp = null;
		if (data == null) {
			bmp = null;
		} else {
			if ((offset < 0) || (length < 0) || (data.length < 0)) {
				throw new IllegalArgumentException();
			}
			if (offset + length > data.length) {
				throw new ArrayIndexOutOfBoundsException();
			}
			try {
				bmp = BitmapFactory.decodeByteArray(data, offset, length);
			} catch (Exception e) {
				Log.w(LOG_TAG, "createBitmap with imageData error." + e);
			}
		}
		return bmp;
	}

	/**
	 * Undoes what init attached, so init must have run; reset also stops the render loop.
	 */
	protected static void onDestroy() {
		reset();
		instance.surfaceReady = false;
		holder.removeCallback(instance);
		InputManager.detachInput(surfaceView);
	}

	@Override
	public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public final void surfaceCreated(SurfaceHolder surfaceHolder) {
		instance.surfaceReady = true;
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Clearing it stops the render loop calling drawFrame; the loop then polls every 200 ms.
		instance.surfaceReady = false;
	}

	public static abstract interface DrawListener {
		public abstract void onDraw(Canvas canvas);
	}
}
