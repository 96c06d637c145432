/*
 * Runs a fixed-step game loop on its own thread over a full-screen canvas, and gives the MainGame
 * subclass returned by getInstance its input, state, music, record store and cheat handling.
 * start() must be called with the MIDlet first: it stores the MIDlet, initializes, shows the
 * canvas and starts the loop thread, and any later call only resumes. Key callbacks write
 * inputPressed, inputReleased and inputRepeated. Each frame, run() reads them before calling
 * gameInput, gameLogic and a blocking repaint, and waits briefly while paint has isPainting set.
 * Each frame aims at interval milliseconds, and lateness is carried in timeExcess. Once destroy()
 * clears isRunning the loop ends, and the thread passes an end configuration to
 * VservManager.showAtEnd once.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Base canvas running the game loop, input handling, music and record store.
 */
public abstract class XMain extends Canvas implements Runnable {

    /**
     * The single game instance.
     */
    private static MainGame instance = null;

    /**
     * Gets the Main Game instance.
     *
     */
    public static final MainGame getInstance() {
        // Creates the MainGame on the first call; every later call returns that same object, so
        // GMIDlet and the cheat code share one game.
        if (instance == null)
            instance = new MainGame();

        return instance;
    }

    /**
     * Is the game loop running?
     */
    private boolean	isRunning;

    /**
     * Used to reference the parent MIDlet
     */
    public static GMIDlet midlet;

    /**
     * is the game paused?
     */
    private boolean	isPausing;

    /**
     * Set by paint() while it draws; run() sleeps up to three half-intervals while it is true,
     * then runs the frame anyway.
     */
    private boolean	isPainting;

    /**
     * Frame interval in milliseconds, set in initialize().
     */
    protected long interval;

    /**
     * Used to handle time logic.
     */
    private long timeLogic;

	/**
	 * Used to handle time logic.
	 */
	private int	timeExcess;


	/**
	 * When true, getInput maps 2, 4, 5, 6 and 8 to directions and fire; when false those keys stay
	 * numeric and joystick codes give INPUT_UNKNOWN.
	 */
	protected boolean	beGetKeyAction = true;

	//-----------------------------------------------------------------------------------------------------------------
	// Sounds
	//-----------------------------------------------------------------------------------------------------------------

	public boolean blockSound;

	public static final int RESUME_SOUND_DELAY = 1000;
	/**
	 * Wall-clock time after which run() may restart looping music; Long.MAX_VALUE means no restart
	 * is scheduled.
	 */
	public long resumeSoundTime = Long.MAX_VALUE;
	/**
	 * When set, the next loop iteration stops the sound and clears this flag.
	 */
	boolean isPauseStopMusic = false;
	boolean isResumeLoopMusic = false;

	//-----------------------------------------------------------------------------------------------------------------
	// Application Info
	//-----------------------------------------------------------------------------------------------------------------

    /**
     * Application version.
     */
    public String strAppVersion;

    //-----------------------------------------------------------------------------------------------------------------
	// Graphics
	//-----------------------------------------------------------------------------------------------------------------

    public static final int LEFT_TOP				= 20;
    public static final int RIGHT_TOP				= 24;
     /**
     * The width and height of the screen (game canvas)
     */
    public static int width, height;
    /**
     * Should the screen be repainted on the next frame?
     */
    public boolean repaint;

    public int fontHeight;

    //-----------------------------------------------------------------------------------------------------------------
	// Inputs
	//-----------------------------------------------------------------------------------------------------------------

	public static final int INPUT_NONE				= -1;
	public static final int INPUT_UNKNOWN			= 0;
	public static final int INPUT_OK				= 1;
	public static final int INPUT_CANCEL			= 2;
	public static final int INPUT_UP				= 3;
	public static final int INPUT_DOWN				= 4;
	public static final int INPUT_LEFT				= 5;
	public static final int INPUT_RIGHT				= 6;
	public static final int INPUT_FIRE				= 7;
	public static final int INPUT_STAR				= 8;
	public static final int INPUT_POUND				= 9;
	public static final int INPUT_NUM0				= 10;
	public static final int INPUT_NUM1				= 11;
	public static final int INPUT_NUM2				= 12;
	public static final int INPUT_NUM3				= 13;
	public static final int INPUT_NUM4				= 14;
	public static final int INPUT_NUM5				= 15;
	public static final int INPUT_NUM6				= 16;
	public static final int INPUT_NUM7				= 17;
	public static final int INPUT_NUM8				= 18;
	public static final int INPUT_NUM9				= 19;
	public static final int INPUT_CLR				= 20;
	public static final int INPUT_SEND				= -99;

