/*
 * Opens the options screen from the menu (state 4) and toggles the music off. It then switches the
 * language to index 1 and checks that the texts are reloaded in Spanish with the selection kept,
 * switches back to 0 and leaves to the English main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

	@Test
	public void musicTogglesAndTheNextLanguageReloadsTheTexts() {
		Game.toMenu(false);
		for (int i = 0; i < 3; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.OK);
		assertEquals(4, MenuScreen.state);
		Game.press(Game.OK);
		assertTrue(XMain.isMusicOn());
		Game.press(Game.OK);
		assertFalse(XMain.isMusicOn());
		Game.press(Game.DOWN);
		// The language item is the second entry, which is why the selection checked below is 1.
		Game.press(Game.OK);
		assertEquals(1, BitmapFont.localeIndex);
		assertEquals("Nuevo juego", MainGame.splitLines(SpriteCache.getInstance().getTexts(1)[0])[0]);
		assertEquals(1, Game.get(MainGame.hud, "selection"));
		Game.press(Game.OK);
		assertEquals(0, BitmapFont.localeIndex);
		// Back rebuilds the main menu entries, so s_main shows the English text again after the
		// language switched back.
		Game.press(Game.BACK);
		assertEquals(0, MenuScreen.state);
		assertEquals("New game", ((String[]) Game.get(MainGame.hud, "s_main"))[0]);
	}
}
