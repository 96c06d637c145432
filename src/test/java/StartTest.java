import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstRunGoesThroughLogosLanguagesAndMusicToTheMenu() {
		MainGame game = Game.start();
		// The ad stand-in handed on to startMainApp and the game thread paints the first logo.
		Game.waitFor("first logo", () -> game.statePaint == 0 && XMain.width == 240);
		// The logos pass on their own; a first run with two languages lists them.
		Game.waitFor("language list", () -> (Integer) Game.get(game, "stage") == 3);
		assertEquals(2, BitmapFont.localeCount);
		Game.press(Game.DOWN);
		Game.press(Game.OK);
		assertEquals(1, BitmapFont.localeIndex);
		assertEquals(4, Game.get(game, "stage"));
		Game.press(Game.OK);
		Game.waitFor("main menu", () -> game.state == 2 && MenuScreen.state == 0);
		assertTrue(XMain.isMusicOn());
		assertEquals("Nuevo juego", MainGame.splitLines(SpriteCache.getInstance().getTexts(1)[0])[0]);
	}
}
