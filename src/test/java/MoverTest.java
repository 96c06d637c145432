import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoverTest {

	/** The one mover in the area's grid, or null while it changes cell. */
	private static Mover find(Object[][] objects) {
		for (Object[] column : objects) {
			for (Object object : column) {
				if (object instanceof Mover) {
					return (Mover) object;
				}
			}
		}
		return null;
	}

	@Test
	public void aPatrollingMoverStartsABattleOnContactAndItsScriptFollowsTheWin() {
		Actor level = Game.newGame();
		MainGame game = XMain.getInstance();
		Game.selectStage(3);
		Object[][] objects = ((Object[][][]) Game.get(level, "objects"))[3];
		// The guard may already have left its home cell: take it from wherever it stands.
		Mover[] found = new Mover[1];
		Game.waitFor("the guard", () -> (found[0] = find(objects)) != null);
		Mover guard = found[0];
		Game.waitFor("patrol", () -> guard.posX > 6);
		assertEquals(8, guard.posY);
		Game.go("D");
		Game.press(Game.DOWN);
		Game.waitForState("contact", 4);
		assertEquals(1, guard.inactive);
		Stage battle = (Stage) Game.get(game, "battle");
		// Win the fight with the cheat, then come back to the level.
		Game.cheat("56*");
		Game.takeWin(battle);
		Game.waitForState("back in the level", 3);
		Game.waitFor("guard's dialog", () -> Game.state(level) == 7);
		Game.press(Game.FIRE);
		assertEquals(2, Game.state(level));
		Game.press(Game.FIRE);
		Game.waitFor("script done", () -> level.isIdle());
		assertEquals(1, level.player.getItemCount(40));
		assertTrue(level.player.getSelectedSlots() != null);
	}
}
