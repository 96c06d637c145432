/*
 * Checks that BACK asks before exiting and a second BACK cancels. It then checks that confirming
 * the exit item destroys the MIDlet and leaves isEndInstanceRunning set.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitAsksThenEndsTheGameAndTheMidlet() {
		MainGame game = Game.toMenu(false);
		Game.press(Game.BACK);
		assertEquals(11, MenuScreen.state);
		Game.press(Game.BACK);
		assertEquals(0, MenuScreen.state);
		Game.press(Game.UP);
		Game.press(Game.OK);
		assertEquals(11, MenuScreen.state);
		Object midlet = MIDletBridge.getCurrentMIDlet();
		// Called directly rather than through Game.press, which would wait for the game thread to
		// take the key.
		game.keyPressed(Game.OK);
		Game.waitFor("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertEquals(true, Game.get(game, "isEndInstanceRunning"));
	}
}
