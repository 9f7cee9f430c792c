package unnamed;

import java.io.IOException;

/**
 * The game's image: a MIDP Image whose Graphics is a TranslatedGraphics. Mode 1 loads a greyed
 * copy (a locked button or icon).
 */
public final class GameImage {
	private final Image image;

	private GameImage(Image image) {
		this.image = image;
	}

	/** Nothing is cached between games, so there is nothing to reset. */
	public static void initialize() {
	}

	/** Loads the PNG resource path; a failure shows the error screen and gives null. */
	public static GameImage load(String path) {
		try {
			return new GameImage(Image.createFromResource(path));
		} catch (IOException e) {
			SoundTools.showError("GameImage.load(" + path + ") throw exception", e);
			return null;
		}
	}

	public static GameImage load(String path, int mode) {
		GameImage img = load(path);
		// A mode other than 1 returns the loaded image unchanged, and so does a failed load
		// (null).
		if (mode != 1 || img == null)
			return img;
		int w = img.getWidth(), h = img.getHeight();
		int[] argb = new int[w * h];
		img.image.getRgb(argb, 0, w, 0, 0, w, h);
		for (int i = 0; i < argb.length; i++) {
			int c = argb[i];
			// Plain average of red, green and blue; for example, (255, 0, 0) gives 85.
			int grey = (((c >> 16) & 0xff) + ((c >> 8) & 0xff) + (c & 0xff)) / 3;
			// Alpha is kept from the source pixel, so transparent areas stay transparent in the
			// grey copy.
			argb[i] = (c & 0xff000000) | grey << 16 | grey << 8 | grey;
		}
		return createFromRgb(argb, w, h, true);
	}

	public static GameImage createMutable(int width, int height) {
		return new GameImage(Image.createMutable(width, height));
	}

	public static GameImage createFromRgb(int[] argb, int width, int height, boolean alpha) {
		return new GameImage(Image.createRgbImage(argb, width, height, alpha));
	}

	/** An 8x8 tile of colour rgb at alphaPercent opacity, for tiling translucent fills. */
	public static GameImage createFilled(int rgb, int alphaPercent) {
		int[] argb = new int[8 * 8];
		SoundTools.fillWithAlpha(argb, alphaPercent, rgb);
		return createFromRgb(argb, 8, 8, true);
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public TranslatedGraphics getGraphics() {
		// Each call wraps a fresh TranslatedGraphics around the image's Graphics.
		return new TranslatedGraphics(image.getGraphics());
	}

	public Image getImage() {
		return image;
	}
}
