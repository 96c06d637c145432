/*
 * Connects the MIDlet lifecycle to the game. Until VservManager.startMainApp is set, startApp only
 * builds a one-time configuration table and passes it to a new VservManager's showAtStart. After
 * that, start, pause and destroy calls go to the single XMain game instance.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet {
	static Hashtable configHashTable;
	static MIDlet vservMidlet;
	static boolean isStartInstanceRunning = false;
    protected void startMainApp() {
        XMain.getInstance().start(this);
    }

    protected void pauseMainApp() {
        XMain.getInstance().pause();
    }

    protected void destroyApp(boolean unconditional) {
        XMain.getInstance().destroy();
    }
    protected void pauseApp() {
        // Pause requests are ignored until the main app has started, so XMain.pause is not reached
        // before XMain.start.
        if(!VservManager.startMainApp) return; 
        pauseMainApp();
    }

    public void constructorMainApp() {
    }
    
    protected void startApp() {
    	if(VservManager.startMainApp){
			startMainApp();
			return;
		}
		// Stops a repeated startApp from building the configuration and VservManager twice before
		// the main app runs.
		if(isStartInstanceRunning){
			return;
		}
		isStartInstanceRunning=true;
		configHashTable=new Hashtable();
		configHashTable.put("staticAdOnlyOnFailure", "false");
		configHashTable.put("staticAdTemplate", "staticAd_start.txt");
		configHashTable.put("zoneId", "YOUR_ZONE_ID");
		configHashTable.put("viewMandatory", "true");
		configHashTable.put("staticAdPosition", "0");
		configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
		configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
		configHashTable.put("showAds", "true");	
		(new VservManager(this, configHashTable)).showAtStart();
    }
}
