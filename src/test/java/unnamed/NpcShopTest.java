package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** Job 4: the villager's dialogue, the yes/no choice, the shop's buying and selling. */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NpcShopTest {
	@Test
	public void talkAnswerBuyAndSell() {
		Session s = Session.toTitle("SOFT2");
		s.newGame();
		Heroine hero = GameWorld.getWorldState();
		// At x 148 the villager is in reach of fire.
		s.walk("RIGHT", () -> s.player().posX >= 148, 3000);
		s.press("FIRE");
		// Fire turns the dialogue's pages, then answers yes to the prompt (variable 10).
		for (int i = 0; i < 8 && ScriptEngine.variables[10] != 1; i++)
			s.press("FIRE");
		assertEquals(1, ScriptEngine.variables[10]);
		s.pump(800);
		int gold = hero.gold;
		s.press("FIRE"); // the buy tab
		s.press("FIRE"); // the first item, 铁剑 at 100
		s.press("FIRE"); // one of it
		s.until("the sword bought", () -> hero.getItemCount(10) == 1, 5000);
		// The sword costs 100.
		assertEquals(gold - 100, hero.gold);
		s.pump(2000); // the notice times out
		s.press("SOFT2");
		s.press("DOWN"); // the sell tab
		s.press("FIRE");
		s.press("FIRE");
		s.press("FIRE");
		// Any sale lifts gold above what was left after the purchase.
		s.until("something sold", () -> hero.gold > gold - 100, 5000);
	}
}
