/*
 * Drives the title menu by key presses: it opens the help and about pages and returns from each,
 * answers the music prompt, then starts a new game and checks where it begins. The cursor stays on
 * the last chosen entry, so each next entry is one RIGHT further.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** Job 2: the title menu's help and about pages, music on/off and a new game. */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleMenuTest {
	@Test
	public void helpAboutMusicAndNewGame() {
		Session s = Session.toTitle("SOFT2");
		// Music starts off, so the later wait proves that the prompt turned it on.
		assertFalse(SoundTools.soundEnabled);
		s.press("RIGHT");
		s.press("RIGHT");
		s.press("FIRE");
		s.until("the help page", () -> !s.onTitle(), 5000);
		s.press("SOFT2");
		s.until("back on the title", s::onTitle, 5000);
		s.press("RIGHT");
		s.press("FIRE");
		s.until("the about page", () -> !s.onTitle(), 5000);
		s.press("SOFT2");
		s.until("back on the title", s::onTitle, 5000);
		s.press("RIGHT");
		s.press("FIRE");
		s.pump(500);
		s.press("SOFT1");
		s.until("music on", () -> SoundTools.soundEnabled, 5000);
		s.until("back on the title", s::onTitle, 5000);
		s.press("RIGHT");
		s.press("RIGHT");
		s.newGame();
		assertEquals(1, GameWorld.getScene().getSceneId());
		assertEquals(80, s.player().posX);
		assertEquals(2, GameWorld.getWorldState().getItemCount(36));
	}
}
