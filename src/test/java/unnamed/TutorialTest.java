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
		talkUntilBattle(s);
		assertTrue("the tutorial", BattleScene2.instance instanceof SkillMenu);
		// The tutorial takes exactly the keys it teaches: 1, 1, 1, then 2, then 3.
		for (int i = 0; i < 10 && !SkillMenu.initialized; i++)
			for (String key : new String[] { "FIRE", "1", "1", "1", "2", "3" })
				s.press(key);
		assertTrue(SkillMenu.initialized);
		s.fight();
		assertNull(BattleScene2.instance);
		s.pump(2000);
		talkUntilBattle(s);
		assertFalse("a plain battle", BattleScene2.instance instanceof SkillMenu);
	}

	private static void talkUntilBattle(Session s) {
		for (int i = 0; i < 10 && BattleScene2.instance == null; i++)
			s.press("FIRE");
		s.until("a story battle", () -> BattleScene2.instance != null, 8000);
	}
}
