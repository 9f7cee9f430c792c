package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** Job 1: logo, data load, the music prompt, the title menu. */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStartTest {
	@Test
	public void startShowsPromptThenTitleWithMusic() {
		Session s = Session.toTitle("SOFT1");
		// SOFT1 answered the music prompt, which turns sound on.
		assertTrue(SoundTools.soundEnabled);
		// The item names and skill count show that the game data loaded.
		assertEquals(50, Item.itemNames.length);
		assertEquals(17, Skill.skillCount);
		assertNull(GameWorld.getScene());
		// The title plays clip 0.
		s.until("title music", () -> MusicTest.playing() != null, 5000);
	}
}