	/**
	 * Last pressed input, one of the INPUT_ constants above.
	 */
	public int inputPressed;
	/**
	 * Last released input, one of the INPUT_ constants above.
	 */
	public int inputReleased;
	/**
	 * Input that is being held down, one of the INPUT_ constants above.
	 */
	public int inputRepeated;

	/**
	 * True once a key has stayed held through a frame with no new press or release; run() then
	 * calls gameInput every frame for inputRepeated.
	 */
	private boolean	inputIsRepeated;

	//-----------------------------------------------------------------------------------------------------------------
	// Soft keys
	//-----------------------------------------------------------------------------------------------------------------

	public static final int SOFTKEY_NONE			= -1;
	public static final int SOFTKEY_OK				=  0;
	public static final int SOFTKEY_BACK			=  1;
	public static final int SOFTKEY_MENU			=  2;

	/**
	 * These soft key codes are checked in getInput before any other mapping, so they work
	 * whichever mapping beGetKeyAction selects.
	 */
	public static final int SOFTKEY_VALUE_LEFT		= -6;
	public static final int SOFTKEY_VALUE_RIGHT		= -7;

	/**
	 * Written by setSoftkey and read back by getSoftkeyLeft and getSoftkeyRight; initialize resets
	 * both to SOFTKEY_NONE.
	 */
	private int softkeyOK;
	private int softkeyCancel;

	//-----------------------------------------------------------------------------------------------------------------
	// Joypad
	//-----------------------------------------------------------------------------------------------------------------

	public static final int JOY_VALUE_UP			= -1;
	public static final int JOY_VALUE_DOWN			= -2;
	public static final int JOY_VALUE_LEFT			= -3;
	public static final int JOY_VALUE_RIGHT			= -4;
	public static final int JOY_VALUE_FIRE			= -5;

	/**
	 * Last key code received
	 */
	public int keyCode;

	//-----------------------------------------------------------------------------------------------------------------
	// Letter key codes remapped to numeric key codes (pairs of from, to).
	//-----------------------------------------------------------------------------------------------------------------

	private static final int[]	remapKeys		= { 109,  48,  114,  49,  116,  50,  121,  51,  122,  51,  102,  52,  103,  53,
															104,  54,  118,  55,   98,  56,  110,  57,  109,  48,  106,  35,  117,  42 };

	//-----------------------------------------------------------------------------------------------------------------
	// Game state
	//-----------------------------------------------------------------------------------------------------------------

	private static final int STATE_NONE				= -2;
	/**
	 * STATE_NONE is used only by setState to blank painting during a change; STATE_TEMP is the
	 * boot state set by initialize and left on the first gameLogic frame.
	 */
	private static final int STATE_TEMP				= -1;

	public static final int STATE_START				=  0;

	/**
	 * state drives gameLogic, and statePaint drives gamePaint; statePaint matches state only after
	 * setState has run stateEnter.
	 */
	public int state, statePaint;

	//-----------------------------------------------------------------------------------------------------------------
	// Sounds
	//-----------------------------------------------------------------------------------------------------------------

	public static boolean isMusicOn = false;
	public static boolean isMusicLoop = false;
	public static int musicId = -1;

	//-----------------------------------------------------------------------------------------------------------------
	// Record Store
	//-----------------------------------------------------------------------------------------------------------------

	private static final String RMS_NAME			= "caspian_java";
	/**
	 * Fixed 2048-byte buffer; only its first gameDataLength bytes are written to and read from the
	 * record store.
	 */
	private static final int GAME_DATA_SIZE			= 2048;
	public	static byte[] gameData					= new byte[GAME_DATA_SIZE];
	public	static short gameDataLength;
	public	static int newScoreIndex;
	/**
	 * Seven score entries, each stored in the record as an int followed by a UTF name.
	 */
	public	static int[] scoreTable 				= new int[7];
	public  static String[] scoreTableNames			= new String[7];

	//-----------------------------------------------------------------------------------------------------------------
	// Cheats
	//-----------------------------------------------------------------------------------------------------------------

