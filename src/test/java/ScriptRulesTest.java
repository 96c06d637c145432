/*
 * Probes script headers through tryScripts without running them. The tests cover rectangle, item
 * count, variable, level, position and tapped-object conditions, headers that are spent, belong to
 * another trigger or are already running, and handleCommand starting hero 1's level. All tests
 * share one view and hero built in the setup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptRulesTest {

	private static Actor actor;

	@BeforeClass
	public static void aLevelView() {
		MainGame game = Game.toMenu(false);
		actor = new Actor(game, 0, 19, 240, 264, SpriteCache.getInstance().getShortBlock(1));
		actor.setPlayer(game.createHero(0));
	}

	/** Probes a one-script table whose header is given, without running it. */
	private static boolean probe(int trigger, int... header) {
		short[] script = new short[header.length];
		for (int i = 0; i < header.length; i++) {
			script[i] = (short) header[i];
		}
		Game.set(actor, "scripts", new short[][] { script, { 10 } });
		return actor.tryScripts(trigger, false);
	}

	@Test
	public void conditionsTestRectanglesItemsVariablesLevelAndTappedObjects() {
		actor.player.place(3, 4, 0);
		// With the hero at (3,4), the rectangle from (3,4) to (3,4) matches, so both corners are
		// inclusive. The rectangle from (4,4) to (6,6) misses it.
		assertTrue("inclusive rectangle", probe(1, 0, 1, 3, 4, 3, 4));
		assertFalse(probe(1, 0, 1, 4, 4, 6, 6));
		actor.player.addItem(7, 1);
		// With one item 7 held, mode 0 compares equal to 1 and mode 2 requires more than 0. Mode 1
		// with 1 fails, and mode 3 is unknown and fails.
		assertTrue("equal", probe(3, 0, 3, 7, 0, 1));
		assertTrue("greater", probe(3, 0, 3, 7, 2, 0));
		assertFalse("less", probe(3, 0, 3, 7, 1, 1));
		assertFalse("unknown mode", probe(3, 0, 3, 7, 3, 1));
		((byte[]) Game.get(actor, "variables"))[2] = 5;
		assertTrue("variable, then level below 2", probe(6, 0, 6, 2, 0, 5, 7, 1, 2));
		// The chain passes only if every condition does. Ending on an unknown code 2 makes the
		// whole probe fail.
		assertFalse("an unknown condition fails", probe(6, 0, 6, 2, 0, 5, 2));
		Game.set(actor, "posX", 9);
		assertTrue(probe(5, 0, 5, 9));
		assertFalse(probe(5, 0, 5, 8));
		Game.set(actor, "lastHit", 22);
		assertTrue(probe(4, 0, 4, 22));
	}

	@Test
	public void spentRunningAndOtherTriggersDoNotMatch() {
		assertTrue(probe(0, 1, 0));
		// A first header value of 1 still matches, while 2 marks a spent script.
		assertFalse("spent", probe(0, 2, 0));
		assertFalse("other trigger", probe(1, 0, 0));
		// scriptIndex is put back afterwards because the actor is shared with the other tests.
		Game.set(actor, "scriptIndex", 1);
		assertFalse("the running script", probe(0, 0, 0));
		Game.set(actor, "scriptIndex", 0);
	}

	@Test
	public void handleCommandStartsTheLevelOfEachHero() {
		actor.handleCommand(1);
		// Hero 1's level is 5, entered at area 0, and it loads 6 areas of object grids.
		assertEquals(5, Game.get(actor, "levelIndex"));
		assertEquals(0, Game.get(actor, "areaIndex"));
		assertEquals(6, ((Object[][][]) Game.get(actor, "objects")).length);
	}
}
