/*
 * Plays the arcade from the main menu. With progress 3, OK opens state 3, and OK again starts a
 * gameType 1 battle against three opponents. With invulnerability on, UP is pressed whenever the
 * battle waits at state 0, and each win result must show a time bonus before OK moves to the next
 * round. After three rounds, the high-score state 12 shows the new score above the next entry,
 * with an empty name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArcadeTest {

	@Test
	public void arcadeFightsEachOpponentWithATimeBonusAndScoresIntoTheTable() {
		MainGame game = Game.toMenu(false);
		MainGame.progressFlags = 3;
		Game.press(Game.DOWN);
		Game.press(Game.OK);
		assertEquals(3, MenuScreen.state);
		Game.press(Game.OK);
		Game.waitForState("arcade battle", 4);
		Stage battle = (Stage) Game.get(game, "battle");
		assertEquals(1, Game.get(battle, "gameType"));
		assertEquals(3, ((BattleUnit[]) Game.get(battle, "actors")).length);
		Game.cheat("33*");
		int opponents = 0;
		while (game.state == 4) {
			int state = BattleTest.state(battle);
			if (state == 0) {
				Game.press(Game.UP);
			} else if (state == 4 && (Integer) Game.get(battle, "timer") == (Integer) Game.get(battle, "stepCount") - 1) {
				assertTrue("time bonus", (Integer) Game.get(battle, "bonus") > 0);
				opponents++;
				Game.press(Game.OK);
				assertNotNull("the next round keeps the shared texts", SpriteCache.getInstance().getTexts(1));
			}
			Game.pause(50);
		}
		assertEquals(3, opponents);
		Game.waitFor("high scores", () -> MenuScreen.state == 12);
		int score = XMain.scoreTable[XMain.newScoreIndex];
		assertTrue(score > XMain.scoreTable[XMain.newScoreIndex + 1]);
		assertEquals("", XMain.scoreTableNames[XMain.newScoreIndex]);
	}
}
