/*
 * Types each cheat code during a new game and checks its effect. 33* sets invulnerability, 46* and
 * 55* set the high and low progress bits, and 44* turns on dialog checks and opens a dialog. 45*
 * steps through found-item boxes, the level select jumps between levels, 12* then 11* reach game
 * over, and 57* destroys the MIDlet and its record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class CheatsTest {

	@Test
	public void eachCodeDoesWhatItsNameSays() throws Exception {
		Actor level = Game.newGame();
		MainGame game = XMain.getInstance();
		Game.cheat("33*");
		assertTrue(XMain.invulnerability);
		Game.cheat("46*");
		assertEquals(0xFC, MainGame.progressFlags & 0xFC);
		Game.cheat("55*");
		assertEquals(3, MainGame.progressFlags & 3);
		Game.cheat("44*");
		assertTrue(XMain.checkDialogs);
		assertNotNull(level.dialog);
		Game.cheat("44*");
		Game.press(Game.FIRE);
		Game.cheat("45*");
		assertEquals(2, Game.state(level));
		Game.press(Game.FIRE);
		assertEquals("the next item", 1, Game.get(level, "posX"));
		Game.cheat("45*");
		Game.press(Game.FIRE);
		assertTrue(level.isIdle());
		// Level 0 has 7 areas and level 1 has 8: its eighth entry is still level 1.
		Game.selectStage(14);
		assertEquals(1, Game.get(level, "levelIndex"));
		assertEquals(7, Game.get(level, "areaIndex"));
		Game.cheat("12*");
		Game.cheat("11*");
		assertEquals("game over ends the level", 6, game.state);
		Game.press(Game.BACK);
		Game.waitForState("menu", 2);
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Game.cheat("57*");
		Game.waitFor("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		// listRecordStores returns null when no store is left, so null is read here as an empty
		// list.
		assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores() == null ? new String[0]
				: RecordStore.listRecordStores()).contains("caspian_java"));
	}
}
