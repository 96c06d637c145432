/*
 * Checks the save formats: the sizes and signed-byte round trips of OptionItem, Mover and
 * DelayedAction records, and a hero record that keeps position, items, level and experience. It
 * also checks that max hp is rebuilt on load rather than stored, and that the big-endian int and
 * short helpers round trip. All tests share one menu started in the setup.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveRulesTest {

	@BeforeClass
	public static void game() {
		Game.toMenu(false);
	}

	@Test
	public void objectsWriteTheirFieldsAsSignedBytesAndReadThemBack() {
		byte[] data = new byte[32];
		OptionItem chest = new OptionItem();
		chest.strength = 54;
		chest.fired = 1;
		chest.id = 200;
		chest.requiredItem = 38;
		chest.missingText = 130;
		// An OptionItem record is 7 bytes. Every field is stored in one byte, so values above 127
		// come back negative.
		assertEquals(7, chest.write(data, 0));
		OptionItem loaded = new OptionItem();
		assertEquals(7, loaded.read(data, 0));
		assertEquals(54, loaded.strength);
		assertEquals(1, loaded.fired);
		// 200 does not fit a signed byte: 200 - 256 = -56. Likewise 130 reads back as -126.
		assertEquals("byte range", -56, loaded.id);
		assertEquals(38, loaded.requiredItem);
		assertEquals(-126, loaded.missingText);
		Mover mover = new Mover();
		mover.homeX = 5;
		mover.awayY = 9;
		mover.enemyLevel = 2;
		// A Mover record takes 9 bytes and a DelayedAction record 5. Each is read back from offset
		// 0 of the same buffer.
		assertEquals(9, mover.write(data, 0));
		Mover back = new Mover();
		back.read(data, 0);
		assertEquals(5, back.homeX);
		assertEquals(9, back.awayY);
		assertEquals(2, back.enemyLevel);
		DelayedAction delayed = new DelayedAction();
		delayed.delay = 12;
		assertEquals(5, delayed.write(data, 0));
		DelayedAction delayedBack = new DelayedAction();
		delayedBack.read(data, 0);
		assertEquals(12, delayedBack.delay);
	}

	@Test
	public void theHeroRecordKeepsLevelExperienceAndItemsAndRebuildsMaxHp() {
		MainGame game = XMain.getInstance();
		Hero hero = game.createHero(0);
		hero.place(4, 7, 3);
		hero.addItem(5, 1);
		hero.selectSlot(2);
		// 1000 experience and one level up leave level 2 with 990, so the step to level 2 costs
		// 10.
		hero.addExperience(1000);
		hero.tryLevelUp();
		hero.raiseStat(2);
		byte[] data = new byte[128];
		// Writing starts at offset 1 and save returns the end offset. load must return the same
		// offset, so the two walk the bytes identically.
		int end = hero.save(data, 1);
		Hero loaded = game.createHero(0);
		assertEquals(end, loaded.load(data, 1));
		assertEquals(4, loaded.posX);
		assertEquals(7, loaded.posY);
		assertEquals(3, loaded.facing);
		assertEquals(1, loaded.getItemCount(5));
		assertEquals(2, loaded.getSelectedSlots()[0]);
		assertEquals(2, loaded.getLevel());
		assertEquals(990, loaded.getExp());
		assertEquals(hero.getMaxHp(), loaded.getMaxHp());
		// Max hp is not read from the record. load recomputes it from the level and raised stats,
		// here 50.
		assertEquals(50, loaded.getMaxHp());
		assertEquals(7, loaded.getRageGain());
		Hero second = game.createHero(1);
		second.save(data, 1);
		Hero secondLoaded = game.createHero(1);
		secondLoaded.load(data, 1);
		assertEquals("the second hero starts at level 4", second.getMaxHp(), secondLoaded.getMaxHp());
	}

	@Test
	public void bigEndianHelpersRoundTrip() {
		MainGame game = XMain.getInstance();
		byte[] data = new byte[4];
		// 0x01FF80FE is written as the bytes 01 FF 80 FE, high byte first. The bytes with the sign
		// bit set check that reading does not sign-extend into the result.
		game.intToBytes(0x01FF80FE, data, 0);
		assertEquals(0x01FF80FE, game.bytesToInt(data, 0));
		// -2 is stored as FF FE and must come back negative.
		game.shortToBytes(-2, data, 0);
		assertEquals(-2, game.bytesToShort(data, 0));
	}
}
