/*
 * A host pause during play opens the overlay and blocks sound, and a DOWN pressed while paused
 * leaves the overlay's selection at 0. startApp clears the pending input; OK then closes the
 * overlay and the hero walks again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HostPauseTest {

	@Test
	public void hostPauseOpensTheOverlayInPlayStopsMusicAndStartAppResumes() {
		Actor level = Game.newGame();
		MainGame game = XMain.getInstance();
		XMain.midlet.pauseApp();
		game.hideNotify();
		assertTrue(MainGame.hud.overlayOpen);
		assertTrue(game.blockSound);
		Game.press(Game.DOWN);
		assertEquals("keys wait while paused", 0, Game.get(MainGame.hud, "selection"));
		XMain.midlet.startApp();
		assertEquals(XMain.INPUT_NONE, game.inputPressed);
		Game.press(Game.OK);
		assertEquals(false, MainGame.hud.overlayOpen);
		Game.step(Game.RIGHT);
		assertEquals(3, level.player.posX);
	}
}