	private StringBuffer cheatBuffer				= new StringBuffer(3);
	/**
	 * Becomes true after the pound key and stays true until three more key codes have been
	 * collected.
	 */
	private boolean cheatBufferWriting;

	private static final int	CHEAT_BEGIN				= Canvas.KEY_POUND;
	/**
	 * Codes are compared with key codes cast to chars; MIDP number and star key codes equal the
	 * character codes of '0' to '9' and '*', so "33*" means keys 3, 3, star.
	 */
	private static final String	CHEAT_INVULNERABILITY	= "33*";
	private static final String	CHEAT_WIN_COMBAT		= "56*";
	private static final String	CHEAT_CHECK_DIALOGS		= "44*";
	private static final String	CHEAT_CHECK_ITEMS		= "45*";
	private static final String	CHEAT_ADD_RELIC			= "46*";
	private static final String	CHEAT_UNLOCK_ALL		= "55*";
	private static final String	CHEAT_STAGE				= "79*";
	private static final String	CHEAT_GAME_OVER			= "11*";
	private static final String	CHEAT_SHOW_MEM			= "12*";
	private static final String CHEAT_CLEAR_RMS			= "57*";

	public static boolean invulnerability, checkDialogs, checkItems;
	
	static Hashtable configHashTable;
	static MIDlet vservMidlet;
	/**
	 * Makes the end configuration get built and shown only once, even if run() ends more than
	 * once.
	 */
	static boolean isEndInstanceRunning = false;

    public XMain() {
        isRunning = false;
    }

    public final MIDlet getMIDlet() {
    	return midlet;
    }

    public void start(GMIDlet midlet) {

        try {
            if (!isRunning) {
            	// The MIDlet is stored before initialize(), which reads the MIDlet-Version
            	// property through it.
            	XMain.midlet = midlet;
            	
            	initialize();


                Display.getDisplay(midlet).setCurrent(this);
                isRunning = true;
                isPausing = false;
                isPainting = false;

                // The thread starts after isRunning is true; otherwise run() would leave its loop
                // at once.
                new Thread(this).start();
            } else {
                // A second start() keeps the running thread and only resumes.
                resume();
            }  

        } catch (RuntimeException e) {
            showError(e);
        }
    }

    public abstract boolean isPlayingGame();

    public void pause() {
		// Cancels any pending delayed music resume; run() skips input and logic until resume().
		resumeSoundTime = Long.MAX_VALUE;
		isPausing = true;

        if (isMusicOn) {
			SoundPlayer.stopSound();
		}
    }

    public void resume() {
		// Looping menu music restarts RESUME_SOUND_DELAY ms later inside run(), not here; during
		// gameplay nothing is scheduled.
		if (!isPlayingGame() && isMusicOn && isMusicLoop) {
			// resume looping music after a short delay.
			resumeSoundTime = System.currentTimeMillis() + RESUME_SOUND_DELAY;
			isResumeLoopMusic = true;
		}

		// Clears input queued while hidden, so a key from before the pause is not handled
		// afterwards.
		repaint = true;
		inputPressed  = INPUT_NONE;
		inputReleased = INPUT_NONE;
		inputRepeated = INPUT_NONE;
		inputIsRepeated = false;

		isPausing = false;
    }

    /**
     * it actually just sets the boolean isRunning = false which stops the main -loop.
     * The custom thread IS NOT destroyed by this method
     */
    public void destroy() {
        isRunning = false;
    }
	protected final void hideNotify() {
		// blockSound stops run() from restarting looping music until a key is pressed outside
		// gameplay after the canvas is shown again.
		blockSound = true;

		pause();
	}

