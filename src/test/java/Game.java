import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts GMIDlet in MicroEmulator's headless launcher once per test JVM (surefire forks one JVM a
 * test class) and presses keys on the game canvas the way the emulator hands them on.
 */
final class Game {

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	private static boolean started;

	static MainGame start() {
		if (!started) {
			started = true;
			Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system",
					"--propertiesjad", "game.jad", "GMIDlet" });
		}
		return XMain.getInstance();
	}

	/** Presses and releases a key, then waits until the game thread has taken it. */
	static void press(int keyCode) {
		MainGame game = XMain.getInstance();
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
		waitFor("key " + keyCode + " taken", () -> game.inputPressed == XMain.INPUT_NONE);
		pause(200);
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

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
