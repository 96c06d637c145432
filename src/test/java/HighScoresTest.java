/*
 * At progress 3, a score of 950 opens state 12 and goes in at index 1, between the first entry and
 * 900. BACK goes to the arcade menu, whose second item shows the table again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest {

	@Test
	public void theArcadeMenuShowsTheSevenScoresAndGoesBack() {
		MainGame game = Game.toMenu(false);
		MainGame.progressFlags = 3;
		game.addScore(950);
		assertEquals(12, MenuScreen.state);
		assertEquals(1, XMain.newScoreIndex);
		assertEquals(950, XMain.scoreTable[1]);
		assertEquals(900, XMain.scoreTable[2]);
		assertEquals("Caspian", XMain.scoreTableNames[0]);
		Game.press(Game.BACK);
		assertEquals(3, MenuScreen.state);
		Game.press(Game.DOWN);
		Game.press(Game.OK);
		assertEquals(12, MenuScreen.state);
	}
}
