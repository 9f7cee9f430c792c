package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** Job 7: touching the enemy starts a battle; entered commands run; a win gives exp and gold; the beaten enemy stays away. */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleWinTest {
	@Test
	public void winGivesRewardsAndEnemyStaysAway() {
		// Sound off on the title prompt, so no music runs during the battle.
		Session s = Session.toTitle("SOFT2");
		s.newGame();
		Heroine hero = GameWorld.getWorldState();
		int exp = hero.exp, gold = hero.gold, level = hero.level;
		// Actor 3 is taken before the battle so the same object can be checked once the map is
		// back.
		Actor enemy = GameWorld.getScene().getActor(3);
		s.touchEnemy();
		s.fight();
		assertNull("the battle ended", Battle.instance);
		assertTrue("a win", hero.hp > 0);
		assertTrue("exp or a level", hero.exp > exp || hero.level > level);
		assertTrue("gold", hero.gold > gold);
		// Gives the map time to come back before the enemy's visibility is read.
		s.pump(3000);
		assertFalse("the beaten enemy stays away", enemy.visible);
	}
}
