package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** Job 11: music on the map and another clip in battle; it stops when turned off, pauses with the app and comes back on resume. */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicTest {
	@Test
	public void mapAndBattleMusicOffPauseResume() {
		Session s = Session.toTitle("SOFT1");
		s.newGame();
		s.until("map music", () -> playing() != null, 5000);
		// The map clip's key is kept to tell it apart from the battle clip.
		String map = playing();

		// Pausing the activity must stop the player, and resuming must restart the same clip.
		s.controller.pause();
		s.until("paused music", () -> playing() == null, 5000);
		s.controller.resume();
		s.until("music again", () -> map.equals(playing()), 5000);

		s.touchEnemy();
		s.until("battle music", () -> playing() != null && !map.equals(playing()), 8000);
		s.fight();
		s.until("map music after the battle", () -> map.equals(playing()), 8000);

		s.press("SOFT1");
		// The item four down in the SOFT1 menu turns sound off.
		for (int i = 0; i < 4; i++)
			s.press("DOWN");
		s.press("FIRE");
		s.press("FIRE"); // turn it off
		s.until("music off", () -> !SoundTools.soundEnabled && playing() == null, 5000);
	}

	/** The cache key of the clip that plays, or null. */
	static String playing() {
		// The first playing entry is returned; entries whose player is null are skipped.
		for (Object o : MediaManager.getPlayers().values()) {
			MediaManager.MediaEntry e = (MediaManager.MediaEntry) o;
			if (e.player != null && e.player.isPlaying())
				return e.name;
		}
		return null;
	}
}
