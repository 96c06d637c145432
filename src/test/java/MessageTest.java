/*
 * Starts a new game, jumps to stage 6 and walks right until the game reaches state 5, where a
 * two-line message popup opens. Pressing fire then moves to level 1, area 0, with the hero at
 * column 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageTest {

	@Test
	public void theLastAreaShowsTheMessageThenTheNextLevelStarts() {
		Actor level = Game.newGame();
		MainGame game = XMain.getInstance();
		Game.selectStage(6);
		assertEquals(6, Game.get(level, "areaIndex"));
		Game.go("D");
		// The walk ends on the game's state, not on a tile, because the message opens when the
		// hero reaches the area's end.
		Game.walk(Game.RIGHT, () -> game.state == 5);
		Game.waitForState("message", 5);
		TextPopup message = (TextPopup) Game.get(game, "messageBox");
		assertEquals(2, ((String[]) Game.get(message, "lines")).length);
		Game.press(Game.FIRE);
		Game.waitForState("next level", 3);
		assertEquals(1, Game.get(game.levelView, "levelIndex"));
		assertEquals(0, Game.get(game.levelView, "areaIndex"));
		assertEquals(2, game.levelView.player.posX);
	}
}
