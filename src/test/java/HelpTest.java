/*
 * Four DOWNs and OK open help (state 5), and DOWN and OK open a page (state 7) that DOWN and UP
 * scroll by one line. RIGHT cycles through states 7, 8 and 6, LEFT goes back to 8, and BACK
 * returns to 5.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {

	@Test
	public void threePagesScrollAndCycle() {
		Game.toMenu(false);
		for (int i = 0; i < 4; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.OK);
		assertEquals(5, MenuScreen.state);
		Game.press(Game.DOWN);
		Game.press(Game.OK);
		assertEquals(7, MenuScreen.state);
		TextPopup page = (TextPopup) Game.get(MainGame.hud, "popup");
		Game.press(Game.DOWN);
		assertEquals(1, Game.get(page, "pageStart"));
		Game.press(Game.UP);
		assertEquals(0, Game.get(page, "pageStart"));
		Game.press(Game.RIGHT);
		assertEquals(8, MenuScreen.state);
		Game.press(Game.RIGHT);
		assertEquals(6, MenuScreen.state);
		Game.press(Game.LEFT);
		assertEquals(8, MenuScreen.state);
		Game.press(Game.BACK);
		assertEquals(5, MenuScreen.state);
	}
}
