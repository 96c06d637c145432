/*
 * Walks the hero in level 0 to check that walls block and turn it, that the camera offset follows,
 * and that a door moves it to area 1 at (1, 6). A dark area then keeps a visibility map, with
 * light only around the hero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExploreTest {

	@Test
	public void heroWalksWallsBlockCameraFollowsDoorsChangeAreaDarkAreasFog() {
		Actor level = Game.newGame();
		Hero hero = level.player;
		assertEquals(2, hero.posX);
		assertEquals(6, hero.posY);
		Game.go("LL");
		assertEquals("the wall at x 0 blocks", 1, hero.posX);
		assertEquals(2, hero.facing);
		// Index 6 of cameraRect gets smaller as the hero walks right.
		int cameraX = ((int[]) Game.get(level, "cameraRect"))[6];
		Game.walk(Game.RIGHT, () -> hero.posX >= 10);
		assertTrue("the camera follows", ((int[]) Game.get(level, "cameraRect"))[6] < cameraX);
		assertNull(Game.get(level, "visibility"));
		Game.walk(Game.RIGHT, () -> (Integer) Game.get(level, "areaIndex") == 1);
		assertEquals(1, hero.posX);
		assertEquals(6, hero.posY);
		// The level select (cheat) goes to the library, a dark area lit around the hero only.
		Game.selectStage(4);
		assertEquals(4, Game.get(level, "areaIndex"));
		byte[][] seen = (byte[][]) Game.get(level, "visibility");
		byte[][] light = (byte[][]) Game.get(level, "lightMap");
		assertNotNull(seen);
		assertEquals(2, light[hero.posX][hero.posY]);
		assertEquals(0, light[1][1]);
	}
}
