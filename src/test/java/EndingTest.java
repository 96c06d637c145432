/*
 * Goes through a door to save, then uses the level select to jump to level 4 and walks its exit
 * into the ending state 6, which moves progress to 2. Setting stage to 1000 cuts the scroll short
 * before the menu returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {

	@Test
	public void theLastLevelsExitScrollsTheEndingThenTheMenu() {
		Actor level = Game.newGame();
		MainGame game = XMain.getInstance();
		// Through a door first, which saves and sets progress 1.
		Game.walk(Game.RIGHT, () -> (Integer) Game.get(level, "areaIndex") == 1);
		Game.selectStage(-1);
		assertEquals(4, Game.get(level, "levelIndex"));
		Game.go("D");
		Game.walk(Game.RIGHT, () -> game.state == 6);
		assertEquals("the first ending moves progress on", 2, MainGame.progressFlags & 3);
		Game.waitFor("scrolling", () -> (Integer) Game.get(game, "stage") > 20);
		assertTrue((Boolean) Game.get(game, "scrolling"));
		Game.set(game, "stage", 1000);
		Game.waitForState("menu", 2);
	}
}
