/*
 * Takes the potion from the first chest, then pages through the pause pages with right. Page 1
 * shows the area name in a popup, and pages 3 and 4 list keys (item 2) and restoratives (item 1).
 * Using the potion at 5 hp heals the hero to 30 and empties the list. The test then pages on to 5,
 * where right stops, and back closes the pages.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class PausePagesTest {

	@Test
	public void pagesShowAreaStatsAndItemListsAndAPotionHeals() {
		Actor level = Game.newGame();
		Hero hero = level.player;
		// Two right and two down reach the chest, and the two fire presses open it and close its
		// dialog, which gives one potion.
		Game.go("RRDD");
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.press(Game.OK);
		assertEquals(1, level.menuState);
		assertNotNull("the long area name pages in a popup", level.dialog);
		Game.press(Game.RIGHT);
		assertEquals(2, level.menuState);
		Game.press(Game.RIGHT);
		assertArrayEquals("keys", new byte[] { 2 }, (byte[]) Game.get(level, "itemList"));
		Game.press(Game.RIGHT);
		assertArrayEquals("restoratives", new byte[] { 1 }, (byte[]) Game.get(level, "itemList"));
		// hp is lowered directly, so the heal to 30 shows the potion's effect.
		Game.set(hero, "hp", 5);
		Game.press(Game.OK);
		assertEquals(6, level.menuState);
		assertEquals(30, hero.getHp());
		assertEquals(0, hero.getItemCount(1));
		assertEquals(0, ((byte[]) Game.get(level, "itemList")).length);
		// Fire leaves the item-used state 6 for page 4.
		Game.press(Game.FIRE);
		assertEquals(4, level.menuState);
		Game.press(Game.RIGHT);
		assertEquals(5, level.menuState);
		Game.press(Game.RIGHT);
		assertEquals("the last page stays", 5, level.menuState);
		Game.press(Game.BACK);
		assertEquals(0, level.menuState);
	}
}
