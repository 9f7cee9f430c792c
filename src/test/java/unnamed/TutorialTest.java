package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** Job 8: the first story battle is the tutorial; the next one is a plain battle. */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialTest {
	@Test
	public void tutorialRunsOnceWhenDue() {
		Session s = Session.toTitle("SOFT2");
		s.newGame();
		s.walk("DOWN", () -> s.player().posY >= 148, 3000);
		s.talkUntilBattle();
		assertTrue("the tutorial", Battle.instance instanceof SkillMenu);
		// The tutorial takes exactly the keys it teaches.
		s.tutorialKeys();
		assertTrue(SkillMenu.initialized);
		s.fight();
		assertNull(Battle.instance);
		// Lets the map settle before the next talk.
		s.pump(2000);
		s.talkUntilBattle();
		// The tutorial runs only once, so this battle must be a plain one.
		assertFalse("a plain battle", Battle.instance instanceof SkillMenu);
	}
}
