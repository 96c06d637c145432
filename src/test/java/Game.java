import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts GMIDlet in MicroEmulator's headless launcher once per test JVM (surefire forks one JVM a
 * test class) and presses keys on the game canvas the way the emulator hands them on.
 */
final class Game {

	static final int OK = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	private static boolean started;

	static MainGame start() {
		if (!started) {
			started = true;
			Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system",
					"--propertiesjad", "game.jad", "GMIDlet" });
		}
		return XMain.getInstance();
	}

	/** Starts the game and plays through the logos, the language list and the music question. */
	static MainGame toMenu(boolean music) {
		MainGame game = start();
		if (game.state == 2) {
			return game;
		}
		waitFor("first logo", () -> game.statePaint == 0 && XMain.width > 0);
		while (game.state == 0 && (Integer) get(game, "stage") < 3) {
			game.keyPressed(FIRE);
			game.keyReleased(FIRE);
			pause(150);
		}
		if ((Integer) get(game, "stage") == 3) {
			press(OK);
		}
		waitFor("music question", () -> (Integer) get(game, "stage") == 4);
		press(music ? OK : BACK);
		waitFor("main menu", () -> game.state == 2 && MenuScreen.state == 0);
		return game;
	}

	/** New game from a first run: level 0 at once, with its entry dialog and map box taken. */
	static Actor newGame() {
		MainGame game = toMenu(false);
		press(OK);
		waitForState("level", 3);
		Actor level = game.levelView;
		while ((Integer) get(level, "state") == 7) {
			press(FIRE);
		}
		waitFor("found-item box", () -> (Integer) get(level, "state") == 2);
		press(FIRE);
		while (level.dialog != null || (Integer) get(level, "state") != -1) {
			press(FIRE);
		}
		return level;
	}

	/** From the start of level 0: through the door, up to the fighter, whose script starts a battle. */
	static Stage fight(Actor level) {
		MainGame game = XMain.getInstance();
		Hero hero = level.player;
		walk(RIGHT, () -> (Integer) get(level, "areaIndex") == 1);
		walk(RIGHT, () -> hero.posX == 10);
		go("DD");
		press(FIRE);
		press(FIRE);
		waitForState("battle", 4);
		return (Stage) get(game, "battle");
	}

	/** Waits for the end of the win animation, then goes on. */
	static void takeWin(Stage battle) {
		waitFor("result shown", () -> (Integer) get(battle, "timer") == (Integer) get(battle, "stepCount") - 1);
		press(FIRE);
	}

	/** Presses and releases a key, then waits until the game thread has taken both. */
	static void press(int keyCode) {
		MainGame game = XMain.getInstance();
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
		waitFor("key " + keyCode + " taken",
				() -> game.inputPressed == XMain.INPUT_NONE && game.inputReleased == XMain.INPUT_NONE);
		pause(250);
	}

	/** Walks the hero one tile (a direction key) and waits until it stands still. */
	static void step(int keyCode) {
		press(keyCode);
		Hero hero = XMain.getInstance().levelView.player;
		waitFor("step done", () -> (Integer) get(hero, "moveState") == 0);
		pause(150);
	}

	/** Walks a path of steps: L, R, U, D. A blocked step only turns the hero. */
	static void go(String path) {
		for (char c : path.toCharArray()) {
			step(c == 'L' ? LEFT : c == 'R' ? RIGHT : c == 'U' ? UP : DOWN);
		}
	}

	/** Types '#' and a three-key cheat code. */
	static void cheat(String code) {
		MainGame game = XMain.getInstance();
		for (char c : ("#" + code).toCharArray()) {
			game.keyPressed(c);
			game.keyReleased(c);
			pause(150);
		}
		pause(300);
	}

	/** Opens the level select (cheat) and picks the entry that many places down (up, if negative). */
	static void selectStage(int entry) {
		Actor level = XMain.getInstance().levelView;
		cheat("79*");
		waitFor("level select", () -> level.menuState == 8);
		for (int i = 0; i < Math.abs(entry); i++) {
			press(entry > 0 ? DOWN : UP);
		}
		press(FIRE);
	}

	/** Walks the hero tile by tile with a direction key until the condition holds. */
	static void walk(int keyCode, BooleanSupplier until) {
		for (int steps = 0; !until.getAsBoolean(); steps++) {
			if (steps == 20) {
				throw new AssertionError("still walking after 20 steps");
			}
			step(keyCode);
		}
	}

	static int state(Actor level) {
		return (Integer) get(level, "state");
	}

	static Object get(Object target, String name) {
		try {
			return field(target.getClass(), name).get(target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target.getClass(), name).set(target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Class type, String name) {
		for (Class c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause(20);
		}
	}

	/** Waits until the game has entered the state: statePaint follows state once stateEnter is done. */
	static void waitForState(String what, int state) {
		MainGame game = XMain.getInstance();
		waitFor(what, () -> game.state == state && game.statePaint == state);
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
