package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** Job 3: the keys walk the player the way they point, walls block, the camera follows. */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
	@Test
	public void walkWallsAndCamera() {
		Session s = Session.toTitle("SOFT2");
		s.newGame();
		Actor p = s.player();
		int x = p.posX, y = p.posY;
		// Walks only until the position changes, so the wall is not reached yet.
		s.walk("LEFT", () -> p.posX != x, 2000);
		assertTrue("left goes left", p.posX < x);
		// Moving left must leave y as it was.
		assertEquals(y, p.posY);
		int left = p.posX;
		s.walk("RIGHT", () -> p.posX != left, 2000);
		assertTrue("right goes right", p.posX > left);
		// The wall round the map stops the player at its inner edge.
		s.hold("LEFT", 2500);
		// Within 8 pixels of 23.
		assertEquals("the wall tile ends at 16, the player box reaches 7 left", 16 + 7, p.posX, 8);
		int stopped = p.posX;
		// Holding longer must not move the player past the wall.
		s.hold("LEFT", 500);
		assertEquals(stopped, p.posX);
		int cameraY = GameWorld.getScene().cameraY;
		s.hold("DOWN", 2500);
		assertTrue("down goes down", p.posY > y + 100);
		assertTrue("the camera follows", GameWorld.getScene().cameraY > cameraY);
	}

	@Test
	public void minimapShrinkReadsTheMappedRows() {
		byte[] tiles = new byte[16];
		for (int i = 0; i < tiles.length; i++)
			tiles[i] = (byte) i;
		// A 4x4 map at 2x2 takes rows and columns 1 and 3.
		assertArrayEquals(new int[] { 5, 7, 13, 15 }, TextDataReader.resampleImage(tiles, 4, 4, 2, 2));
	}
}
