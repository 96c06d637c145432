/*
 * Unlocks relic flag 1 and opens the relics screen (state 14). Card 0 shows no description and
 * card 1 does, which the test detects by painting the hud into an image and looking for light
 * pixels. Right stops at the last of the six cards (index 5), and back returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RelicsTest {

	/** True when the card's description is drawn: light text pixels below the card frame. */
	private static boolean showsText() {
		Image image = Image.createImage(240, 320);
		// A new Graphics draws in black by default in MIDP, so only pixels the hud paints light
		// afterwards can pass the 0xE0E0E0 test.
		image.getGraphics().fillRect(0, 0, 240, 320);
		MainGame.hud.paint(image.getGraphics());
		int[] row = new int[240];
		// Only rows 100 to 299 are scanned, which keeps out anything light drawn above the card.
		for (int y = 100; y < 300; y++) {
			image.getRGB(row, 0, 240, 0, y, 240, 1);
			for (int pixel : row) {
				if ((pixel & 0xFFFFFF) > 0xE0E0E0) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void sixCardsAndTheUnlockedOnesShowTheirText() {
		MainGame game = Game.toMenu(false);
		game.unlockFlag(1);
		Game.press(Game.DOWN);
		Game.press(Game.OK);
		assertEquals(14, MenuScreen.state);
		assertFalse(showsText());
		Game.press(Game.RIGHT);
		assertTrue(showsText());
		// Six rights from card 1 would pass index 6, so the assert of 5 shows the selection is
		// clamped at the last card.
		for (int i = 0; i < 6; i++) {
			Game.press(Game.RIGHT);
		}
		assertEquals(5, Game.get(MainGame.hud, "selection"));
		Game.press(Game.BACK);
		assertEquals(0, MenuScreen.state);
	}
}
