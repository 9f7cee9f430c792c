package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** Job 12: a tap in a bottom corner is that soft key and is released; a tap answers a yes/no prompt. */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchTest {
	@Test
	public void cornerTapsAreSoftKeysAndTapsAnswer() {
		Session s = Session.toTitle("SOFT2");
		s.newGame();
		s.tap(5, 315); // bottom left: the system menu
		s.until("the system menu", () -> !s.grassAt(120, 160), 3000);
		// The tap must also release the key, so that it is not left held.
		assertFalse("the corner key is released", GameScreen.isKeyPressed(4096));
		// Four DOWNs reach music, like menu(s, 4).
		for (int i = 0; i < 4; i++)
			s.press("DOWN");
		s.press("FIRE"); // music: a yes/no prompt
		s.pump(300);
		// The prompt's yes is expected at this point.
		s.tap(45, 172); // its yes
		s.until("music on by a tap", () -> SoundTools.soundEnabled, 3000);
		s.tap(235, 315); // bottom right: the menu key closes the menu
		s.until("the map", () -> s.grassAt(120, 160), 3000);
		assertFalse(GameScreen.isKeyPressed(8192));
	}
}
