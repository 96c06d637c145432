import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK that GMIDlet and XMain call. It shows no ad: showAtStart hands on to the
 * MIDlet's startMainApp so the game starts, and showAtEnd ends the MIDlet.
 */
public class VservManager {

	/** Set once the start screen has handed control to the main app. */
	public static boolean startMainApp;

	private final MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		startMainApp = true;
		((GMIDlet) midlet).startMainApp();
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
