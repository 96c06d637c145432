/*
 * Saves progress, an unlocked flag, a score, the language and the level data through recordSave.
 * It then resets all these statics and checks that recordLoad reads each one back from the record
 * store, reporting that this is not a first run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class RecordsTest {

	@Test
	public void progressMusicLanguageScoresAndTheSaveSurviveARestart() {
		Actor level = Game.newGame();
		MainGame game = XMain.getInstance();
		// Through a door: the game is saved and progress becomes 1.
		Game.walk(Game.RIGHT, () -> (Integer) Game.get(level, "areaIndex") == 1);
		game.unlockFlag(3);
		game.addScore(5000);
		BitmapFont.localeIndex = 1;
		game.recordSave();
		byte[] saved = new byte[XMain.gameDataLength];
		System.arraycopy(XMain.gameData, 0, saved, 0, saved.length);
		// A restart reads everything back from the record store "caspian_java".
		XMain.gameData = new byte[2048];
		XMain.gameDataLength = 0;
		MainGame.progressFlags = 0;
		// 7 is a value recordLoad must overwrite, so the assert of 0 below proves it was read
		// back.
		MainGame.progressAdvanced = 7;
		BitmapFont.localeIndex = 0;
		XMain.scoreTable = new int[7];
		assertFalse("not a first run", game.recordLoad());
		// 1 | 1 << 5 is 33. The low bits hold progress 1 from the door save, and bit 5 is the one
		// the test expects from unlockFlag(3).
		assertEquals(1 | 1 << 5, MainGame.progressFlags);
		assertEquals(0, MainGame.progressAdvanced);
		assertEquals(1, BitmapFont.localeIndex);
		assertEquals(5000, XMain.scoreTable[0]);
		// The 5000 score lands in entry 0 of the table, and newScoreIndex records that slot.
		assertEquals(0, XMain.newScoreIndex);
		byte[] loaded = new byte[XMain.gameDataLength];
		System.arraycopy(XMain.gameData, 0, loaded, 0, loaded.length);
		assertArrayEquals(saved, loaded);
	}
}
