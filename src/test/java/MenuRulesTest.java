/*
 * Checks the menu soft keys for a set of states, and how TextPopup reads a portrait prefix and
 * pages through its lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuRulesTest {

	@BeforeClass
	public static void game() {
		Game.toMenu(false);
	}

	@Test
	public void softKeysFollowTheMenuState() {
		// Each row gives a menu state, then its expected left and right soft keys.
		int[][] expected = { { 0, 1, 4 }, { 10, 2, 3 }, { 11, 2, 3 }, { 29, 2, 3 }, { 13, 1, 7 }, { 30, 9, 7 },
				{ 4, 10, 7 }, { 12, 0, 7 } };
		// MenuScreen.state is static, so it is put back afterwards for the other test.
		int saved = MenuScreen.state;
		for (int[] row : expected) {
			MenuScreen.state = row[0];
			assertEquals("left in " + row[0], row[1], MenuScreen.getLeftSoftKey());
			assertEquals("right in " + row[0], row[2], MenuScreen.getRightSoftKey());
		}
		MenuScreen.state = saved;
	}

	@Test
	public void popupsTakeThePortraitPrefixAndPageByWholePages() {
		TextPopup bubble = new TextPopup(0, "3#hello there", 240, 300);
		assertEquals(3, Game.get(bubble, "portrait"));
		assertEquals(0, Game.get(bubble, "type"));
		// A prefix that is not a digit gives no portrait, -1.
		assertEquals(-1, Game.get(new TextPopup(0, "x#hi", 240, 300), "portrait"));
		assertEquals("a tutorial line draws its portrait too", 3, Game.get(new TextPopup(1, "3#watch", 240, 300), "portrait"));
		assertEquals("no prefix: a plain box", 2, Game.get(new TextPopup(0, "hi", 240, 300), "type"));
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			text.append("line ").append(i).append('|');
		}
		// The text has nine lines in pages of three. advancePage and retreatPage return true when
		// there is no page to move to, and false when they moved.
		TextPopup pages = new TextPopup(0, text.append("end").toString(), 240, 300);
		assertTrue(pages.retreatPage());
		assertFalse(pages.advancePage());
		assertEquals(3, Game.get(pages, "pageStart"));
		assertFalse(pages.advancePage());
		assertTrue("the last page", pages.advancePage());
		assertFalse(pages.retreatPage());
		assertEquals(3, Game.get(pages, "pageStart"));
		pages.retreatPage();
		pages.scrollDown();
		assertFalse(pages.retreatPage());
		assertEquals("a line into the first page, back to its start", 0, Game.get(pages, "pageStart"));
		TextPopup scroll = new TextPopup("a|b|c", 240, 300, 40, 3);
		scroll.scrollDown();
		assertEquals("fits on one page, stays", 0, Game.get(scroll, "pageStart"));
	}
}
