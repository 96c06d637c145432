/*
 * Runs the game with the demo lang file and checks the demo badge. After the first won battle it
 * checks the demo state 8 with its message, link and left soft key 9, and that BACK leaves to the
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DemoTest {

	private static Path lang;

	/** The demo build is the game with its own lang file, which this test puts on the class path. */
	@BeforeClass
	public static void bringTheDemoLang() throws Exception {
		Path demo = Paths.get(DemoTest.class.getResource("/demo/lang").toURI());
		// Two levels up from the demo folder is the class-path root; the copy placed there
		// replaces any lang file already present.
		lang = demo.getParent().getParent().resolve("lang");
		Files.copy(demo, lang, StandardCopyOption.REPLACE_EXISTING);
	}

	@AfterClass
	public static void removeIt() throws Exception {
		Files.deleteIfExists(lang);
	}

	@Test
	public void demoBadgeAndAfterTheFirstWonBattleTheDemoMessageAndItsLink() {
		Actor level = Game.newGame();
		assertTrue(BitmapFont.isDemo);
		assertNotNull(MainGame.demoImage);
		Stage battle = Game.fight(level);
		Game.cheat("56*");
		Game.takeWin(battle);
		assertEquals(8, BattleTest.state(battle));
		assertEquals("This is the demo. Get the full game!", BitmapFont.demoMessage);
		assertEquals("http://127.0.0.1:8080/portal", BitmapFont.demoUrl);
		assertEquals(9, battle.getLeftSoftKey());
		Game.press(Game.BACK);
		Game.waitForState("menu", 2);
	}
}
