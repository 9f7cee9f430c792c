package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 9 (and continue on the title, job 2): the left soft key's system menu saves to a slot and
 * loads it back, toggles music, refuses the unpaid gifts and quits to the title.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemMenuTest {
	@Test
	public void saveLoadMusicGiftsQuitAndContinue() throws Exception {
		// A new game starts with music off; this test's music step checks that it turns on.
		Session s = Session.toTitle("SOFT2");
		s.newGame();
		s.walk("RIGHT", () -> s.player().posX >= 120, 3000);
		// Position and gold are taken before saving so that the load can be checked against them.
		int x = s.player().posX, y = s.player().posY, gold = GameWorld.getWorldState().gold;

		menu(s, 2); // save
		s.press("FIRE"); // slot 1
		// Slot 1 counts as saved once the first unlock flag reads false.
		s.until("slot 1 saved", () -> !unlocked(), 5000);
		s.pump(2000);
		s.press("SOFT2");
		s.press("SOFT2");

		// Moving and zeroing gold make the load visible. If the saved gold were 0, the gold wait
		// would pass at once and prove nothing.
		s.walk("DOWN", () -> s.player().posY >= y + 40, 3000);
		GameWorld.getWorldState().gold = 0;
		menu(s, 3); // load
		s.press("FIRE");
		s.until("slot 1 loaded", () -> GameWorld.getWorldState().gold == gold, 8000);
		s.until("the saved place", () -> at(x, y), 8000);
		s.pump(1500);

		menu(s, 4); // music
		s.press("FIRE"); // yes
		s.until("music on", () -> SoundTools.soundEnabled, 5000);

		SmsStore store = GameWorld.getRecordStore();
		s.press("DOWN");
		s.press("DOWN"); // the gifts
		s.press("FIRE");
		s.press("DOWN"); // 吞食天地
		s.press("FIRE");
		// SmsConnection.paid stays false, so the gift's billing send fails. Neither the purchase
		// nor the gold may change.
		for (int i = 0; i < 4; i++)
			s.press("FIRE");
		s.pump(1500);
		assertFalse("the unpaid gift grants nothing", store.isPurchased(2));
		assertEquals(gold, GameWorld.getWorldState().gold);
		// Back out of the gift list and the menu, onto the map's grass.
		for (int i = 0; i < 4 && !s.grassAt(120, 160); i++)
			s.press("SOFT2");

		menu(s, 5); // quit to the title
		s.press("FIRE");
		s.until("the title", s::onTitle, 8000);

		s.press("RIGHT"); // continue
		s.press("FIRE");
		s.pump(800);
		s.press("FIRE"); // slot 1
		s.until("the saved game at the saved place", () -> at(x, y), 10000);
	}

	/** Opens the system menu on entry n (0 gifts, 1 back, 2 save, 3 load, 4 music, 5 quit) and picks it. */
	private static void menu(Session s, int n) {
		// The pause lets the menu open before the DOWN presses. The cursor starts on entry 0, so n
		// presses land on entry n.
		s.press("SOFT1");
		s.pump(300);
		for (int i = 0; i < n; i++)
			s.press("DOWN");
		s.press("FIRE");
	}

	/**
	 * A null scene or player gives false while a load or the title is switching scenes, so the
	 * wait does not throw.
	 */
	private static boolean at(int x, int y) {
		GameScene scene = GameWorld.getScene();
		Actor p = scene == null ? null : scene.getPlayer();
		return p != null && p.posX == x && p.posY == y;
	}

	/**
	 * Turns the checked RecordStoreException into a failure so this can run inside a wait's
	 * lambda.
	 */
	private static boolean unlocked() {
		try {
			return GameWorld.loadUnlockFlags()[0];
		} catch (RecordStoreException e) {
			throw new AssertionError(e);
		}
	}
}
