/*
 * Checks the loading and text helpers against the game's data once the menu is up, calling private
 * readers by reflection. It covers compact shorts, sequence frame counts, level tables, palettes
 * and texts, text wrapping, decoding of recoloured images and their sources, and font entries read
 * from a stream built in the test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoadingRulesTest {

	private static SpriteCache cache;

	@BeforeClass
	public static void data() {
		Game.toMenu(false);
		cache = SpriteCache.getInstance();
	}

	@Test
	public void compactShortsTakeOneByteOrTwoWithASign() throws Exception {
		Method read = SpriteCache.class.getDeclaredMethod("readCompactShort", DataInputStream.class);
		read.setAccessible(true);
		// A first byte below 0x80 is the value itself. With its top bit set, that byte and the
		// next give 15 bits with a sign: 0x812C is 300, 0xFF38 is -200 and 0xC000 is -16384.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(
				new byte[] { 5, (byte) 0x81, 0x2C, (byte) 0xFF, 0x38, (byte) 0xC0, 0 }));
		assertEquals((short) 5, read.invoke(null, in));
		assertEquals((short) 300, read.invoke(null, in));
		assertEquals((short) -200, read.invoke(null, in));
		assertEquals((short) -16384, read.invoke(null, in));
	}

	@Test
	public void sequencesCountTheirFramesAndObjectsResolveToThem() {
		assertEquals(20, cache.getCount(19, 0));
		assertEquals(0, cache.getCount(66, 1));
		assertEquals(0, cache.getCount(-1, 0));
		OneShot chest = new OneShot();
		chest.strength = 1;
		assertEquals(1, cache.getFrameCount(4, chest));
		chest.strength = 38;
		chest.fired = 1;
		assertEquals("a taken item is gone", 0, cache.getFrameCount(4, chest));
		Stats lever = new Stats();
		lever.agility = 1;
		assertTrue(cache.fitsBox(2, lever, 0));
		assertEquals(-10, cache.getSpan(2, lever, 0, 1));
		// Drawing a sequence without frames draws nothing and throws nothing.
		cache.drawFrame(Image.createImage(20, 20).getGraphics(), 66, 1, 0, 10, 10);
	}

	@Test
	public void levelTablesPalettesAndTextsLoad() {
		short[][] levels = cache.getShortBlock(1);
		assertEquals(12, levels[0][0]);
		assertEquals(7, levels[1][0]);
		int[][] palette = MainGame.loadTable(1);
		assertArrayEquals(new int[] { 0xC03030 }, palette[0]);
		assertArrayEquals(new int[] { 0x3050D0 }, palette[1]);
		assertEquals("OK", cache.getTexts(352)[9]);
		assertEquals(6, cache.getTexts(182).length);
	}

	@Test
	public void textWrapsAtBarsAndWithinTheWidth() {
		assertArrayEquals(new String[] { "one", "two" }, DrawUtil.wrapText("one|two", 200, 1));
		String text = "a long line of words that cannot stand on one line of the screen";
		String[] lines = DrawUtil.wrapText(text, 100, 1);
		assertTrue(lines.length > 2);
		for (String line : lines) {
			assertTrue(line, BitmapFont.stringWidth(1, line) <= 100);
			assertFalse(line.startsWith(" "));
		}
		int narrow = BitmapFont.stringWidth(1, "aaa");
		// At the width of three a's, a longer word still gets a whole line of its own, and the
		// trailing spaces add no line.
		assertArrayEquals("spaces at the end", new String[] { "aa", "bbbbbbbb" },
				DrawUtil.wrapText("aa bbbbbbbb  ", narrow, 1));
		// A trailing bar leaves an empty last line, which makes three parts.
		assertEquals(3, MainGame.splitLines("a|b|").length);
		assertTrue(BitmapFont.stringWidth(0, "ab") > BitmapFont.stringWidth(0, "a"));
		assertTrue(BitmapFont.getAdvance(0) > BitmapFont.getAdvance(1));
	}

	@Test
	public void aSourceDrawnDirectlyAfterItsRecolouredCopyIsDecodedToo() {
		Image[] images = (Image[]) Game.get(cache, "images");
		// Image 59 is still undecoded at this point, which the rest of the test relies on.
		assertNull(images[59]);
		// Links image 60 to source 59 with a from-colour list and a to-colour list. loadPending
		// then decodes 60 from 59's bytes but leaves images[59] empty.
		cache.linkPalette(60, 59, new int[] { 0x808080 }, new int[] { 0x3050D0 });
		cache.loadPending();
		assertNotNull("the copy", images[60]);
		assertNull("only its source's bytes were needed", images[59]);
		// Only once 59 itself is marked visible does the next loadPending decode it.
		cache.markVisible(59);
		cache.loadPending();
		assertNotNull("the source itself", images[59]);
	}

	/**
	 * The timeout makes a reader that loops on these entries fail instead of hanging.
	 */
	@Test(timeout = 20000)
	public void fontEntriesMarkedOrEmptyTakeOneSlotEach() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 4 by 4 PNG is the one image the stream holds.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream font = new DataOutputStream(bytes);
		font.writeShort(2);
		// entry 0: one image, header bit 4 (the 0x80 mark); entry 1: no image
		font.writeByte(4);
		font.writeShort(png.size());
		font.write(png.toByteArray());
		font.writeByte(0);
		font.writeShort(0);
		font.writeUTF("");
		font.writeUTF("");
		font.writeShort(0);
		font.writeShort(0);
		font.writeShort(0);
		// Two records, each ending with an advance byte, 9 and then 11. Reading them back as
		// advances 0 and 1 shows that each of the two entries took exactly one slot.
		for (int advance : new int[] { 9, 11 }) {
			font.writeUTF("");
			font.writeShort(2);
			font.writeByte(1);
			font.writeShort(5);
			font.write(new byte[] { 0, 0, 3, 4, 1 });
			font.writeByte(4);
			font.writeByte(advance);
		}
		Method read = BitmapFont.class.getDeclaredMethod("readFontData", DataInputStream.class);
		read.setAccessible(true);
		try {
			read.invoke(null, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
			assertEquals(9, BitmapFont.getAdvance(0));
			assertEquals(11, BitmapFont.getAdvance(1));
		} finally {
			// The game's own /font is read back so that later tests see its real advances.
			read.invoke(null, new DataInputStream(BitmapFont.class.getResourceAsStream("/font")));
		}
	}
}
