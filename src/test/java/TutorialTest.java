import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TutorialTest {

	private static int progress(Stage battle) {
		return (Integer) Game.get(battle, "progress");
	}

	private static int unitState(BattleUnit unit) {
		return (Integer) Game.get(unit, "state");
	}

	/** Pages the open conversation line away once the player stands idle. */
	private static void closeLine(Stage battle) {
		for (int tries = 0; battle.level >= 0 && tries < 10; tries++) {
			Game.waitFor("player idle", () -> Stage.player.getState() == 0);
			Game.press(Game.FIRE);
		}
	}

	@Test
	public void conversationLinesAdvanceAsThePlayerDoesWhatEachStepAsks() {
		Actor level = Game.newGame();
		MainGame game = XMain.getInstance();
		Game.selectStage(2);
		Game.go("DDD");
		Game.press(Game.FIRE);
		Game.waitForState("tutorial", 4);
		Stage battle = (Stage) Game.get(game, "battle");
		assertEquals(2, Game.get(battle, "gameType"));
		assertEquals(0, battle.level);
		Game.waitFor("player idle", () -> Stage.player.getState() == 0);
		Game.press(Game.FIRE);
		assertEquals(1, battle.level);
		// Steps 1 to 3 ask for the three attacks: up, right, down.
		int[] attacks = { Game.UP, Game.RIGHT, Game.DOWN };
		for (int step = 1; step <= 3; step++) {
			closeLine(battle);
			Game.press(attacks[step - 1]);
			assertEquals(step + 1, progress(battle));
			// Once the attack is over, step 4 counts the idle player as a blow left unchained.
			Game.waitFor("player idle", () -> Stage.player.getState() == 0);
			assertEquals(step < 3 ? 2 * step + 1 : 8, battle.level);
		}
		// Step 4: a second blow in the closing ticks of the first chains them.
		BattleUnit player = Stage.player;
		for (int tries = 0; progress(battle) == 4 && tries < 20; tries++) {
			closeLine(battle);
			Game.press(Game.UP);
			Game.waitFor("closing ticks", () -> unitState(player) == 10
					&& (Integer) Game.get(player, "duration") - (Integer) Game.get(player, "elapsed") <= 2
					|| unitState(player) == 0);
			Game.press(Game.UP);
			Game.pause(1500);
		}
		// Step 5: the opponent strikes; stepping back in time dodges it.
		BattleUnit opponent = player.opponent;
		for (int tries = 0; progress(battle) == 5 && tries < 20; tries++) {
			closeLine(battle);
			Game.waitFor("opponent strikes", () -> unitState(opponent) == 8 || battle.level >= 0);
			if (battle.level < 0) {
				Game.press(Game.LEFT);
			}
			Game.pause(1500);
		}
		assertEquals(6, progress(battle));
		assertEquals(11, battle.level);
		Game.waitFor("player idle", () -> Stage.player.getState() == 0);
		Game.press(Game.FIRE);
		Game.waitForState("back in the level", 3);
		Game.waitFor("script done", () -> level.isIdle());
		Object[][] objects = ((Object[][][]) Game.get(level, "objects"))[2];
		assertEquals(1, ((Stats) objects[10][8]).inactive);
		assertEquals("the crate was moved", 40, ((Stats) objects[3][10]).id);
	}
}
