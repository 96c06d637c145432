/*
 * Walks to the lever and pulls it twice. The first pull sets variable 0 and the guide arrow, and
 * the second runs the variable's script chain through its states 7, 15, 35 and 29. That chain sets
 * progress bit 2 and gives 15 experience. The level up then spends 10 of it, and a point goes into
 * defense before variable 1's script raises each stat once more.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatPointsTest {

	@Test
	public void leverScriptRunsItsChainAndTheLevelUpRaisesAStat() {
		Actor level = Game.newGame();
		MainGame game = XMain.getInstance();
		Hero hero = level.player;
		// The hero walks right to column 11, and four ups bring it to the lever.
		Game.walk(Game.RIGHT, () -> hero.posX == 11);
		Game.go("UUUU");
		Game.press(Game.FIRE);
		assertEquals(1, ((byte[]) Game.get(level, "variables"))[0]);
		// cursorX is read as a byte, so the guide arrow's column 15 is compared as a byte value.
		assertEquals("guide arrow", 15, (byte) Game.get(level, "cursorX"));
		// The second pull sets off the variable's script: dialog, curtains, delayed action,
		// curtains, relic ring, experience.
		Game.press(Game.FIRE);
		assertEquals(7, Game.state(level));
		Game.press(Game.FIRE);
		Game.waitFor("curtains closed", () -> (Boolean) Game.get(level, "fadeOut"));
		Game.waitFor("delayed action", () -> Game.state(level) == 15);
		Game.waitFor("relic ring", () -> Game.state(level) == 35);
		assertEquals(4, MainGame.progressFlags & 4);
		Game.waitFor("experience", () -> Game.state(level) == 29);
		assertEquals(15, hero.getExp());
		Game.press(Game.FIRE);
		// Fire on the experience screen opens the level-up menu, state 7. Level 2 costs 10, so 15
		// experience leaves 5.
		assertEquals(7, level.menuState);
		assertEquals(2, hero.getLevel());
		assertEquals(5, hero.getExp());
		int defense = hero.getDefense();
		// Down moves to the defense entry and fire spends the point on it. OK then closes the
		// menu.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(defense + 1, hero.getDefense());
		Game.press(Game.OK);
		assertEquals(0, level.menuState);
		// The camera focus and pan back, then variable 1's script adds to each stat.
		Game.waitFor("stat message", () -> Game.state(level) == 31);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.waitFor("script done", () -> level.isIdle() && Game.get(level, "scriptIndex").equals(0));
		assertEquals(defense + 2, hero.getDefense());
		assertEquals(7, hero.getRageGain());
		assertEquals(1, hero.facing);
		assertEquals(3, game.state);
	}
}
