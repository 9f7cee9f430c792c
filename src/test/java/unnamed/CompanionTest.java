package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** Job 13: 小唯 joins after the drill master's tutorial, follows the player, and the 铸剑 tab forges her sword. */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompanionTest {
	@Test
	public void companionJoinsFollowsAndForges() {
		Session s = Session.toTitle("SOFT2");
		s.newGame();
		s.walk("DOWN", () -> s.player().posY >= 148, 3000);
		s.talkUntilBattle();
		s.tutorialKeys();
		s.fight();
		// hasId(1) turns true once she has joined.
		s.until("小唯 joins", () -> GameWorld.hasId(1), 5000);
		s.pump(1500);
		Actor companion = GameWorld.getScene().getActor(6);
		assertTrue(companion.active);
		s.walk("RIGHT", () -> s.player().posX >= 140, 3000);
		// Left of the player yet past x 100: she moved with the player rather than staying behind.
		assertTrue("she trails the player", companion.posX < s.player().posX && companion.posX > 100);

		Heroine hero = GameWorld.getWorldState();
		int gold = hero.gold;
		s.press("SOFT2");
		s.press("RIGHT");
		s.until("the 铸剑 tab", () -> GameMenu.menuIndex == 1, 5000);
		s.press("FIRE"); // her panel
		s.press("FIRE"); // 出战 / 铸剑
		s.press("FIRE"); // 出战: she fights
		// companion 0 names her as the one who fights.
		s.until("she is the active companion", () -> hero.companion == 0, 5000);
		s.pump(2000);
		s.press("FIRE");
		s.press("DOWN");
		s.press("FIRE"); // 铸剑
		s.press("FIRE"); // yes to 消费金钱1000
		s.until("the sword forged", () -> hero.swordLevels[0] == 1, 5000);
		// The first forge, from level 0, takes exactly 1000 gold.
		assertEquals("level 0 costs 1000", gold - 1000, hero.gold);
		s.pump(4000);

		// 500 is below the 1000 asked, so the forge is refused and the gold purchase is offered
		// instead.
		hero.gold = 500;
		s.press("FIRE");
		s.press("FIRE");
		s.press("DOWN");
		s.press("FIRE");
		s.press("FIRE"); // yes to 消费金钱1000: 金钱不足
		s.pump(2000);
		for (int i = 0; i < 3; i++)
			s.press("FIRE"); // yes to the gold purchase, which the SMS stand-in refuses
		s.pump(2000);
		assertEquals("no gold taken, none bought", 500, hero.gold);
		assertEquals(1, hero.swordLevels[0]);
	}
}
