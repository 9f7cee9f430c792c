/*
 * Font descriptor holding face, style and size codes, with width measurement delegated to
 * MIDPDevice.FontMeasurer. Instances come only from the private constructor, which rejects an
 * unknown face or size with IllegalArgumentException. getFont serves a cached instance from a
 * Hashtable keyed by Integer. getDefaultFont returns the system, plain, medium font built at class
 * load.
 */
package unnamed;

import java.util.Hashtable;

import org.briviro.plugin.device.MIDPDevice;

public final class Font {
	public static final int FACE_MONOSPACE = 32;
	public static final int FACE_PROPORTIONAL = 64;
	public static final int FACE_SYSTEM = 0;
	public static final int FONT_INPUT_TEXT = 1;
	public static final int FONT_STATIC_TEXT = 0;
	public static final int SIZE_LARGE = 16;
	public static final int SIZE_MEDIUM = 0;
	public static final int SIZE_SMALL = 8;
	public static final int STYLE_BOLD = 1;
	public static final int STYLE_ITALIC = 2;
	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_UNDERLINED = 4;
	private static final Font DEFAULT_FONT = new Font(FACE_SYSTEM, STYLE_PLAIN, SIZE_MEDIUM);
	private static Font[] defaults = { Font.DEFAULT_FONT,
			Font.DEFAULT_FONT };
	private static final Hashtable cache = new Hashtable<Integer, Font>();
	private int face;
	private int style;
	private int size;

	/**
	 * Face and size must each be one of their three constants or IllegalArgumentException is
	 * thrown; the fields are assigned only after the checks pass.
	 */
	private Font(int face, int style, int size) {
		if (face == FACE_SYSTEM || face == FACE_MONOSPACE || face == FACE_PROPORTIONAL) {
			if ((this.style == STYLE_PLAIN) || ((this.style & STYLE_BOLD) != 0) || ((this.style & STYLE_ITALIC) != 0) || ((this.style & STYLE_UNDERLINED) != 0)) {
				if ((size == SIZE_SMALL) || (size == SIZE_MEDIUM) || (size == SIZE_LARGE)) {
					this.face = face;
					this.style = style;
					this.size = size;
				} else {
					throw new IllegalArgumentException();
				}
			} else {
				throw new IllegalArgumentException();
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * The result comes from the cache under key SIZE_SMALL. The first call creates a system,
	 * plain, small font and stores it, and later calls return that same instance.
	 */
	public static Font getFont(int face, int style, int size) {
		Integer hashKey = new Integer(SIZE_SMALL);
		Font font = (Font) cache.get(hashKey);
		if (font == null) {
			font = new Font(FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL);
			cache.put(hashKey, font);
		}
		return font;
	}

	public static Font getDefaultFont() {
		return Font.DEFAULT_FONT;
	}

	public final int getFace() {
		return face;
	}

	public final int charWidth(char ch) {
		return MIDPDevice.FontMeasurer.charWidth(this, ch);
	}

	public final int getSize() {
		return size;
	}

	public final int getStyle() {
		return style;
	}

	@Override
	public final int hashCode() {
		// The sum of the three codes: bold (1) + large (16) + proportional (64) gives 81.
		return (style + size + face);
	}

	public final int stringWidth(String str) {
		return MIDPDevice.FontMeasurer.stringWidth(this, str);
	}
}
