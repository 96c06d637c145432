/*
 * Back during play opens the pause overlay (state 13), and arrow keys then no longer move the
 * hero. From the overlay the test resumes, opens options (state 4) and help (state 5), and quits.
 * Quitting first asks for confirmation (state 29), and confirming it saves the game data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseOverlayTest {

	@Test
	public void backInPlayPausesAndTheOverlayResumesShowsOptionsHelpAndQuits() {
		Actor level = Game.newGame();
		Game.press(Game.BACK);
		assertTrue(MainGame.hud.overlayOpen);
		assertEquals(13, MenuScreen.state);
		// While paused the level does not take keys.
		Game.press(Game.RIGHT);
		assertEquals(2, level.player.posX);
		Game.press(Game.OK);
		assertFalse(MainGame.hud.overlayOpen);
		Game.press(Game.BACK);
		Game.press(Game.DOWN);
		Game.press(Game.OK);
		assertEquals("options", 4, MenuScreen.state);
		// Options reached from the overlay list a single entry, unlike the main menu's options
		// screen.
		assertEquals(1, ((String[]) Game.get(MainGame.hud, "s_main")).length);
		Game.press(Game.BACK);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.OK);
		assertEquals("help", 5, MenuScreen.state);
		Game.press(Game.BACK);
		Game.press(Game.UP);
		Game.press(Game.OK);
		assertEquals("quit asks first", 29, MenuScreen.state);
		// Back from the quit question returns to the overlay rather than to play.
		Game.press(Game.BACK);
		assertEquals(13, MenuScreen.state);
		// The first OK chooses quit again and the second confirms it, so the level is saved before
		// the menu (state 2) returns.
		Game.press(Game.OK);
		Game.press(Game.OK);
		Game.waitForState("menu", 2);
		assertFalse(MainGame.hud.overlayOpen);
		assertTrue("the level was saved", XMain.gameDataLength > 0);
	}
}
