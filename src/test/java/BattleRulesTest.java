/*
 * Builds battles directly on a game started at the menu, using a hero unit from row 0 of block 0.
 * The tests cover blow damage and healing, moving through opponents to the win, lost and game-over
 * states, the arcade time bonus, tutorial steps, learned-move key buffers and the random range.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class BattleRulesTest {

	private MainGame game;
	private BattleUnit hero;

	/**
	 * invulnerability is static and one test turns it on, so each test starts with it off.
	 */
	@Before
	public void fighters() {
		game = Game.toMenu(false);
		hero = new BattleUnit(SpriteCache.getInstance().getShortBlock(0)[0], (short) 0);
		XMain.invulnerability = false;
	}

	/**
	 * Enemy i is built from row 2 + i of block 0, one row per opponent.
	 */
	private Stage stage(int type, int enemies) {
		short[][] rows = new short[enemies][];
		for (int i = 0; i < enemies; i++) {
			rows[i] = SpriteCache.getInstance().getShortBlock(0)[2 + i];
		}
		return new Stage(game, hero, (short) 2, rows, new short[enemies], type, 10);
	}

	@Test
	public void blowsDealAttackLessDefenseAtLeastOneTimesTheirWeightAndType2Heals() {
		stage(0, 1);
		hero.hit(0);
		assertEquals("(3 - 2) x 4", 36, hero.getHp());
		assertEquals("defends", 3, hero.getState());
		hero.hit(4);
		assertEquals(34, hero.getHp());
		// 34 + 8 gives 42, which is capped at the maximum of 40.
		hero.hit(2);
		assertEquals("a fifth of 40 back, up to the max", 40, hero.getHp());
		// With stats[2] at 10 the difference falls below 1, so the floor gives 1 x 3 and 40 - 3 =
		// 37. It is set back to 2 before the killing blows.
		hero.stats[2] = 10;
		hero.hit(3);
		assertEquals("at least 1 x 3", 37, hero.getHp());
		XMain.invulnerability = true;
		hero.hit(1);
		assertEquals(37, hero.getHp());
		hero.stats[2] = 2;
		XMain.invulnerability = false;
		for (int i = 0; i < 8; i++) {
			hero.hit(1);
		}
		assertEquals("dies", 4, hero.getState());
	}

	@Test
	public void aFightGoesThroughTheOpponentsAndIsLostWhenThePlayerFalls() {
		Stage battle = stage(0, 2);
		BattleUnit[] enemies = (BattleUnit[]) Game.get(battle, "actors");
		// The first defeat hands the hero the next enemy. The last defeat sets state 4, with the
		// score 10 + 12 = 22.
		battle.onDefeated(enemies[0], 10);
		assertEquals("the next opponent, no result yet", 0, Game.get(battle, "state"));
		assertTrue(hero.opponent == enemies[1]);
		battle.onDefeated(enemies[1], 12);
		assertEquals(4, Game.get(battle, "state"));
		assertEquals(22, Game.get(battle, "score"));
		Stage lost = stage(0, 1);
		lost.onDefeated(hero, 0);
		assertEquals(5, Game.get(lost, "state"));
	}

	@Test
	public void arcadeBonusIs200AnOpponentLessATenthOfTheTicksNeverBelowZero() {
		Stage arcade = stage(1, 2);
		BattleUnit[] enemies = (BattleUnit[]) Game.get(arcade, "actors");
		// With stageIndex 0 and 5000 elapsed, 200 - 500 = -300, which is clamped to 0. With
		// stageIndex 1 and 1500 elapsed, 400 - 150 = 250, and that bonus is also added to the
		// score.
		Game.set(arcade, "elapsed", 5000);
		arcade.onDefeated(enemies[0], 0);
		assertEquals(0, Game.get(arcade, "bonus"));
		assertEquals(0, Game.get(arcade, "score"));
		Game.set(arcade, "state", 0);
		Game.set(arcade, "stageIndex", 1);
		Game.set(arcade, "elapsed", 1500);
		arcade.onDefeated(enemies[1], 0);
		assertEquals(250, Game.get(arcade, "bonus"));
		assertEquals(250, Game.get(arcade, "score"));
		arcade.setState(0);
		arcade.onDefeated(hero, 0);
		assertEquals("game over", 6, Game.get(arcade, "state"));
	}

	@Test
	public void conversationStepsOpenTheSuccessOrFailureLine() {
		Stage tutorial = stage(2, 1);
		String[] lines = new String[12];
		java.util.Arrays.fill(lines, "line");
		Game.set(tutorial, "labels", lines);
		Game.set(tutorial, "progress", 4);
		tutorial.onTutorialStep(3, true);
		assertEquals("another step's report is ignored", 4, Game.get(tutorial, "progress"));
		// For step 4, a failure sets level 8; a success sets level 9 and moves progress to 5.
		tutorial.onTutorialStep(4, false);
		assertEquals(8, tutorial.level);
		tutorial.onTutorialStep(4, true);
		assertEquals(5, Game.get(tutorial, "progress"));
		assertEquals(9, tutorial.level);
	}

	@Test
	public void learnedMovesGetKeyBuffersOfTheirLengthAndRandomStaysInRange() {
		Stage battle = stage(0, 1);
		battle.initCodes(new byte[] { 0, 4 });
		byte[][] codes = (byte[][]) Game.get(battle, "codes");
		assertEquals(5, codes[0].length);
		assertEquals(2, codes[1].length);
		for (int i = 0; i < 1000; i++) {
			int r = battle.nextRandom(4);
			assertTrue(r >= 0 && r < 4);
		}
	}
}
