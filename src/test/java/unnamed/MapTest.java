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
		s.hold("LEFT", 300);
		assertTrue("left goes left", p.posX < x);
		assertEquals(y, p.posY);
		s.hold("RIGHT", 300);
		assertTrue("right goes right", p.posX > x - 8);
		// The wall round the map stops the player at its inner edge.
		s.hold("LEFT", 2500);
		assertEquals("the wall tile ends at 16, the player box reaches 7 left", 16 + 7, p.posX, 8);
		int left = p.posX;
		s.hold("LEFT", 500);
		assertEquals(left, p.posX);
		int cameraY = GameWorld.getScene().cameraY;
		s.hold("DOWN", 2500);
		assertTrue("down goes down", p.posY > y + 100);
		assertTrue("the camera follows", GameWorld.getScene().cameraY > cameraY);
	}
}
