import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void hostStartsTheGameThroughTheStandIn() {
		MainGame game = Game.start();
		// The ad stand-in handed on to startMainApp, the game thread left the white screen for the
		// logos, and the canvas was painted at the device size.
		Game.waitFor("first logo screen", () -> game.statePaint == 0 && XMain.width == 240);
		assertEquals(0, game.state);
	}
}