	protected final void showNotify() {
		resume();
	}

    
   /**
    * Main loop of the game thread.
    */
    public final void run() {
    	// Counts half-interval waits while paint is in progress; after three, the frame runs even
    	// if painting is still flagged.
    	int sleepCount = 0;
        while (isRunning) {
            try {
            	if (( isPainting ) && sleepCount < 3) {
					sleepCount++;
					Thread.sleep(interval / 2);
					continue;
				}	
	            	// Delayed music restart scheduled by resume(); it keeps waiting while
	            	// blockSound is set.
	            	if( isResumeLoopMusic && !blockSound && System.currentTimeMillis() > resumeSoundTime ) {
	            		resumeSoundTime = Long.MAX_VALUE;
	            		loopMusic( musicId );
	            		isResumeLoopMusic = false;
	            	}
	            	
	            	if( isPauseStopMusic ){
	            		SoundPlayer.stopSound();
	            		isPauseStopMusic = false;
	            	}
	            	
					// timeLogic holds the planned wake time from the last sleep; the oversleep
					// past it, taken modulo interval, is added to timeExcess. It is 0 on the first
					// pass, so nothing is added then.
					if (timeLogic > 0) {
						timeLogic = System.currentTimeMillis() - timeLogic;
						timeLogic %= interval;
					}
					
					timeExcess += timeLogic;
	                timeLogic = System.currentTimeMillis();

					sleepCount = 0;
	                // Once the held key is released, repetition ends, so a later hold must again
	                // last a full frame before repeating.
	                if( inputRepeated == INPUT_NONE ) {
	                	inputIsRepeated = false;
	                }

					// A new press or release, or a key held across frames, triggers one gameInput
					// call; pressed and released are then cleared, while inputRepeated stays until
					// keyReleased.
					if ((inputIsRepeated && inputRepeated != INPUT_NONE)
						|| inputPressed != INPUT_NONE
						|| inputReleased != INPUT_NONE)
					{
						if (!isPausing) {
							// Outside gameplay, the first input after hideNotify restarts looping
							// music and lifts blockSound.
							if (this.blockSound && !isPlayingGame()) {
								loopMusic( musicId );
								blockSound = false;
							}  
							gameInput();

						}
						// Cleared even while paused, so input that arrives during a pause is
						// dropped rather than delivered later.
						inputPressed  = INPUT_NONE;
						inputReleased = INPUT_NONE;


	                } else if (inputRepeated != INPUT_NONE) {
	                        // A key held with no new events marks repetition; from this frame on,
	                        // gameInput runs every frame until release.
	                        inputIsRepeated = true;
							if (!isPausing) {
								gameInput();
							}
					}

					if (!isPausing) {
						gameLogic();
					}
					
					// repaintNow blocks until paint returns, so drawing counts toward this frame's
					// time.
					if (repaint) {
						repaint = false;
						repaintNow();
					} 
	                // Time spent on this frame's work. With interval 150 and 40 ms of work, 110 ms
	                // remain and are passed to timeExcessCount.
	                timeLogic = System.currentTimeMillis() - timeLogic;
					
	                timeLogic %= interval;
	
	                long currentInterval = timeExcessCount(interval - timeLogic);
		               // Stores the planned wake time so the next iteration can measure how late
		               // the sleep ended.
		               timeLogic = System.currentTimeMillis() + currentInterval;
		               Thread.sleep(currentInterval);
            } catch (Exception e) {
            }
        }
        // Reached only after destroy() clears isRunning; the end configuration is built on this
        // loop thread.
        vservMidlet=midlet;
		if(isEndInstanceRunning){
			return;
		}
		isEndInstanceRunning=true;
		configHashTable=new Hashtable();
		configHashTable.put("staticAdOnlyOnFailure", "false");
		configHashTable.put("zoneId", "YOUR_ZONE_ID");
		configHashTable.put("viewMandatory", "true");
		configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
		configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
		configHashTable.put("staticAdPosition", "0");
		configHashTable.put("staticAdTemplate", "staticAd_end.txt");
		configHashTable.put("showAds", "true");	
		(new VservManager(vservMidlet, configHashTable)).showAtEnd();
    }
     

	/**
	 * Turns the remaining frame time into a sleep of at least 10 ms, treating timeExcess as a debt
	 * of lateness: short remainders add to it, longer ones pay back up to interval/5 of it. With
	 * interval 150, remaining 110 and debt 50 give over 30, an 80 ms sleep and debt 20; remaining
	 * 6 gives a 10 ms sleep and debt plus 4.
	 */
	private long timeExcessCount(long currentInterval) {
		long ret = currentInterval;

		// フレーム間の残り時間が 10 ms 未満の時、
		if (ret < 10) {
			// 不足分を超過時間に加え、最低でも 10 ms は待つ。
			timeExcess += 10 - ret;
			ret = 10;
        } else {
        	long over = timeExcess;
        	// Caps the repayment per frame at a fifth of the interval, 30 ms at the default 150.
        	if (over > interval / 5)    over = interval / 5;

        	if (ret - over < 10) {
                // 超過時間を減らすことにより残り時間を増やし、
            	over = ret - 10;
                // 10 msを待てるようにする。
            	ret = 10;
            } else {
                // 更に超過時間を減らすことにより残り時間を増やす。
                	ret -= over;
            }
	        timeExcess -= over;
        }
		return ret;
	} 

