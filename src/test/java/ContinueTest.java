/*
 * Opens the chest in the first area, goes through a door and quits the level. It then continues
 * from the main menu and checks that the save restored the area, the hero's position and item
 * count, the opened chest and the spent entry script.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

	@Test
	public void continueRebuildsTheSavedHeroAreaObjectsAndScripts() {
		Actor level = Game.newGame();
		MainGame game = XMain.getInstance();
		Game.go("RRDD");
		// Two FIREs at the chest leave the hero with one item of kind 1.
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(1, level.player.getItemCount(1));
		// Through the door to the next area, which saves, then quit the level (saves again).
		Game.step(Game.UP);
		Game.walk(Game.RIGHT, () -> (Integer) Game.get(level, "areaIndex") == 1);
		Game.step(Game.RIGHT);
		Game.press(Game.BACK);
		Game.press(Game.UP);
		Game.press(Game.OK);
		Game.press(Game.OK);
		Game.waitForState("menu", 2);
		// Two OKs from the main menu start the continue from the save.
		Game.press(Game.OK);
		Game.press(Game.OK);
		Game.waitForState("level", 3);
		Actor loaded = game.levelView;
		assertEquals(1, Game.get(loaded, "areaIndex"));
		assertEquals(2, loaded.player.posX);
		assertEquals(6, loaded.player.posY);
		assertEquals(1, loaded.player.getItemCount(1));
		Object[][][] objects = (Object[][][]) Game.get(loaded, "objects");
		assertEquals("the chest stays open", 1, ((OneShot) objects[0][4][8]).fired);
		short[][][] scripts = (short[][][]) Game.get(loaded, "scriptTables");
		assertEquals("the entry script stays spent", 2, scripts[0][2][0]);
	}
}
