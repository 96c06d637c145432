/*
 * Builds one level view by hand: an 8 by 6 area of floor with a single wall tile. The tests check
 * which cells are free, the hero's direction codes and a mover's shuttle between two cells. The
 * last test then enters the area through the private enterArea to check that a narrow map is drawn
 * centred, with black margins. All tests share the grid built once in the setup, and each puts
 * back any object it adds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MovementRulesTest {

	private static Actor grid;

	@BeforeClass
	public static void anAreaOfFloorWithAWall() {
		MainGame game = Game.toMenu(false);
		grid = new Actor(game, 0, 19, 240, 264, SpriteCache.getInstance().getShortBlock(1));
		grid.setPlayer(game.createHero(0));
		// The grids are indexed [x][y], so this gives 8 columns and 6 rows, and every cell holds a
		// Pair.
		Object[][] tiles = new Object[8][6];
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 6; y++) {
				tiles[x][y] = new Pair();
			}
		}
		((Pair) tiles[1][1]).first = 10;
		// Each array is wrapped in a one-element outer array because the level keeps one grid per
		// area, and this view has only area 0.
		Game.set(grid, "tileTypes", new Object[][][] { tiles });
		Game.set(grid, "objects", new Object[][][] { new Object[8][6] });
	}

	@Test
	public void wallsActiveObjectsAndTheEdgeBlock() {
		Object[][] objects = ((Object[][][]) Game.get(grid, "objects"))[0];
		assertTrue(grid.isFree(0, 0));
		assertFalse("wall", grid.isFree(1, 1));
		// Column 8 is one past the last of the 8 columns, and row -1 is above the first, so both
		// count as blocked.
		assertFalse("outside", grid.isFree(8, 0));
		assertFalse("outside", grid.isFree(0, -1));
		Stats box = new Stats();
		objects[2][2] = box;
		assertFalse("active object", grid.isFree(2, 2));
		// A nonzero inactive flag makes the object's cell passable again, although the object
		// stays in the grid.
		box.inactive = 1;
		assertTrue("inactive object", grid.isFree(2, 2));
		objects[2][2] = null;
	}

	@Test
	public void walkingTowardATileGivesItsDirection() {
		Hero hero = grid.player;
		hero.place(3, 3, 0);
		// The asserts fix the codes: -1 for the hero's own tile, 0 up, 1 down, 2 left, 3 right.
		// From (3,3), the target (5,1) is 2 right and 2 up, and that tie gives 0.
		assertEquals(-1, hero.directionTo(3, 3));
		assertEquals(0, hero.directionTo(5, 1));
		assertEquals(1, hero.directionTo(3, 5));
		assertEquals(2, hero.directionTo(1, 3));
		assertEquals(3, hero.directionTo(6, 3));
	}

	@Test
	public void aMoverShuttlesBetweenHomeAndAwayAndRestsAtEachEnd() {
		Object[][] objects = ((Object[][][]) Game.get(grid, "objects"))[0];
		Mover mover = new Mover();
		mover.homeX = 2;
		mover.homeY = 4;
		mover.awayX = 4;
		mover.awayY = 4;
		objects[2][4] = mover;
		int furthest = 0;
		int ticks = 0;
		// The loop ends once the mover has reached column 4 and come back to column 2. The
		// 200-tick cap stops a mover that never returns.
		while (!(furthest == 4 && mover.posX == 2) && ticks < 200) {
			// reset clears the mover's acted-this-frame mark. Without it the first tryAct would
			// also be refused, as the next assert shows for a second call in the same frame.
			mover.reset();
			mover.tryAct(grid);
			assertFalse("acts once a frame", mover.tryAct(grid));
			furthest = Math.max(furthest, mover.posX);
			assertEquals(4, mover.posY);
			// The mover must keep its grid cell in step with posX at every tick, because the grid
			// is where isFree and the level find it.
			assertTrue(objects[mover.posX][4] == mover);
			ticks++;
		}
		assertEquals(4, furthest);
		assertTrue("a rest of 15 ticks at the far end", ticks > 15 + 2 * 6);
		objects[mover.posX][4] = null;
	}

	@Test
	public void aMapSmallerThanTheViewIsCentredWithBlackMargins() throws Exception {
		// One area flag byte and an empty script table give enterArea the per-area data it reads,
		// with no scripts to run on entry.
		Game.set(grid, "areaFlags", new byte[] { 0 });
		Game.set(grid, "scriptTables", new short[][][] { new short[0][] });
		SpriteCache cache = SpriteCache.getInstance();
		Field stage = Actor.class.getDeclaredField("stageId");
		stage.setAccessible(true);
		// stageId is a private static field, so it is set by reflection to the first value of
		// short block 1.
		stage.set(null, (int) cache.getShortBlock(1)[0][0]);
		Method enter = Actor.class.getDeclaredMethod("enterArea", boolean.class);
		enter.setAccessible(true);
		// Groups 41 to 51 are marked visible and loaded before painting, so that paint has images
		// to draw for the map.
		for (int group = 41; group <= 51; group++) {
			cache.markVisible(group);
		}
		cache.loadPending();
		grid.player.place(3, 3, 0);
		enter.invoke(grid, false);
		// 8 columns of 24 px in a 240 px view: 24 px on each side.
		assertEquals(24, ((int[]) Game.get(grid, "cameraRect"))[6]);
		Image screen = Image.createImage(240, 320);
		grid.paint(screen.getGraphics());
		int[] pixel = new int[1];
		// x = 10 lies inside the 24-pixel left margin. The next read, at x = 120, is in the middle
		// of the map.
		screen.getRGB(pixel, 0, 1, 10, 150, 1, 1);
		assertEquals("the left margin", 0, pixel[0] & 0xFFFFFF);
		screen.getRGB(pixel, 0, 1, 120, 150, 1, 1);
		assertTrue("the map", (pixel[0] & 0xFFFFFF) != 0);
	}
}