    protected void initialize() {
		// Must stay above zero, because run() takes remainders by interval.
		interval		= 150;
		
    	setFullScreenMode(true);

        repaint = true;

		inputPressed  = INPUT_NONE;
		inputReleased = INPUT_NONE;
		inputRepeated = INPUT_NONE;

		inputIsRepeated = false;

		softkeyOK		= SOFTKEY_NONE;
		softkeyCancel	= SOFTKEY_NONE;

        strAppVersion = midlet.getAppProperty("MIDlet-Version");
        
        // Starts in STATE_TEMP, painted white, until the first gameLogic call moves to
        // STATE_START.
        setState(STATE_TEMP);
    }

    protected final void paint(Graphics g) {
    	try {
    		isPainting = true;
	        // Screen size is read on the first paint only; playAreaHeight leaves an 18-pixel
	        // strip, so a height of 320 gives 302.
	        if( width == 0 ) {
		        width  = getWidth();
		        MainGame.playAreaHeight = (height = getHeight()) - 18;
	        }
	        
	        // Sets a full-screen clip so gamePaint starts from the whole canvas.
	        g.setClip(0, 0, width, height);
	        gamePaint(g);
			g.setClip(0, 0, width, height);
    	} catch (Exception e) {
    	} finally {
			// Cleared in finally, so a paint that throws still ends run()'s wait.
			isPainting = false;
    	}
	}

    public final void setSoftkey(int softkeyOK, int softkeyCancel) {
		this.softkeyOK		= softkeyOK;
		this.softkeyCancel	= softkeyCancel;
	}

 	public final int getSoftkeyLeft() {
 		return softkeyOK;
 	}

 	public final int getSoftkeyRight() {
 		return softkeyCancel;
 	}

	/**
	 * Scans the from/to pairs in order and returns the first match; codes not listed pass through
	 * unchanged.
	 */
	private int remapKey(int keyCode) {
		for (int i = 0; i < remapKeys.length; i += 2) {
			if (keyCode == remapKeys[i]) {
				return remapKeys[i + 1];
			}
		}
		return keyCode;
	}
	
    protected final void keyPressed(int keyCode) {
    	keyCode = remapKey(keyCode);
    	try {  
			// Cheat capture sees every key first, but the key still goes on to normal input
			// handling below.
			processCheatsCode(keyCode);
	        this.keyCode = keyCode;
			int input = getInput(keyCode);
			// An unknown key replaces inputPressed only when no press is pending, so within one
			// frame it cannot override a recognized press.
			if (inputPressed == INPUT_NONE || input != INPUT_UNKNOWN) {
	            inputPressed = input;
				inputRepeated = input;
	        }
        } catch (RuntimeException e) {
        }
    }
    
    protected final void keyReleased(int keyCode) {
		keyCode = remapKey(keyCode);
		
    	try {
			this.keyCode = keyCode;
			int input = getInput(keyCode);
			if (inputReleased == INPUT_NONE || input != INPUT_UNKNOWN) {
	            inputReleased = input;
	            // The hold ends only if the released key is the one being held; releasing a
	            // different key leaves the repeat active.
	            if (inputRepeated == input) {
	            	inputRepeated = INPUT_NONE;
	            }
	        }
        } catch (RuntimeException e) {
        }
    }

