/*
 * Wraps an Android Bitmap as an image with cached width and height. The static factories decode
 * bytes, a resource stream or an int array through GraphicsManager, or allocate a blank black
 * bitmap. Only the blank one is marked mutable. getGraphics hands out a drawing context for
 * mutable images only, and getRgb reads pixels straight from the bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

import org.briviro.plugin.device.MIDPDevice;

public class Image {
	private static final Matrix scratchMatrix = new Matrix();
	public Bitmap bitmap;
	public boolean mutable;

	private Graphics graphics;

	public int width;
	public int height;

	/**
	 * A null bitmap leaves width and height at 0. Both are set only here, so they do not follow a
	 * later change to the public bitmap field.
	 */
	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
		if (bitmap != null) {
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}
	}

	public static Image createImage(byte[] imageData, int imageOffset,
			int imageLength) {
		Bitmap bitmap = GraphicsManager.decodeByteArray(imageData, imageOffset,
				imageLength);
		Image image = new Image(bitmap);
		image.mutable = false;
		return image;
	}

	public static Image createRgbImage(int[] rgb, int width, int height,
			boolean processAlpha) {
		Bitmap bitmap = GraphicsManager.createBitmapFromRgb(rgb, width, height);
		if (bitmap == null)
			throw new IllegalArgumentException();
		Image image = new Image(bitmap);
		image.mutable = false;
		return image;
	}

	public static Image createMutable(int width, int height) {
		Image image = new Image(GraphicsManager.createEmptyBitmap(width, height, false,
				Color.BLACK));
		image.mutable = true;
		return image;
	}

	public static Image createFromResource(String name) throws IOException {
		InputStream is = MIDPHelper.getResourceAsStream(name);
		Bitmap bitmap;
		// The stream is closed in finally, so it is released whether decoding succeeds or throws;
		// a null bitmap is then reported as IOException.
		try {
			bitmap = GraphicsManager.decodeStream(is);
		} finally {
			if (is != null)
				is.close();
		}
		if (bitmap == null) {
			throw new IOException();
		}
		Image image = new Image(bitmap);
		image.mutable = false;
		return image;
	}

	public final void getRgb(int[] rgbData, int offset, int scanlength, int x,
			int y, int width, int height) {
		// Bitmap.getPixels writes width*height packed ARGB ints, starting at offset, with
		// consecutive rows scanlength entries apart.
		bitmap.getPixels(rgbData, offset, scanlength, x, y, width, height);
	}

	public final Graphics getGraphics() {
		if (!mutable) {
			throw new IllegalStateException("Image is immutable");
		}
		// One BitmapGraphics is created per image and reused. reset() is invoked on every call, so
		// each caller gets the same object that the previous caller was drawing with.
		if (graphics == null)
			graphics = new MIDPDevice.BitmapGraphics(bitmap);
		graphics.reset();
		return graphics;
	}

	public final int getHeight() {
		return height;
	}

	public final int getWidth() {
		return width;
	}

	public final boolean isMutable() {
		return mutable;
	}
}
