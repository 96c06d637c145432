/*
 * Checks the music through the sound player's private statics, currentSound and currentPlayer:
 * menu slot 6 loops, a stopped player is closed and replaced, the options item switches music off
 * and on, and a level's script changes the slot to 5. Pausing stops the sound, with slot -1 and no
 * player, and resuming restarts it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.Test;

public class MusicTest {

	private static Object soundPlayer(String name) {
		try {
			java.lang.reflect.Field f = SoundPlayer.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static int currentSound() {
		return (Integer) soundPlayer("currentSound");
	}

	/** The slot is the current one and its player is started, with its MIDI sequencer running. */
	private static void assertPlaying(String what, int slot) {
		assertEquals(what, slot, currentSound());
		Player player = (Player) soundPlayer("currentPlayer");
		assertEquals(what, Player.STARTED, player.getState());
		assertTrue(what, ((Sequencer) Game.get(player, "sequencer")).isRunning());
	}

	@Test
	public void menuMusicLoopsWhileOnAndStopsWhenOffOrPaused() throws Exception {
		Game.toMenu(true);
		assertEquals(7, SoundPlayer.sounds.length);
		assertPlaying("menu music", 6);
		Player stopped = (Player) soundPlayer("currentPlayer");
		// Stopping the player by hand stands for a track that has ended. loopMusic must then close
		// it and start slot 6 again.
		stopped.stop();
		XMain.loopMusic();
		assertEquals("a stopped player is released", Player.CLOSED, stopped.getState());
		assertPlaying("menu music again", 6);
		// Three downs and OK open the options screen. The next OK toggles the music, as
		// OptionsTest also checks.
		for (int i = 0; i < 3; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.OK);
		Game.press(Game.OK);
		assertEquals("music off", -1, currentSound());
		assertNull(soundPlayer("currentPlayer"));
		Game.press(Game.OK);
		assertPlaying("music on", 6);
		// Back leaves the options. Three ups and OK then reach the item that continues into the
		// level.
		Game.press(Game.BACK);
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.OK);
		Game.waitForState("level", 3);
		assertPlaying("the saved music goes on", 6);
		// The two fire presses page through the entry script's dialog, after which the script
		// switches to slot 5.
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.waitFor("the script changes the music", () -> currentSound() == 5);
		Game.press(Game.BACK);
		assertEquals("paused", -1, currentSound());
		assertNull(soundPlayer("currentPlayer"));
		Game.press(Game.OK);
		assertPlaying("resumed", 5);
	}
}
