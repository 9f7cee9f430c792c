/*
 * Plays a battle to a loss and checks that the game returns to the title with no SMS sent and no
 * scene left.
 */
package unnamed;

import static org.junit.Assert.*;

import org.briviro.plugin.device.SmsConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** Job 7: a loss offers a revive, which the unpaid SMS billing refuses, then the game is over. */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleLossTest {
	@Test
	public void lossRefusedReviveThenTitle() {
		Session s = Session.toTitle("SOFT2");
		s.newGame();
		s.touchEnemy();
		s.pump(2000);
		// The heroine is left with 1 hp, so the loss comes soon.
		GameWorld.getWorldState().hp = 1;
		long end = System.currentTimeMillis() + 90000;
		// Within a 90-second limit, it presses "1" and then SOFT1 while a battle is open, and
		// otherwise presses FIRE to move past messages.
		while (!s.onTitle() && System.currentTimeMillis() < end) {
			if (Battle.instance != null) {
				s.press("1");
				s.press("SOFT1");
			}
			s.pump(600);
			if (!s.onTitle())
				s.press("FIRE");
		}
		assertTrue("game over: back on the title", s.onTitle());
		assertNull("no SMS went out", SmsConnection.lastSent);
		assertNull(GameWorld.getScene());
	}
}
