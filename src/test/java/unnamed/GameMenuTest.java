package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** Job 10: the right soft key's game menu: use, equip, unequip and discard, then the other four tabs. */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameMenuTest {
	@Test
	public void equipmentAndTabs() throws Exception {
		Session s = Session.toTitle("SOFT2");
		s.newGame();
		Heroine hero = GameWorld.getWorldState();
		// Low hp so the ration's effect shows.
		hero.hp = 10;
		// Item 10 goes in the bag so there is something to equip.
		hero.addItemId((short) 10, (short) 1); // a sword, as the shop sells it
		s.press("SOFT2");
		s.pump(500);
		assertEquals(0, GameMenu.menuIndex);
		s.press("FIRE"); // into the bag: rations, sword
		s.press("FIRE");
		s.press("FIRE"); // use a ration
		// Item 36 falling to 1 marks the ration as used.
		s.until("a ration used", () -> hero.getItemCount(36) == 1, 5000);
		assertTrue(hero.hp > 10);
		s.pump(2000);

		s.press("RIGHT");
		s.press("FIRE");
		s.press("FIRE"); // equip the sword
		// Slot 1 holds the weapon; -1 marks it empty.
		s.until("the sword equipped", () -> hero.equipSlots[1] == 10, 5000);
		assertTrue(hero.getItemCount(10) <= 0);
		s.pump(2000);

		s.press("LEFT"); // the equipped slots, on the second
		s.press("LEFT"); // the weapon slot
		s.press("FIRE");
		s.press("FIRE"); // unequip
		s.until("the sword back in the bag", () -> hero.equipSlots[1] == -1 && hero.getItemCount(10) == 1, 5000);
		s.pump(2000);

		s.press("RIGHT");
		s.press("FIRE");
		s.press("DOWN");
		s.press("FIRE"); // discard
		s.until("the sword discarded", () -> hero.getItemCount(10) <= 0, 5000);
		s.pump(2000);

		s.press("SOFT2");
		// Tabs 1 to 4 follow the bag's tab 0; each RIGHT moves one.
		for (int tab = 1; tab <= 4; tab++) {
			s.press("RIGHT");
			final int t = tab;
			s.until("tab " + tab, () -> GameMenu.menuIndex == t, 5000);
			s.pump(500);
		}
		s.press("SOFT2");
		s.pump(1000);
		// Grass showing at this point means no menu covers the map.
		assertTrue("back on the map", s.grassAt(120, 160));
	}
}
