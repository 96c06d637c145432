/*
 * Checks that the menu's portal entry uses the address from the descriptor, then that confirming
 * it (state 30) ends the MIDlet, which the emulator shows by replacing the current MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PortalTest {

	@Test
	public void portalItemRequestsTheDescriptorsAddressThenTheMidletEnds() {
		MainGame game = Game.toMenu(false);
		assertEquals("http://127.0.0.1:8080/portal", BitmapFont.portalUrl);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.OK);
		assertEquals(30, MenuScreen.state);
		Object midlet = MIDletBridge.getCurrentMIDlet();
		// keyPressed is called directly because Game.press would wait on a MIDlet that is being
		// destroyed.
		game.keyPressed(Game.OK);
		Game.waitFor("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
