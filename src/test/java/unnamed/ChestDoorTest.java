/*
 * Walks the heroine to the chest, opens it and checks that more presses do not add a second item.
 * It then walks through the door to scene 2, checks the arrival spot, and walks back to check the
 * return spot in scene 1.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 5 and 6: the chest gives its item once; the door changes scene and the door back returns. */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChestDoorTest {
	@Test
	public void chestOnceThenDoorThereAndBack() {
		Session s = Session.toTitle("SOFT2");
		s.newGame();
		Heroine hero = GameWorld.getWorldState();
		assertTrue(hero.getItemCount(49) <= 0);
		// These coordinates put the heroine in front of the chest before FIRE opens it.
		s.walk("LEFT", () -> s.player().posX <= 52, 3000);
		s.walk("UP", () -> s.player().posY <= 56, 3000);
		s.press("FIRE");
		s.until("the chest's item", () -> hero.getItemCount(49) == 1, 5000);
		s.pump(1500);
		// Pressing FIRE again must not raise the count above 1.
		s.press("FIRE");
		s.pump(1500);
		s.press("FIRE");
		s.pump(1000);
		assertEquals(1, hero.getItemCount(49));

		GameScene first = GameWorld.getScene();
		s.walk("RIGHT", () -> s.player().posX >= 164, 3000);
		// Walks down until the scene object changes, then waits for scene 2 to load.
		s.walk("DOWN", () -> GameWorld.getScene() != first, 6000);
		s.until("the second map", () -> GameWorld.getScene() != null && GameWorld.getScene().getSceneId() == 2, 8000);
		s.pump(1500);
		assertEquals(168, s.player().posX);
		// The three-argument form compares as doubles, so y may lie anywhere within 8 of 72.
		assertEquals(72, s.player().posY, 8);
		GameScene second = GameWorld.getScene();
		s.walk("UP", () -> GameWorld.getScene() != second, 6000);
		s.until("the first map again", () -> GameWorld.getScene() != null && GameWorld.getScene().getSceneId() == 1, 8000);
		s.pump(1500);
		assertEquals(80, s.player().posX);
		assertEquals(80, s.player().posY, 8);
	}
}
