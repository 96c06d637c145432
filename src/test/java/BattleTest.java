/*
 * Wins the first scripted battle with a learned move, then checks that the level script goes on:
 * experience is gained, the fighter's object is set inactive and selected slots exist.
 * Invulnerability keeps the hero standing while the move is awaited. UP is pressed whenever the
 * battle waits at state 0, until the win state 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

	/**
	 * Reads the battle's private state field; the arcade, loss and demo tests use it as well.
	 */
	static int state(Stage battle) {
		return (Integer) Game.get(battle, "state");
	}

	@Test
	public void scriptedBattleWithLearnedMovesIsWonAndTheScriptGoesOn() {
		Actor level = Game.newGame();
		Hero hero = level.player;
		Stage battle = Game.fight(level);
		assertEquals(0, Game.get(battle, "gameType"));
		assertEquals(2, ((byte[]) Game.get(battle, "moves")).length);
		Game.cheat("33*");
		// The enemy's blows fill the rage gauge; then a learned move's key sequence is asked for.
		Game.waitFor("key sequence", () -> state(battle) == 2);
		byte[] keys = ((byte[][]) Game.get(battle, "codes"))[0];
		// Each key code in the move's buffer, 0 to 3, indexes this array.
		int[] codes = { Game.UP, Game.DOWN, Game.LEFT, Game.RIGHT };
		BattleUnit enemy = Stage.player.opponent;
		int hp = (Integer) Game.get(enemy, "hp");
		for (byte key : keys) {
			Game.press(codes[key]);
		}
		Game.waitFor("the move hits", () -> (Integer) Game.get(enemy, "hp") < hp);
		while (state(battle) != 4) {
			if (state(battle) == 0) {
				Game.press(Game.UP);
			}
			Game.pause(100);
		}
		Game.takeWin(battle);
		Game.waitForState("back in the level", 3);
		assertTrue(hero.getLevel() > 1 || hero.getExp() > 0);
		if (level.menuState == 7) {
			Game.press(Game.FIRE);
			Game.press(Game.OK);
		}
		Game.waitFor("script done", () -> level.isIdle());
		Object[][] objects = ((Object[][][]) Game.get(level, "objects"))[1];
		assertEquals("the fighter has left", 1, ((Stats) objects[10][8]).inactive);
		assertNotNull(hero.getSelectedSlots());
	}
}
