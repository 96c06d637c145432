/*
 * Lets the hero fall in the first scripted battle by setting its hp to 1, then waits for the lost
 * state 5 and takes OK as retry. The save reloads into area 1 with the hero at x 1 and 40 hp, and
 * the fighter's object is back at inactive 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BattleLossTest {

	@Test
	public void aLostBattleOffersRetryWhichReloadsTheSave() {
		Actor level = Game.newGame();
		MainGame game = XMain.getInstance();
		Hero hero = level.player;
		Stage battle = Game.fight(level);
		Game.set(hero, "hp", 1);
		Game.waitFor("lost", () -> BattleTest.state(battle) == 5);
		assertEquals(false, game.isPlayingGame());
		Game.press(Game.OK);
		Game.waitForState("level reloaded", 3);
		Actor reloaded = game.levelView;
		assertEquals(1, Game.get(reloaded, "areaIndex"));
		assertEquals(1, reloaded.player.posX);
		assertEquals(40, reloaded.player.getHp());
		Object[][] objects = ((Object[][][]) Game.get(reloaded, "objects"))[1];
		assertEquals("the fighter waits again", 0, ((Stats) objects[10][8]).inactive);
	}
}
