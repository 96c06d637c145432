import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

	private static int selection() {
		return (Integer) Game.get(MainGame.hud, "selection");
	}

	@Test
	public void upAndDownWrapAndSkipTheHiddenItems() {
		MainGame game = Game.toMenu(false);
		// Progress 0 hides the arcade item; the portal item shows, since lang names a portalURL.
		Game.press(Game.DOWN);
		assertEquals(2, selection());
		Game.press(Game.DOWN);
		assertEquals(3, selection());
		Game.press(Game.UP);
		Game.press(Game.UP);
		assertEquals(0, selection());
		Game.press(Game.UP);
		assertEquals(7, selection());
		Game.press(Game.DOWN);
		assertEquals(0, selection());
		// Without a portal address the portal item is skipped; at progress 3 the arcade shows.
		BitmapFont.portalUrl = null;
		MainGame.progressFlags = 3;
		Game.press(Game.DOWN);
		assertEquals(1, selection());
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		assertEquals(4, selection());
		assertEquals(2, game.state);
	}
}