    // Maps a key code to an INPUT_ constant.
	private int getInput( int keyCode) {
		int actionInput = INPUT_UNKNOWN;

		// Soft keys return before the beGetKeyAction choice, so they always map to OK and CANCEL.
		if (keyCode == SOFTKEY_VALUE_LEFT) {
			return INPUT_OK;

		} else if (keyCode == SOFTKEY_VALUE_RIGHT) {
			return INPUT_CANCEL;
		}

		switch(keyCode){
	      case JOY_VALUE_UP:case Canvas.KEY_NUM2:  actionInput = INPUT_UP;      break;
	      case JOY_VALUE_DOWN:case Canvas.KEY_NUM8:  actionInput = INPUT_DOWN;    break;
	      case JOY_VALUE_LEFT: case Canvas.KEY_NUM4: actionInput = INPUT_LEFT;    break;
	      case JOY_VALUE_RIGHT:case Canvas.KEY_NUM6:  actionInput = INPUT_RIGHT;   break;
	      case JOY_VALUE_FIRE:case Canvas.KEY_NUM5:  actionInput = INPUT_FIRE;    break;
	      default:	   	    actionInput = INPUT_UNKNOWN; break;
	    }
	    // Keys not mapped to a direction fall back to numeric, star and pound inputs.
	    if (actionInput == INPUT_UNKNOWN) {	     
		    if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
		        // KEY_NUM0 to KEY_NUM9 are consecutive codes, so KEY_NUM3 gives INPUT_NUM0 + 3 =
		        // 13.
		        actionInput = INPUT_NUM0 + (keyCode - Canvas.KEY_NUM0);
	
		    } else if (keyCode == Canvas.KEY_STAR) {
		        actionInput = INPUT_STAR;
	
		    } else if (keyCode == Canvas.KEY_POUND) {
		        actionInput = INPUT_POUND;
		    }
	    }
	    // This mapping ignores directions: KEY_NUM2 gives INPUT_NUM2 here but INPUT_UP above, and
	    // joystick codes stay INPUT_UNKNOWN.
	    int numericInput=INPUT_UNKNOWN;
 	    if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
 	    	numericInput = INPUT_NUM0 + (keyCode - Canvas.KEY_NUM0);

 	    } else if (keyCode == Canvas.KEY_STAR) {	
 	    	numericInput = INPUT_STAR;

 	    } else if (keyCode == Canvas.KEY_POUND) {	
 	    	numericInput = INPUT_POUND;
 	    }
 	    
 	    // beGetKeyAction chooses direction mapping over plain numeric mapping.
 	    if(beGetKeyAction){
 	    	return actionInput;
 	    }
 	    return numericInput;
	}

	public final void setState(int value) {
        // gamePaint's switch has no case for STATE_NONE, so a paint during the change draws
        // nothing for either state.
        statePaint = STATE_NONE;

		// stateLeave runs while the old state is still set and stateEnter after the new one is
		// set, with System.gc requested in between.
		stateLeave();
		System.gc();
		state = value;
		stateEnter();

        statePaint = state;
		repaint = true;
	}

	protected void stateEnter() {
    }

	protected void stateLeave() {
	}

	/**
	 * Handles user input
	 */
    protected void gameInput() { }

    /**
     * Main game logic
     */
    protected void gameLogic() {
		switch (state) {
			// The boot state leaves itself on the first logic frame.
			case STATE_TEMP:
				setState(STATE_START);
				break;
		}
	}

    /**
     * Paints the current state
     */
	protected void gamePaint(Graphics g) {
		switch (statePaint) {
			case STATE_TEMP:
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, width, height);

 				break;
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	// Custom Sound Methods
	//-----------------------------------------------------------------------------------------------------------------
	
    public static void loopMusic()
    {
    	// Replays the last musicId set by loopMusic(int) and marks the music as looping, so
    	// resume() schedules a restart after a pause.
    	isMusicLoop = true;
    	SoundPlayer.playSound(musicId);
    }
    
    public static void loopMusic( int _musicId )
    {
    	// Stores the id so run() and loopMusic() can restart the same track later.
    	isMusicLoop = true;
    	musicId = _musicId;
    	SoundPlayer.playSound(musicId);
    }
    
    public static void stopMusic(){
    	SoundPlayer.stopSound();
    }
    
    public static boolean getMusicOn(){
    	return isMusicOn;
    }
    
    public void setMusicOn( boolean _isMusicOn){
    	isMusicOn = _isMusicOn;
    	// Turning music off stops it at once; turning it on outside gameplay plays sound 6 but
    	// leaves musicId as it was, so a later loopMusic() restarts the previous track.
    	if (!isMusicOn) {
			SoundPlayer.stopSound();
    	} else if( !isPlayingGame() ) {
			int id = musicId;
			SoundPlayer.playSound(6);
	    	musicId = id;
    	}
    }
    
    public static boolean isMusicOn(){
    	return isMusicOn;
    }

	//-----------------------------------------------------------------------------------------------------------------
	// RMS Functions
	//-----------------------------------------------------------------------------------------------------------------

	public final boolean recordLoad() {
		// Reads record 1 in this order: a short length, that many gameData bytes, four single
		// bytes, then seven int and UTF score pairs, matching recordSave. Returns true when the
		// read failed and defaults were used.
		RecordStore store = null;
        boolean firstTime  = true;
		
		try {
			// Opening without create throws when no store exists, which sends the first run into
			// the catch path.
			store = RecordStore.openRecordStore(RMS_NAME, false);
            DataInputStream dataIs = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

			gameDataLength = dataIs.readShort();
			dataIs.read(gameData, 0, gameDataLength);

            MainGame.progressFlags = dataIs.readByte();
			MainGame.progressAdvanced = dataIs.readByte();
			BitmapFont.localeIndex = dataIs.readByte();
			newScoreIndex = dataIs.readByte();

			for (int i = 0; i < 7; i++) {
				scoreTable[i] = dataIs.readInt();
				scoreTableNames[i] = dataIs.readUTF();
			}

			firstTime = false;

		} catch (Exception e) {
            // Any read failure, such as a missing store or a short record, resets every field to
            // its default and writes a fresh record.
            inicializeRmsData();
			recordSave();

		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e1) {
				showError(e1);
			}
		}

		return firstTime;
	}

	public final void recordSave() {
		// Serializes everything into memory first, so the store is opened only after the bytes are
		// complete.
		RecordStore store = null;
        boolean saveFailed = false;

		try {
			ByteArrayOutputStream memoryStream = new ByteArrayOutputStream();
			DataOutputStream dataOs = new DataOutputStream(memoryStream);

			dataOs.writeShort(gameDataLength);
			dataOs.write(gameData, 0, gameDataLength);
			dataOs.writeByte(MainGame.progressFlags);
			dataOs.writeByte(MainGame.progressAdvanced);
			dataOs.writeByte(BitmapFont.localeIndex);
			// write(int) writes one low byte, the size readByte expects in recordLoad; -1 is
			// stored as 0xFF and read back as -1.
			dataOs.write(newScoreIndex);


			for (int i = 0; i < 7; i++) {
				dataOs.writeInt(scoreTable[i]);
				dataOs.writeUTF(scoreTableNames[i]);
			}
			
			memoryStream.close();
			dataOs.close();

			byte[] data = memoryStream.toByteArray();
			store = RecordStore.openRecordStore(RMS_NAME, true);

			// The first record added to a new store gets id 1, the id that recordLoad and the else
			// branch use.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}

		} catch (Exception e) {
			saveFailed = true;

		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
					// After a failed save, the store is deleted so a partial record is not loaded
					// later. The data in memory stays, and the next save writes it again.
					if (saveFailed) {
						RecordStore.deleteRecordStore(RMS_NAME);
					}
				}
			} catch (Exception e1) {
				showError(e1);
			}
		}
	}

    private void inicializeRmsData() {
        gameDataLength  = 0;

		for (int i = 0; i < GAME_DATA_SIZE; i++) {
			gameData[i] = 0;
		}

		MainGame.progressFlags  = 0;
		MainGame.progressAdvanced = 0;
		BitmapFont.localeIndex = 0;
		newScoreIndex = -1;
        
		for (int i = 0; i < 7; i++) {
			// Default scores run from 1000 down to 400: i = 0 gives 1000 and i = 6 gives 400.
			scoreTable[i] = (10 - i) * 100;
			// Needs at least seven entries in CharacterNames.characterNames.
			scoreTableNames[i] = new String(CharacterNames.characterNames[i]);
		}
    }

	//-----------------------------------------------------------------------------------------------------------------
	// Auxiliary Functions
	//-----------------------------------------------------------------------------------------------------------------

	public final void intToBytes(int value, byte[] data, int offset) {
		// Big-endian: 0x01020304 becomes bytes 01, 02, 03, 04 from offset upward.
		data[offset    ] = 	(byte)((value & 0xFF000000) >> 24);
		data[offset + 1] = 	(byte)((value & 0x00FF0000) >> 16);
		data[offset + 2] = 	(byte)((value & 0x0000FF00) >> 8);
		data[offset + 3] = 	(byte) (value & 0x000000FF);
	}

	public final int bytesToInt(byte[] data, int offset) {
		// Each byte is masked with 0xFF so negative bytes do not sign-extend; bytes FF FF FF FE
		// read back as -2.
		return ((data[offset] & 0xFF) << 24) |
			   ((data[offset + 1] & 0xFF) << 16) |
			   ((data[offset + 2] & 0xFF) << 8)  |
			   ((data[offset + 3] & 0xFF));
	}

	public final void shortToBytes(int value, byte[] data, int offset) {
		// Keeps only the low 16 bits, high byte first; any higher bits of value are dropped.
		data[offset    ] = 	(byte)((value & 0x0000FF00) >> 8);
		data[offset + 1] = 	(byte) (value & 0x000000FF);
	}

	public final short bytesToShort(byte[] data, int offset) {
		// The cast to short restores the sign: bytes FF FE give -2.
		return (short)(((data[offset] & 0xFF) << 8) |
					   ((data[offset + 1] & 0xFF)));
	}

    public final void showInfo(String message) {
    }

    public final void showError(Exception exception) {
    }

    /**
     * Requests a repaint of the canvas and waits until it has been painted.
     */
    public final void repaintNow() {
    	// serviceRepaints blocks the loop thread until pending paint calls have finished.
    	super.repaint();
    	super.serviceRepaints();
    }

	//-----------------------------------------------------------------------------------------------------------------
	// Cheat Functions
	//-----------------------------------------------------------------------------------------------------------------

	private final void processCheatsCode(int keyCode) {
		
        // After the pound key, the next three key codes are collected as chars and compared once
        // the buffer holds three; the buffer then resets whether or not anything matched.
        if (cheatBufferWriting) {
	        cheatBuffer.append((char)keyCode);
	
	        if (cheatBuffer.length() == 3) {
		        String cheat = cheatBuffer.toString();
		        
		        // Checked on its own, outside the chain below, and acts only while state is 3.
		        if (cheat.equals(CHEAT_UNLOCK_ALL)) {
		        	if( state == 3 )
		        		instance.levelView.exitToMenu();
		        }
		        
		        if (cheat.equals(CHEAT_INVULNERABILITY)) {
		        	invulnerability = !invulnerability;
		        	
			    } else if (cheat.equals(CHEAT_WIN_COMBAT)) {
			    	// Acts only with an active stage: it sets level -1 and stage state 4, and
			    	// clears any pending press.
			    	if( Stage.player.stage != null ) { 
			    		Stage.player.stage.level = -1;
			    		Stage.player.stage.setState(4);
				        inputPressed = XMain.INPUT_NONE;
			    	}
			    	
			    } else if (cheat.equals(CHEAT_CHECK_DIALOGS)) {
			    	checkDialogs = !checkDialogs;
			    	if( checkDialogs )
			    		if( instance.levelView != null )
			    			instance.levelView.showTextSet( 2 );
			    	
			    } else if (cheat.equals(CHEAT_CHECK_ITEMS)) {
			    	checkItems = !checkItems;
			    	if( checkItems )
			    		if( instance.levelView != null )
			    			instance.levelView.giveItem( 0 );
			    	
			    } else if (cheat.equals(CHEAT_STAGE)) {
			    	if( instance.levelView != null )
			    		instance.levelView.openLevelSelect();
					
			    } else if (cheat.equals(CHEAT_GAME_OVER)) {
			    	if( instance.levelView != null )
			    		instance.finishLevel( instance.levelView.player.kind );
			    	
			    } else if (cheat.equals(CHEAT_ADD_RELIC)) {
			    	// Unlocks flags 0 to 5.
			    	for( int i = 0; i < 6; i++ )
			    		instance.unlockFlag( i );
			    	
			    } else if (cheat.equals(CHEAT_SHOW_MEM)) {
			    	System.gc();
			    	System.out.println("act mem:" + Runtime.getRuntime().freeMemory());
				
			    } else if (cheat.equals(CHEAT_CLEAR_RMS)) {
			    	try {
						// Any RecordStoreException is ignored; destroy() then stops the loop, so
						// run() finishes with the end configuration.
						RecordStore.deleteRecordStore(RMS_NAME);
						
					} catch (RecordStoreException e) {
					}

					destroy();
			    }

        		cheatBuffer.setLength(0);
        		cheatBufferWriting = false;
	        }
		} else {
	        // The pound key itself is not stored; only the three keys after it are.
	        if (keyCode == CHEAT_BEGIN) {
		        cheatBufferWriting = true;
	        }
		}
	}
}
