/*
 * Checks the screen device's BitmapGraphics against MIDP drawing rules by drawing into small
 * Android bitmaps and reading pixels back. Each test makes its own bitmap or image, so no state is
 * shared between them.
 */
package unnamed;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.briviro.plugin.device.MIDPDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** The screen device's drawing rules: translation, clipping, MIDP transforms and anchors. */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceTest {
	@Test
	public void translateAndClip() {
		Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		Graphics g = new MIDPDevice.BitmapGraphics(b);
		g.translate(5, 5);
		// The clip is given in translated coordinates, so (0,0,4,4) covers device pixels 5 to 8.
		// clipRect then narrows it to translated x 2..3, which gives clip x 2 and width 2.
		g.setClip(0, 0, 4, 4);
		g.clipRect(2, 2, 10, 10);
		assertEquals(2, g.getClipX());
		assertEquals(2, g.getClipWidth());
		g.setColor(0x00FF00);
		// Only device pixels 7 and 8 on each axis get painted. A colour set without alpha comes
		// back opaque, as 0xFF00FF00.
		g.fillRect(0, 0, 20, 20);
		assertEquals(0xFF00FF00, b.getPixel(7, 7));
		assertEquals(0, b.getPixel(6, 6));
		assertEquals(0, b.getPixel(9, 9));
		// A new clip replaces the old one.
		g.setClip(-5, -5, 20, 20);
		g.fillRect(-5, -5, 1, 1);
		assertEquals(0xFF00FF00, b.getPixel(0, 0));
	}

	@Test
	public void regionTransformsAndAnchors() {
		// A 2x1 source: red then blue.
		Image src = Image.createRgbImage(new int[] { 0xFFFF0000, 0xFF0000FF }, 2, 1, false);
		Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		Graphics g = new MIDPDevice.BitmapGraphics(b);
		// Transform 2 is MIDP's mirror, and 5 below is its 90-degree rotation.
		g.drawRegion(src, 0, 0, 2, 1, 2, 0, 0, Graphics.LEFT | Graphics.TOP); // mirror
		assertEquals(0xFF0000FF, b.getPixel(0, 0));
		assertEquals(0xFFFF0000, b.getPixel(1, 0));
		g.drawRegion(src, 0, 0, 2, 1, 5, 5, 5, Graphics.LEFT | Graphics.TOP); // rot90: 1 wide, 2 high
		assertEquals(0xFFFF0000, b.getPixel(5, 5));
		assertEquals(0xFF0000FF, b.getPixel(5, 6));
		assertEquals(0, b.getPixel(6, 5));
		// RIGHT|BOTTOM puts the image's right and bottom edges at the anchor, so the 2x1 image
		// covers x 7..8 on row 8.
		g.drawImage(src, 9, 9, Graphics.RIGHT | Graphics.BOTTOM);
		assertEquals(0xFFFF0000, b.getPixel(7, 8));
		assertEquals(0xFF0000FF, b.getPixel(8, 8));
	}

	@Test
	public void getRgbReadsTheAskedRegion() {
		Image src = Image.createRgbImage(new int[] { 0xFFFF0000, 0xFF0000FF }, 2, 1, false);
		int[] px = new int[2];
		// Offset 1 and scanlength 1 write the pixel at (1,0) into px[1] and leave px[0] at zero.
		src.getRgb(px, 1, 1, 1, 0, 1, 1);
		assertEquals(0, px[0]);
		assertEquals(0xFF0000FF, px[1]);
	}

	@Test
	public void createImageDecodesFromItsOffset() {
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		// Three leading bytes make the decoder start at the given offset rather than at the start
		// of the array.
		png.write(new byte[3], 0, 3);
		Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		byte[] data = png.toByteArray();
		assertEquals(2, Image.createImage(data, 3, data.length - 3).getWidth());
	}
}
