/*
 * Base drawing context. It tracks colour and translation, while its drawing, clipping and font
 * methods are empty and its clip and stroke getters return -1. Subclasses such as
 * MIDPDevice.BitmapGraphics supply real output. Colour is kept as one packed 0xRRGGBB int that
 * setRgb builds and getGray reads back. The anchor constants are bit flags combined with |.
 */
package unnamed;

public class Graphics {
	public static final int BASELINE = 64;
	public static final int BOTTOM = 32;
	public static final int DOTTED = 1;
	public static final int HCENTER = 1;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int SOLID = 0;
	public static final int TOP = 16;
	public static final int VCENTER = 2;
	/**
	 * Shared by every instance; drawChar clears and refills it for each character.
	 */
	private final static StringBuffer charBuffer = new StringBuffer();

	private int color;

	public int translateX = 0;
	public int translateY = 0;

	public Graphics() {
	}

	public final void drawChar(char character, int x, int y, int anchor) {
		charBuffer.delete(0, charBuffer.length());
		charBuffer.append(character);
		drawString(charBuffer.toString(), x, y, LEFT | TOP);
	}

	public void drawImage(Image image, int x, int y, int anchor) {

	}

	public void drawRegion(Image src, int xSrc, int ySrc, int width,
			int height, int transform, int xDest, int yDest, int anchor) {

	}

	public void drawString(String string, int x, int y, int anchor) {

	}

	public int getClipX() {
		return -1;
	}

	public int getClipY() {
		return -1;
	}

	public int getClipWidth() {
		return -1;
	}

	public int getClipHeight() {
		return -1;
	}

	public final int getGray() {
		// Averages the three channel bytes: 0x336699 gives (51 + 102 + 153) / 3 = 102.
		int red = (color >> 16) & 0xff;
		int green = (color >> 8) & 0xff;
		int blue = color & 0xff;
		return (red + green + blue) / 3;
	}

	public int getStrokeStyle() {
		return -1;
	}

	public void reset() {

	}

	public final void setRgb(int red, int green, int blue) {
		// Channels are shifted and added without masking, so a value above 255 carries into the
		// next channel: setRgb(0, 256, 0) yields 0x010000, which is pure red.
		setColor((red << 16) + (green << 8) + blue);
	}

	public void setFont(Font font) {

	}

	public void drawLine(int x1, int y1, int x2, int y2) {

	}

	public void drawRect(int x, int y, int width, int height) {

	}

	public void fillRect(int x, int y, int width, int height) {

	}

	public void setClip(int x, int y, int width, int height) {

	}

	public void clipRect(int x, int y, int width, int height) {

	}

	public void drawArc(int x, int y, int width, int height) {

	}

	public void fillArc(int x, int y, int width, int height) {

	}

	public final int getColor() {
		return color;
	}

	public void setColor(int c) {
		color = c;
	}

	/**
	 * Offsets accumulate: calling translate(5, 0) twice raises translateX by 10.
	 */
	public void translate(int x, int y) {
		translateX += x;
		translateY += y;
	}
}
