import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

	@Test
	public void newGameWithoutASaveStartsLevelZeroThenAskBeforeOverwriting() {
		Actor level = Game.newGame();
		MainGame game = XMain.getInstance();
		assertEquals(0, Game.get(level, "levelIndex"));
		assertEquals(0, level.player.kind);
		// Quit the level from the pause overlay: it saves, which sets progress 1.
		Game.press(Game.BACK);
		Game.press(Game.UP);
		Game.press(Game.OK);
		assertEquals(29, MenuScreen.state);
		Game.press(Game.OK);
		Game.waitForState("menu", 2);
		assertEquals(1, MainGame.progressFlags & 3);
		// New game now offers Continue/New, then asks before overwriting the save.
		Game.press(Game.OK);
		assertEquals(1, MenuScreen.state);
		Game.press(Game.DOWN);
		Game.press(Game.OK);
		assertEquals(10, MenuScreen.state);
		Game.press(Game.OK);
		Game.waitForState("level 0 again", 3);
		assertEquals(0, Game.get(game.levelView, "levelIndex"));
	}
}
