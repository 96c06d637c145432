/*
 * From the main menu, two UPs and OK open menu state 9. The test checks that this state's popup
 * ends with the MIDlet version and contains an empty line, and that BACK returns to state 0.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class AboutTest {

	@Test
	public void aboutShowsItsTextAndTheMidletVersion() {
		Game.toMenu(false);
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.OK);
		assertEquals(9, MenuScreen.state);
		String[] lines = (String[]) Game.get(Game.get(MainGame.hud, "popup"), "lines");
		assertEquals("1.0.0", lines[lines.length - 1]);
		assertEquals(true, Arrays.asList(lines).contains(""));
		Game.press(Game.BACK);
		assertEquals(0, MenuScreen.state);
	}
}
