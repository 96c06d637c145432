import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptObjectsTest {

	@Test
	public void entryScriptChestsKeyAndLockedChestRun() {
		Actor level = Game.newGame();
		Hero hero = level.player;
		// The entry script placed the hero, showed its dialog pages, changed the music, panned the
		// camera, gave the map, whose trigger 3 script taught the first move.
		assertEquals(5, XMain.musicId);
		assertEquals(1, hero.getItemCount(2));
		assertEquals(0, hero.getSelectedSlots()[0]);
		Object[][] objects = ((Object[][][]) Game.get(level, "objects"))[0];
		// The chest gives a potion and stays open.
		Game.go("RRDD");
		Game.press(Game.FIRE);
		assertEquals(2, Game.state(level));
		Game.press(Game.FIRE);
		assertEquals(1, hero.getItemCount(1));
		assertEquals(1, ((OneShot) objects[4][8]).fired);
		assertEquals(0, ((OneShot) objects[4][8]).inactive);
		// The locked chest shows its info text while the key is missing.
		Game.go("RRRRRD");
		Game.press(Game.FIRE);
		assertNotNull(level.dialog);
		Game.press(Game.FIRE);
		assertNull(level.dialog);
		assertEquals(0, ((OptionItem) objects[9][8]).fired);
		// The key is picked up and gone from the map.
		Game.go("LLLDD");
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(1, hero.getItemCount(38));
		assertEquals(1, ((OneShot) objects[6][9]).inactive);
		// With the key the chest opens, uses the key up and gives the amulet.
		Game.go("RRR");
		Game.press(Game.FIRE);
		assertEquals(2, Game.state(level));
		assertEquals(0, hero.getItemCount(38));
		Game.press(Game.FIRE);
		assertEquals(1, hero.getItemCount(54));
		assertTrue(level.isIdle());
	}
}
