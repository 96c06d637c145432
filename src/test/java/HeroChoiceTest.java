/*
 * With progress 2, OK opens state 1, and DOWN, OK, OK reach the hero choice, state 2. DOWN and OK
 * there start level 5 with a player of kind 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HeroChoiceTest {

	@Test
	public void afterTheFirstEndingTheSecondHeroCanBeChosen() {
		MainGame game = Game.toMenu(false);
		MainGame.progressFlags = 2;
		Game.press(Game.OK);
		assertEquals(1, MenuScreen.state);
		Game.press(Game.DOWN);
		Game.press(Game.OK);
		Game.press(Game.OK);
		assertEquals(2, MenuScreen.state);
		Game.press(Game.DOWN);
		Game.press(Game.OK);
		Game.waitForState("level 5", 3);
		assertEquals(1, game.levelView.player.kind);
		assertEquals(5, Game.get(game.levelView, "levelIndex"));
	}
}
