import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MusicTest {

	private static int currentSound() {
		try {
			java.lang.reflect.Field f = SoundPlayer.class.getDeclaredField("currentSound");
			f.setAccessible(true);
			return f.getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void menuMusicLoopsWhileOnAndStopsWhenOffOrPaused() {
		MainGame game = Game.toMenu(true);
		assertEquals(7, SoundPlayer.sounds.length);
		assertEquals("menu music", 6, currentSound());
		for (int i = 0; i < 3; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.OK);
		Game.press(Game.OK);
		assertEquals("music off", -1, currentSound());
		Game.press(Game.OK);
		assertEquals(6, currentSound());
		Game.press(Game.BACK);
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.OK);
		Game.waitFor("level", () -> game.state == 3);
		assertEquals("the saved music goes on", 6, currentSound());
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.waitFor("the script changes the music", () -> currentSound() == 5);
		Game.press(Game.BACK);
		assertEquals("paused", -1, currentSound());
	}
}
