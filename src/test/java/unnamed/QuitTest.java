package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** Job 2: quit on the title menu ends the game and the app. */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuitTest {
	@Test
	public void quitEndsTheApp() {
		Session s = Session.toTitle("SOFT2");
		// LEFT moves the title menu onto quit.
		s.press("LEFT");
		ExitGuard.install();
		try {
			s.press("FIRE");
			s.until("the app to exit", () -> ExitGuard.exited, 10000);
		} finally {
			ExitGuard.remove();
		}
		// The activity finishes as well as the app exiting.
		assertTrue(s.activity.isFinishing());
	}
}
