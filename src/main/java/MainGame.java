/*
 * Runs the game as numbered states on top of XMain: 0 is the timed intro (logos, language choice,
 * music question), 2 the menu, 3 a level, 4 a battle, 5 a paged message and 6 the scrolling
 * ending. stateEnter loads each state's assets through the shared SpriteCache by clearing, marking
 * and then loading pending items, and stateLeave drops what that state built. gameInput, gameLogic
 * and gamePaint route keys, ticks and drawing to the menu, level view or battle for the current
 * state, and an open menu overlay takes over input and logic. The stage field is shared by all
 * states and changes meaning with each one. Progress lives in two static bytes, and the methods
 * here that change them save through recordSave.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-state data sits in instance fields, while the sprite cache, menu, shared images and progress
 * bytes are static so the static drawing and loading helpers can reach them.
 */
public final class MainGame extends XMain implements CharacterNames {
   /**
    * Meaning depends on the state: in state 0 the intro step 0 to 4, in state 3 the command passed
    * to the level view, in state 5 the message text id, and in state 6 first the ending id and
    * then the scroll offset in pixels.
    */
   private int stage;
   /**
    * Rows are indexed by hero index or enemy id; this and the next two blocks are fetched once,
    * when the menu is first built.
    */
   private short[][] unitStats;
   /**
    * Passed whole to the level view when it is created.
    */
   private short[][] levelInfo;
   /**
    * Each row holds a unit index in column 0 and an enemy parameter in column 1; row 0 column 2
    * also holds the stage id used by startBattle.
    */
   private short[][] layoutData;
   public static SpriteCache uiManager;
   public static MenuScreen hud;
   public Actor levelView;
   private Stage battle;
   /**
    * While true, gamePaint draws only the loading bar in place of the current state.
    */
   private boolean loading;
   /**
    * Countdown in ticks for the timed intro steps; reaching zero moves the intro on as if a key
    * were pressed.
    */
   private int timer;
   /**
    * Intro step length in ticks, 3000 ms divided by the tick interval.
    */
   private int duration;
   /**
    * Highlighted row on the language choice screen, kept between 0 and localeCount - 1.
    */
   private int cursor;
   /**
    * Bits 0 and 1 hold the progress level written by setProgress; bits 2 and up are the flags set
    * by unlockFlag.
    */
   public static byte progressFlags;
   /**
    * Set to 1 by finishLevel when progress rises, and cleared and saved again on the next
    * enterLevel.
    */
   public static byte progressAdvanced;
   private Image titleImage;
   private Image subImage;
   public static Image demoImage;
   public static Image bgImage;
   public static Image cursorImage;
   private Image rightWrongImage;
   private Image loadingImage;
   private TextPopup messageBox;
   private String[] lines;
   private boolean scrolling;
   /**
    * Height of the area above the soft-key bar; the bar fills the rest of the screen.
    */
   public static int playAreaHeight;
   public static boolean pendingSave;
   /**
    * Frame counter shared by the bottom prompt animation and the message arrows.
    */
   private int animFrame;
   /**
    * One image per language for the choice screen; an entry stays null when its resource could not
    * be read.
    */
   private Image[] languageImages;
   /**
    * Result of recordLoad; a language list is offered only when this is true.
    */
   private boolean firstRun;


   /**
    * The bar image is loaded only when missing, so repeated calls reuse it.
    */
   public final void showLoading() {
      if(this.loadingImage == null) {
         this.loadingImage = DrawUtil.loadImage("/loading.png");
      }

      this.loading = true;
   }

   /**
    * Dropping the image lets it be loaded again on the next showLoading.
    */
   public final void hideLoading() {
      this.loading = false;
      this.loadingImage = null;
   }

   /**
    * Builds the screen for super.state. Once the sprite cache exists, the loading bar is shown
    * while assets load and hidden again at the end.
    */
   protected final void stateEnter() {
      if(uiManager != null) {
         this.showLoading();
         uiManager.startAnimation();
      }

      switch(super.state) {
      case 0:
         // With a 100 ms interval, duration is 3000 / 100 = 30 ticks and the first intro step gets
         // half of that, 15 ticks.
         this.interval = 100L;
         this.duration = (int)(3000L / this.interval);
         this.timer = this.duration >> 1;
         this.titleImage = DrawUtil.loadImage("/disney.png");
         this.rightWrongImage = DrawUtil.loadImage("/right_wrong.png");
         break;
      case 2:
         // Sound data is read only once; after a successful load SoundPlayer.sounds is set and
         // later menu entries skip this.
         if(SoundPlayer.sounds == null) {
            DataInputStream soundStream = null;

            try {
               soundStream = new DataInputStream(XMain.getInstance().getMIDlet().getClass().getResourceAsStream("/snd"));
               SoundPlayer.load(soundStream);
               soundStream.close();
            } catch (Exception e) {
               // without sound data the game runs silently
            } finally {
               if(soundStream != null) {
                  try {
                     soundStream.close();
                  } catch (Exception e) {
                     ;
                  }
               }

            }
         }

         loopMusic(6);
         // The cache may already exist, because initUi creates it during the intro.
         if(uiManager == null) {
            uiManager = SpriteCache.getInstance();
            uiManager.loadData();
         }

         // The cache is reset, the assets this screen needs are marked, and loadPending loads
         // them; states 5 and 6 repeat the same order.
         uiManager.clearNeeded();
         markSharedAssets();
         bgImage = DrawUtil.loadImage("/menuBgd.png");
         uiManager.markVisible(106);
         uiManager.markVisible(5);
         uiManager.markText(182);
         uiManager.loadPending();
         // The menu and the three short blocks are set up only once. markSharedAssets has already
         // marked blocks 0, 1 and 3, which are read here after loadPending.
         if(hud == null) {
            hud = new MenuScreen(this);
            this.unitStats = uiManager.getShortBlock(0);
            this.levelInfo = uiManager.getShortBlock(1);
            this.layoutData = uiManager.getShortBlock(3);
         }

         hud.setMode(0);
         break;
      case 3:
         stopMusic();
         // stage holds the command that enterLevel stored just before switching to this state.
         this.levelView.handleCommand(this.stage);
         hud.setMode(1);
         loopMusic(musicId);
         break;
      case 4:
         this.battle.start();
         hud.setMode(1);
         break;
      case 5:
         uiManager.clearNeeded();
         markSharedAssets();
         bgImage = DrawUtil.loadImage("/menuBgd.png");
         uiManager.markText(this.stage);
         uiManager.loadPending();
         // The message shows the first string of the text block whose id showMessage placed in
         // stage.
         this.messageBox = new TextPopup(uiManager.getTexts(this.stage)[0], width, playAreaHeight, getStepY(1), 2);
         break;
      case 6:
         this.scrolling = true;
         this.titleImage = DrawUtil.loadImage("/fin_" + this.stage + ".png");
         uiManager.clearNeeded();
         markSharedAssets();
         // Ending 0 uses text 295; any other ending uses 293.
         int textId = this.stage == 0?295:293;
         uiManager.markText(textId);
         uiManager.loadPending();
         // Lines are wrapped to width - 8 because gamePaint draws them at x = 4, which leaves a
         // 4-pixel margin on each side.
         this.lines = DrawUtil.wrapText(uiManager.getTexts(textId)[0], width - 8, 1);
         // From here on stage is the scroll offset that gameLogic raises by one each tick.
         this.stage = 0;
      case 1:
      }

      if(this.loading) {
         this.hideLoading();
      }

   }

   /**
    * Marks the assets every screen needs: blocks 0, 1 and 3, text 1 (the intro music question
    * reads entry 32) and text 352 (the soft-key labels drawn by gamePaint).
    */
   public static void markSharedAssets() {
      uiManager.markShortBlock(0);
      uiManager.markShortBlock(1);
      uiManager.markShortBlock(3);
      uiManager.markText(1);
      uiManager.markText(352);
      uiManager.markVisible(1);
      uiManager.markVisible(9);
      uiManager.markVisible(10);
      uiManager.markVisible(8);
      uiManager.markVisible(6);
      uiManager.markVisible(8);
   }

   /**
    * Releases what stateEnter or the battle setup built for the state being left.
    */
   protected final void stateLeave() {
      switch(super.state) {
      case 3:
         this.levelView.clearLevelData();
         break;
      case 4:
         Stage.releasePlayer();
         this.battle = null;
         break;
      case 5:
         this.messageBox = null;
         break;
      case 6:
         this.lines = null;
         this.titleImage = null;
      case 0:
      case 1:
      case 2:
      }

   }

   /**
    * An open overlay receives every key. Cancel during interactive play opens the overlay, stops
    * the music and returns, so the state handler never sees that key.
    */
   protected final void gameInput() {
      if(hud != null && hud.overlayOpen) {
         hud.handleKey(super.inputPressed);
      } else {
         if(super.inputPressed == INPUT_CANCEL && this.isPlayingGame()) {
            hud.overlayOpen = true;
            super.repaint = true;
            stopMusic();
            return;
         }

         switch(super.state) {
         case 0:
            if(super.inputPressed != INPUT_NONE) {
               this.handleStageInput(super.inputPressed);
            }
            break;
         case 1:
         default:
            break;
         case 2:
            hud.handleKey(super.inputPressed);
            break;
         case 3:
            this.levelView.handleInput(super.inputPressed, super.inputRepeated);
            break;
         case 4:
            if(super.inputPressed != INPUT_NONE) {
               this.battle.onKey(super.inputPressed);
            }
            break;
         case 5:
            // OK, fire or down moves to the next page and up goes back one page; once advancePage
            // returns true, the level view is entered with command 4.
            if(super.inputPressed != INPUT_OK && super.inputPressed != INPUT_FIRE && super.inputPressed != INPUT_DOWN) {
               if(super.inputPressed == INPUT_UP) {
                  this.messageBox.retreatPage();
               }
            } else if(this.messageBox.advancePage()) {
               this.enterLevel(4);
            }

            super.repaint = true;
            break;
         case 6:
            // Cancel ends the ending early and returns to the menu.
            if(super.inputPressed == INPUT_CANCEL) {
               this.setState(2);
            }
         }

      }
   }

   /**
    * Runs the intro steps: 0 is the first image, 1 the second logo, 2 the splash, 3 the language
    * list and 4 the music question. Steps 0 and 1 ignore INPUT_SEND. gameLogic also calls this
    * with key 0 when a step's timer runs out.
    */
   private void handleStageInput(int key) {
      if(this.stage == 0) {
         if(key != INPUT_SEND) {
            this.advanceStage();
            // The second logo gets half a step, 15 ticks at the default interval.
            this.timer = this.duration >> 1;
         }
      } else if(this.stage == 1) {
         if(key != INPUT_SEND) {
            // Saved data is read before the language list, so a locale index restored there is
            // kept by loadLanguage.
            this.firstRun = this.recordLoad();
            this.titleImage = null;
            this.loadLanguage();
            this.titleImage = DrawUtil.loadImage("/splash.png");
            // The splash sub-image is picked by the code of the current locale.
            this.subImage = DrawUtil.loadImage("/sp__" + BitmapFont.locales[BitmapFont.localeIndex]);
            // The splash gets a full step before gameLogic presses fire for it.
            this.timer = this.duration;
            this.advanceStage();
         }
      } else if(this.stage == 2) {
         this.titleImage = null;
         this.subImage = null;
         // The language list is shown only on a first run when more than one language was
         // found. Otherwise the UI is set up at once and stage is bumped twice, skipping the
         // choice screen (3) and landing on the music question (4).
         if(this.firstRun && BitmapFont.localeCount > 1) {
            // one picture per language for the language choice screen
            this.languageImages = new Image[BitmapFont.localeCount];

            for(int page = 0; page < BitmapFont.localeCount; ++page) {
               try {
                  // Each language resource starts with a short length followed by that many bytes
                  // of encoded image; an unreadable one leaves its entry null.
                  DataInputStream pageStream = new DataInputStream(this.getClass().getResourceAsStream("/lp__" + BitmapFont.locales[page]));
                  byte[] pageBytes = new byte[pageStream.readShort()];
                  pageStream.readFully(pageBytes);
                  pageStream.close();
                  this.languageImages[page] = Image.createImage(pageBytes, 0, pageBytes.length);
               } catch (Exception e) {
                  ;
               }
            }
         } else {
            this.initUi();
            ++this.stage;
         }

         // Moves to step 3, or to step 4 when the extra increment above skipped the language list.
         this.advanceStage();
      } else if(this.stage == 3) {
         switch(key) {
         case INPUT_OK:
         case INPUT_FIRE:
            this.languageImages = null;
            // Loading is switched on before initUi so that a newly created sprite cache starts its
            // slow animation, and it is switched off again straight after.
            this.showLoading();
            // Rows on the screen follow the order of BitmapFont.locales, so the cursor row is the
            // locale index.
            BitmapFont.localeIndex = this.cursor;
            this.initUi();
            this.loading = false;
            this.advanceStage();
            break;
         case INPUT_CANCEL:
         case INPUT_LEFT:
         case INPUT_RIGHT:
         default:
            break;
         case INPUT_UP:
            if(this.cursor > 0) {
               --this.cursor;
            }

            super.repaint = true;
            break;
         case INPUT_DOWN:
            if(this.cursor < BitmapFont.localeCount - 1) {
               ++this.cursor;
            }

            super.repaint = true;
         }
      } else if(this.stage == 4 && (key == INPUT_OK || key == INPUT_FIRE || key == INPUT_CANCEL)) {
         // OK or fire turns music on and cancel turns it off; other keys leave the question open.
         this.setMusicOn(key != INPUT_CANCEL);
         this.setState(2);
      }
   }

   /**
    * Steps 1 and 4 load their own image on entry; the other steps load theirs in handleStageInput.
    */
   private void advanceStage() {
      ++this.stage;
      if(this.stage == 1) {
         this.titleImage = DrawUtil.loadImage("/enorbus.png");
      } else if(this.stage == 4) {
         cursorImage = DrawUtil.loadImage("/cur.png");
      }

      super.repaint = true;
   }

   /**
    * Masking with -4 (binary ...11111100) keeps the unlock bits and replaces only bits 0 and 1.
    * For example, flags 00010101 with progress 2 becomes 00010110. progress must fit in two bits,
    * since higher bits would be ORed into the unlock flags.
    */
   public final void setProgress(byte progress) {
      progressFlags = (byte)(progressFlags & -4 | progress);
      this.recordSave();
   }

   private void setProgressAdvanced(boolean on) {
      progressAdvanced = on?(byte)1:(byte)0;
      this.recordSave();
   }

   /**
    * A reload re-enters the level with command 2, which keeps the hero the view already holds.
    */
   public final void exitLevel(boolean reload) {
      this.levelView.clearTables();
      if(reload) {
         this.enterLevel(2);
      } else {
         this.setState(2);
      }

   }

   /**
    * Stores the command in stage and switches to state 3, where stateEnter passes it to the level
    * view.
    */
   public final void enterLevel(int command) {
      // progressAdvanced, set by finishLevel on a progress step, is cleared and saved on the next
      // level entry.
      if(progressAdvanced == 1) {
         this.setProgressAdvanced(false);
      }

      bgImage = null;
      if(this.levelView == null) {
         // The view sits under a 19-pixel top strip; it is created on first entry and reused after
         // that.
         int viewHeight = playAreaHeight - 19;
         this.levelView = new Actor(this, 0, 19, width, viewHeight, this.levelInfo);
      }

      // Only commands 0 and 1 create a fresh hero. Other commands reuse the hero the view already
      // holds.
      if(command == 0 || command == 1) {
         this.levelView.setPlayer(this.createHero(command));
      }

      this.stage = command;
      this.setState(3);
   }

   /**
    * Pausing during interactive play opens the overlay, so the game stays halted when it resumes.
    */
   public final void pause() {
      super.pause();
      if(this.isPlayingGame()) {
         hud.overlayOpen = true;
      }

   }

   /**
    * True only in a level or a battle whose own isInteractive reports true.
    */
   public final boolean isPlayingGame() {
      switch(super.state) {
      case 3:
         return this.levelView.isInteractive();
      case 4:
         return this.battle.isInteractive();
      default:
         return false;
      }
   }

   /**
    * Builds a mode 1 battle from layoutData: the player is unitStats row 0, and each layout row
    * adds one enemy from its unit index and parameter. With three layout rows there are three
    * enemies, and the stage id comes from row 0 column 2.
    */
   public final void startBattle() {
      short stageId = this.layoutData[0][2];
      BattleUnit unit = new BattleUnit(this.unitStats[0], (short)0);
      int count = this.layoutData.length;
      // The empty inner arrays are placeholders that the loop below replaces with rows of
      // unitStats.
      short[][] enemyStats = new short[count][0];
      short[] enemyParams = new short[count];

      for(int i = 0; i < count; ++i) {
         short unitIndex = this.layoutData[i][0];
         enemyStats[i] = this.unitStats[unitIndex];
         enemyParams[i] = this.layoutData[i][1];
      }

      this.battle = new Stage(this, unit, stageId, enemyStats, enemyParams, 1, -1);
      this.setState(4);
   }

   public final Hero createHero(int index) {
      return new Hero(index, this.unitStats[index], this.levelView);
   }

   /**
    * An open overlay forces a repaint on every tick and freezes the state underneath.
    */
   protected final void gameLogic() {
      super.gameLogic();
      if(hud != null && hud.overlayOpen) {
         super.repaint = true;
      } else {
         switch(super.state) {
         case 0:
            // Only intro steps 0 to 2 are timed. When the timer reaches zero, step 2 sets
            // inputPressed to fire as though that key had been pressed, while steps 0 and 1 call
            // handleStageInput directly. The timer runs past zero afterwards, so each step fires
            // only once.
            if(this.stage < 3) {
               --this.timer;
               if(this.timer == 0) {
                  if(this.stage == 2) {
                     super.inputPressed = INPUT_FIRE;
                  } else {
                     this.handleStageInput(0);
                  }
               }
            }
         case 1:
         case 5:
         default:
            break;
         case 2:
            // The menu keeps repainting while MenuScreen.state is 5 or less, or 12.
            super.repaint |= MenuScreen.state <= 5 || MenuScreen.state == 12;
            break;
         case 3:
            // tick reports whether the level view needs a repaint.
            super.repaint |= this.levelView.tick();
            break;
         case 4:
            this.battle.update();
            super.repaint = true;
            break;
         // The next branch ends the ending screen.
         case 6:
            // The ending text scrolls one step per tick until gamePaint sees the last line pass
            // the top and clears scrolling. The next tick then returns to the menu.
            if(this.scrolling) {
               ++this.stage;
               super.repaint = true;
            } else {
               this.setState(2);
            }
         }

      }
   }

   /**
    * Every enemy gets the same parameter, and the battle runs in mode 0 with the hero's selected
    * slots passed to initCodes.
    */
   public final void startBattleFrom(Hero hero, short stageId, byte[] enemyIds, short enemyParam) {
      short[][] enemyStats = new short[enemyIds.length][0];
      short[] enemyParams = new short[enemyIds.length];

      for(int i = 0; i < enemyStats.length; ++i) {
         enemyStats[i] = this.unitStats[enemyIds[i]];
         enemyParams[i] = enemyParam;
      }

      this.battle = new Stage(this, hero, stageId, enemyStats, enemyParams, 0, -1);
      this.battle.initCodes(hero.getSelectedSlots());
      this.setState(4);
   }

   /**
    * A single-enemy battle in mode 2, aimed at target, with enemy parameter 0.
    */
   public final void startSingleBattle(Hero hero, short stageId, int target, int enemyId) {
      short[][] enemyStats = new short[1][0];
      short[] enemyParams = new short[1];
      enemyStats[0] = this.unitStats[enemyId];
      enemyParams[0] = 0;
      this.battle = new Stage(this, hero, stageId, enemyStats, enemyParams, 2, target);
      this.setState(4);
   }

   /**
    * stage carries the text id into stateEnter for state 5.
    */
   public final void showMessage(int messageId) {
      this.stage = messageId;
      this.setState(5);
   }

   /**
    * Progress rises from 1 to 2 only after ending 0, and from 2 to 3 only after ending 1; any
    * other pairing leaves it unchanged. For example, with low bits 01 and ending 0,
    * progressAdvanced becomes 1 and the bits become 10. stage then carries the ending into state
    * 6.
    */
   public final void finishLevel(int ending) {
      int progress = 0;
      if((progressFlags & 3) == 1 && ending == 0) {
         this.setProgressAdvanced(true);
         progress = 2;
      } else if((progressFlags & 3) == 2 && ending == 1) {
         this.setProgressAdvanced(true);
         progress = 3;
      }

      if(progress != 0) {
         this.setProgress((byte)progress);
      }

      pendingSave = true;
      this.stage = ending;
      this.setState(6);
   }

   /**
    * Inserts score into the 7-entry table, which runs from highest to lowest. At each slot it
    * beats, the new value and empty name go in, and the old entry is carried down to the next
    * slot, so the last entry falls off. Example: table 50, 40, 30 and score 45 give newScoreIndex
    * 1 and 50, 45, 40, 30. Ties do not displace, and a score that beats nothing leaves
    * newScoreIndex unchanged.
    */
   public final void addScore(int score) {
      boolean firstSlot = true;
      String name = "";

      for(int slot = 0; slot < 7; ++slot) {
         if(score > scoreTable[slot]) {
            if(firstSlot) {
               firstSlot = false;
               newScoreIndex = slot;
            }

            int shiftedScore = scoreTable[slot];
            String shiftedName = scoreTableNames[slot];
            scoreTable[slot] = score;
            scoreTableNames[slot] = name;
            score = shiftedScore;
            name = shiftedName;
         }
      }

      this.recordSave();
      this.setState(2);
      MenuScreen.state = 12;
   }

   /**
    * Flag n sets bit n + 2, so flag 0 sets the value 4. Only flags 0 to 5 fit in the byte. A save
    * happens only when the bit was not already set.
    */
   public final void unlockFlag(int flag) {
      int previousFlags = progressFlags;
      progressFlags = (byte)(progressFlags | 1 << flag + 2);
      if(previousFlags != progressFlags) {
         this.recordSave();
      }

   }

   /**
    * Draws the loading bar when loading is set; otherwise draws the current state, then the
    * overlay, the soft-key bar and the bottom prompt.
    */
   protected final void gamePaint(Graphics g) {
      if(this.loading) {
         g.setColor(0);
         g.fillRect(0, 0, width, height);
         // loadTotal must be nonzero, as the fill width is divided by it.
         int loadStep = uiManager.loadStep;
         int loadTotal = uiManager.loadTotal;
         int barWidth = width - 32;
         // With width 176: barWidth is 144 and 6 middle tiles are drawn. At half progress
         // fillWidth is 72, giving 6 fill tiles (5 whole plus 2 pixels), and lastTile is 10.
         int middleCount = (barWidth - 35 - 13) / 17 + 1;
         int frameY = height / 2 - 22;
         int trackY = height / 2 - 12;
         int fillY = height / 2 - 8;
         // Each piece is cut from the bar image by drawClippedImage: first the left frame, then
         // repeated 17-pixel middle pieces, then the right end.
         drawClippedImage(g, this.loadingImage, 0, 0, 50, 33, 7, frameY);

         for(int i = 0; i < middleCount; ++i) {
            drawClippedImage(g, this.loadingImage, 65, 10, 17, 23, 57 + i * 17, trackY);
         }

         drawClippedImage(g, this.loadingImage, 91, 10, 18, 23, width - 10 - 14, trackY);
         int fillWidth = barWidth * loadStep / loadTotal;
         int fillCount = fillWidth / 14;
         if(fillWidth % 14 > 0) {
            ++fillCount;
         }

         int lastTile = barWidth / 14;
         if(barWidth % 14 == 0) {
            --lastTile;
         }

         // Clipping to fillWidth cuts the last fill tile to the exact progress.
         g.setClip(21, fillY, fillWidth, 14);

         for(int tile = 0; tile < fillCount; ++tile) {
            int tileX = 21 + tile * 14;
            int sourceX;
            // The first tile and the tile at the bar's end use their own cap pieces; all others
            // use the middle piece.
            if(tile == 0) {
               sourceX = 31;
            } else if(tile == lastTile) {
               sourceX = 91;
            } else {
               sourceX = 63;
            }

            drawClippedImage(g, this.loadingImage, sourceX, 46, 14, 14, tileX, fillY);
         }

         g.setClip(0, 0, width, height);
      } else {
         switch(super.statePaint) {
         case 0:
            switch(this.stage) {
            case 0:
            case 1:
               g.setColor(16777215);
               g.fillRect(0, 0, width, height);
               if(this.titleImage != null) {
                  DrawUtil.drawImage(g, this.titleImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
               }
               break;
            case 2:
               g.setColor(1655584);
               g.fillRect(0, 0, width, height);
               DrawUtil.drawImage(g, this.titleImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
               if(this.subImage != null) {
                  g.drawImage(this.subImage, width >> 1, height, Graphics.HCENTER | Graphics.BOTTOM);
               }
               break;
            case 3:
               g.setColor(0);
               g.fillRect(0, 0, width, height);
               int rowY = 20;
               // Rows take their height from the first language image, which must have loaded.
               int rowHeight = this.languageImages[0].getHeight();
               // One row fewer than fits below the 20-pixel top is used, so the list scrolls to
               // keep the cursor visible. With 168 free pixels and 24-pixel rows, 7 - 1 = 6, so
               // cursor 8 starts the list at row 2.
               int visibleRows = (playAreaHeight - 20) / rowHeight;
               --visibleRows;
               int row;
               if((row = this.cursor - visibleRows) < 0) {
                  row = 0;
               }

               for(; row < BitmapFont.localeCount; row++) {
                  if(row == this.cursor) {
                     g.setColor(7733248);
                     g.fillRect(0, rowY, width, rowHeight);
                  }

                  g.drawImage(this.languageImages[row], width / 2, rowY, Graphics.HCENTER | Graphics.TOP);
                  // Rows are spaced 2 pixels apart; rows past the screen edge are simply clipped.
                  rowY += rowHeight + 2;
               }

               this.drawRightWrong(g);
               break;
            // The music question shows entry 32 of text block 1 and the two answer icons.
            case 4:
               g.setColor(3670016);
               g.fillRect(0, 0, width, playAreaHeight);
               BitmapFont.drawString(g, 1, uiManager.getTexts(1)[32], width >> 1, playAreaHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
               g.setColor(0);
               g.fillRect(0, playAreaHeight, width, height - playAreaHeight);
               this.drawRightWrong(g);
               if(this.stage == 4) {
                  // The clip leaves only the right-hand icon of the image drawn against the
                  // bottom-right corner; drawRightWrong shows the left-hand one.
                  g.setClip(width - 14, height - 14, 12, 12);
                  DrawUtil.drawImage(g, this.rightWrongImage, width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
               }
            }
         case 1:
         default:
            break;
         case 2:
            hud.paint(g);
            break;
         case 3:
            this.levelView.paint(g);
            break;
         case 4:
            this.battle.paint(g);
            break;
         case 5:
            hud.drawBackground(g);
            this.messageBox.paint(g, uiManager);
            break;
         case 6:
            g.setColor(0);
            g.fillRect(0, 0, width, playAreaHeight);
            // The text window runs from 16 pixels under the title image to 14 pixels above the
            // soft-key bar.
            int textTop = 16 + this.titleImage.getHeight();
            int textBottom = playAreaHeight - 14;
            int lineStep = BitmapFont.getAdvance(1) + 10;
            // in the ending screen stage counts the scroll steps
            int lineY = textBottom - this.stage - lineStep;

            // Drawing stops at the first line that begins at or below textBottom; lines wholly
            // above textTop are skipped.
            for(int line = 0; line < this.lines.length && lineY < textBottom; ++line) {
               if(lineY + lineStep > textTop) {
                  DrawUtil.drawString(g, this.lines[line], 4, lineY, LEFT_TOP, 1);
               }

               lineY += lineStep;
            }

            // Scrolling stops only after the last line has passed the top. Example: textTop 50,
            // textBottom 174, lineStep 20 and 3 lines leave lineY at 214 - stage, so scrolling
            // stops once stage exceeds 164.
            if(lineY < textTop) {
               this.scrolling = false;
            }

            // Black bands over the margins hide lines that lie partly outside the window, and the
            // title is drawn over them.
            g.fillRect(0, 0, width, textTop);
            g.fillRect(0, textBottom, width, 14);
            DrawUtil.drawImage(g, this.titleImage, width >> 1, 8, Graphics.HCENTER | Graphics.TOP);
         }

         if(hud != null && hud.overlayOpen) {
            hud.paint(g);
         }

         // The intro draws no soft keys. Labels are indexes into text block 352, and 0 means no
         // label.
         if(super.statePaint != 0) {
            int leftLabel = 0;
            int rightLabel = 0;
            if(hud != null && hud.overlayOpen) {
               leftLabel = MenuScreen.getLeftSoftKey();
               rightLabel = MenuScreen.getRightSoftKey();
            } else {
               switch(super.state) {
               case 2:
                  leftLabel = MenuScreen.getLeftSoftKey();
                  rightLabel = MenuScreen.getRightSoftKey();
                  break;
               case 3:
                  leftLabel = this.levelView.getLeftSoftKey();
                  rightLabel = this.levelView.getRightSoftKey();
                  break;
               case 4:
                  leftLabel = this.battle.getLeftSoftKey();
                  rightLabel = this.battle.getRightSoftKey();
                  break;
               case 5:
                  leftLabel = 9;
                  break;
               case 6:
                  rightLabel = 8;
               }
            }

            // The bar is cleared and drawn only when at least one label is set.
            if(rightLabel > 0 || leftLabel > 0) {
               String[] labels = uiManager.getTexts(352);
               g.setColor(0);
               g.fillRect(0, playAreaHeight, width, height - playAreaHeight);
               if(leftLabel > 0) {
                  DrawUtil.drawString(g, labels[leftLabel], 0, playAreaHeight, LEFT_TOP, 1);
               }

               if(rightLabel > 0) {
                  DrawUtil.drawString(g, labels[rightLabel], width, playAreaHeight, RIGHT_TOP, 1);
               }
            }

            // The bottom prompt animates when no overlay is open and either the level view shows a
            // dialog in menu state 0 or a battle is running with its player in state 0.
            if(hud != null && !hud.overlayOpen && (this.levelView != null && this.levelView.dialog != null && this.levelView.menuState == 0 || this.battle != null && this.battle.level >= 0 && Stage.player.getState() == 0)) {
               uiManager.drawFrame(g, 1, 5, this.animFrame++, width >> 1, height - 6);
            }
         }

      }
   }

   /**
    * Y position of a menu row: 20 plus step rows of font advance + 3. With an advance of 12, step
    * 1 gives 35.
    */
   public static int getStepY(int step) {
      return 20 + (3 + BitmapFont.getAdvance(1)) * step;
   }

   /**
    * Draws a framed box from y down to the soft-key bar, with text wrapped to width - 85 and
    * centred from 14 pixels below y, and a track as wide as the widest line under it. Optional
    * side arrows are added. Returns the y just below the track, which callers can use to place
    * what follows.
    */
   public final int drawMessage(Graphics g, String text, int y, boolean leftArrow, boolean rightArrow) {
      DrawUtil.drawFrame(g, 0, y, width, playAreaHeight - y, 6, 16, 16);
      int lineHeight = BitmapFont.getAdvance(1);
      int maxWidth = 0;
      int centerX = width >> 1;
      y += 14;
      String[] textLines = DrawUtil.wrapText(text, width - 85, 1);

      for(int line = 0; line < textLines.length; ++line) {
         DrawUtil.drawString(g, textLines[line], centerX, y, Graphics.HCENTER, 1);
         y = y + lineHeight + 1;
         int lineWidth;
         if((lineWidth = BitmapFont.stringWidth(1, textLines[line])) > maxWidth) {
            maxWidth = lineWidth;
         }
      }

      drawSliderTrack(uiManager, g, (width - maxWidth) / 2, y, maxWidth, 17, 6, 2);
      if(leftArrow || rightArrow) {
         int arrowY = y - lineHeight / 2 - 2;
         // In menu state 14 the arrows drop below the track and animate; in any other state the
         // frame is reset to 0.
         if(MenuScreen.state == 14) {
            arrowY = y + 4 + 35;
            ++this.animFrame;
            super.repaint = true;
         } else {
            this.animFrame = 0;
         }

         if(leftArrow) {
            uiManager.drawFrame(g, 10, 11, this.animFrame, 14, arrowY);
         }

         if(rightArrow) {
            uiManager.drawFrame(g, 10, 12, this.animFrame, width - 12, arrowY);
         }
      }

      return y + 4;
   }

   /**
    * Clips to a 14 by 12 box at the bottom-left so only the left-hand icon of the image shows; the
    * clip is left in place.
    */
   private void drawRightWrong(Graphics g) {
      g.setClip(2, height - 14, 14, 12);
      DrawUtil.drawImage(g, this.rightWrongImage, 2, height - 2, Graphics.LEFT | Graphics.BOTTOM);
   }

   /**
    * Returns the offset just past the last byte written, so calls can be chained to pack several
    * arrays.
    */
   public static int copyBytesTo(byte[] target, int offset, byte[] source) {
      for(int i = 0; i < source.length; ++i) {
         target[offset++] = source[i];
      }

      return offset;
   }

   /**
    * Reads target.length bytes from offset and returns the offset after them, ready for the next
    * read.
    */
   public static int copyBytesFrom(byte[] source, int offset, byte[] target) {
      for(int i = 0; i < target.length; ++i) {
         target[i] = source[offset++];
      }

      return offset;
   }

   /**
    * Splits on '|' (code 124). For example, "a|b" gives two parts, "a|" gives "a" and an empty
    * string, and text with no separator gives one part. At most 20 parts fit in the work array.
    */
   public static String[] splitLines(String text) {
      int count = 0;
      String[] parts = new String[20];

      int separator;
      while((separator = text.indexOf(124)) >= 0) {
         parts[count++] = text.substring(0, separator);
         text = text.substring(separator + 1);
      }

      parts[count++] = text;
      String[] result = new String[count];

      for(separator = 0; separator < count; ++separator) {
         result[separator] = parts[separator];
      }

      return result;
   }

   /**
    * value is clamped to 0..max and filled = value * width / max, so max must be nonzero. With
    * width 100, max 10 and value 3, filled is 30: from the left the knob sits at x + 30, otherwise
    * at x + 70. The knob is drawn only while value is below max, clipped to the slider's band.
    */
   public static void drawSlider(Graphics g, boolean fromLeft, int x, int y, int width, int tileWidth, int max, int value, int animation, int fillFrame, int knobFrame) {
      SpriteCache sprites = SpriteCache.getInstance();
      if(value < 0) {
         value = 0;
      } else if(value > max) {
         value = max;
      }

      int filled = value * width / max;
      int fillX;
      int emptyX;
      int knobX;
      if(fromLeft) {
         fillX = x;
         knobX = emptyX = x + filled;
      } else {
         emptyX = x;
         knobX = fillX = x + width - filled;
      }

      sprites.drawFrame(g, 9, animation, 0, x, y);
      sprites.drawFrame(g, 9, animation, 1, x + width, y);
      if(filled > 0) {
         drawSliderTrack(sprites, g, fillX, y, filled, tileWidth, animation, fillFrame);
      }

      if(filled < width) {
         drawSliderTrack(sprites, g, emptyX, y, width - filled, tileWidth, animation, 2);
      }

      if(knobFrame > 0 && value < max) {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         g.setClip(x, y - 10, width, 20);
         sprites.drawFrame(g, 9, animation, knobFrame, knobX, y);
         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   /**
    * Draws ceil(width / step) tiles, so width 30 with step 17 draws two tiles. The clip band ends
    * at x + width and cuts the last tile, and the caller's clip is restored afterwards.
    */
   private static void drawSliderTrack(SpriteCache sprites, Graphics g, int x, int y, int width, int step, int animation, int frame) {
      int tiles = width / step;
      if(width % step > 0) {
         ++tiles;
      }

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.setClip(x - 12, y - 10, width + 12, 20);

      for(int tile = 0; tile < tiles; ++tile) {
         sprites.drawFrame(g, 9, animation, frame, x + tile * step, y);
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Draws nothing for value 0 or less. Otherwise the gauge starts at x 16 with length value *
    * width / 30, so value 15 with width 100 fills 50 pixels, and the end caps are drawn after the
    * track.
    */
   public static void drawGauge(Graphics g, int x, int y, int width, int height, int max, int value, int color) {
      if(value > 0) {
         SpriteCache sprites = SpriteCache.getInstance();
         int filled = value * width / 30;
         drawSliderTrack(sprites, g, 16, y, filled, 18, 2, 2);
         sprites.drawFrame(g, 9, 2, 0, 16, y);
         sprites.drawFrame(g, 9, 2, 1, 16 + filled, y);
      }
   }

   /**
    * Narrows the clip to the destination box and offsets the whole image so the source point
    * (sourceX, sourceY) lands at (x, y), then restores the previous clip.
    */
   private static void drawClippedImage(Graphics g, Image image, int sourceX, int sourceY, int width, int height, int x, int y) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.clipRect(x, y, width, height);
      DrawUtil.drawImage(g, image, x - sourceX, y - sourceY, LEFT_TOP);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Tables in /c.x each start with a byte counting their ints. index is 1-based: index - 1 tables
    * are skipped at 4 bytes per int. A header of 6 gives 2 rows of 3 ints. Returns null if reading
    * fails before the array is made.
    */
   public static int[][] loadTable(int index) {
      DataInputStream tableStream = new DataInputStream(XMain.getInstance().getClass().getResourceAsStream("/c.x"));
      int[][] table = null;

      try {
         // skip the tables stored before the requested one
         for(int skipped = 1; skipped < index; ++skipped) {
            tableStream.skipBytes(tableStream.readByte() << 2);
         }

         int count = tableStream.readByte() >> 1;
         table = new int[2][count];

         for(int row = 0; row < 2; ++row) {
            for(int column = 0; column < count; ++column) {
               table[row][column] = tableStream.readInt();
            }
         }
      } catch (IOException e) {
         ;
      } finally {
         try {
            tableStream.close();
         } catch (IOException e) {
            ;
         }
      }

      return table;
   }

   /**
    * Loads the font, then either creates the sprite cache or empties every cached text, so that
    * texts 1 and 352 are loaded again for the current locale.
    */
   public final void initUi() {
      BitmapFont.load(this.getClass());
      this.recordSave();
      if(uiManager == null) {
         uiManager = SpriteCache.getInstance();
         if(this.loading) {
            uiManager.startSlowAnimation(12);
         }

         uiManager.loadData();
      } else {
         for(int i = 0; i < uiManager.texts.length; ++i) {
            uiManager.texts[i] = null;
         }
      }

      uiManager.markText(1);
      uiManager.markText(352);
      uiManager.loadPending();
   }

   /**
    * /lang holds a short count and that many locale codes, then setting keys up to the end of the
    * stream: "portalURL" is followed by a value, "demo" stands alone. Returns true only when the
    * locale is picked here.
    */
   private boolean loadLanguage() {
      DataInputStream langStream = new DataInputStream(this.getClass().getResourceAsStream("/lang"));
      boolean localeDetected = false;

      try {
         BitmapFont.locales = readStringArray(langStream);
         BitmapFont.localeCount = 0;

         // keep only the languages whose text file is present
         for(int i = 0; i < BitmapFont.locales.length; ++i) {
            try {
               // For a missing file getResourceAsStream returns null, so closing the wrapper
               // throws and the slot is set to null.
               new DataInputStream(this.getClass().getResourceAsStream("/text__" + BitmapFont.locales[i] + ".txt")).close();
               System.gc();
            } catch (Exception e) {
               BitmapFont.locales[i] = null;
               continue;
            }

            // Each found language is compacted toward the front of locales, so indices below
            // localeCount always name present text files. A missing file sets the slot to null
            // first; a later match may overwrite it.
            BitmapFont.locales[BitmapFont.localeCount++] = BitmapFont.locales[i];
         }

         // settings are read until the end of the stream
         while(true) {
            String key = langStream.readUTF();
            if("portalURL".equals(key)) {
               BitmapFont.portalUrl = resolveUrl(langStream.readUTF());
            }

            if("demo".equals(key)) {
               BitmapFont.isDemo = true;
            }
         }
      } catch (Exception e) {
         ;
      } finally {
         try {
            langStream.close();
         } catch (Exception e) {
            ;
         }
      }

      if(BitmapFont.isDemo) {
         demoImage = DrawUtil.loadImage("demo.png");
      }

      // A locale index restored earlier (zero or above) is kept as it is.
      if(BitmapFont.localeIndex >= 0) {
         return localeDetected;
      } else {
         String locale;
         // Picks the first language whose code begins the device locale; for example, a device
         // locale "en-US" matches "en". With no property or no match, the first language is used.
         if((locale = System.getProperty("microedition.locale")) == null) {
            BitmapFont.localeIndex = 0;
         } else {
            BitmapFont.localeIndex = 0;

            while(BitmapFont.localeIndex < BitmapFont.localeCount && !locale.startsWith(BitmapFont.locales[BitmapFont.localeIndex])) {
               ++BitmapFont.localeIndex;
            }

            if(BitmapFont.localeIndex >= BitmapFont.localeCount) {
               BitmapFont.localeIndex = 0;
            }
         }

         return true;
      }
   }

   /**
    * Values without "jad:" come back unchanged. "jad:NAME" returns the application property NAME,
    * or null if it is absent. "jad:NAME|PREFIX" with a non-blank prefix returns PREFIX + "&url=" +
    * the encoded property, or the property alone when that string would exceed 128 characters. For
    * example, property "a b" with prefix "x?q=1" gives "x?q=1&url=a+b".
    */
   private static String resolveUrl(String value) {
      if(!value.startsWith("jad:")) {
         return value;
      } else {
         String reference;
         int separator = (reference = value.substring(4)).lastIndexOf(124);
         if(separator != -1 && reference.substring(separator + 1).trim().length() != 0) {
            String propertyName = reference.substring(0, separator);
            String prefix = reference.substring(separator + 1);
            String property;
            if((property = midlet.getAppProperty(propertyName)) == null) {
               return null;
            } else {
               String url;
               return (url = prefix + "&url=" + urlEncode(property)).length() > 128?property:url;
            }
         } else {
            String propertyName = separator == -1?reference:reference.substring(0, separator);
            return midlet.getAppProperty(propertyName);
         }
      }
   }

   /**
    * Spaces become '+', and letters, digits, '-', '_' and '.' are kept. Any other character
    * becomes '%' plus its code in uppercase hex without zero padding, so '/' becomes "%2F".
    */
   private static String urlEncode(String text) {
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < text.length(); ++i) {
         char ch;
         if((ch = text.charAt(i)) == 32) {
            buffer.append("+");
         } else if((ch < 48 || ch > 57) && (ch < 65 || ch > 90) && (ch < 97 || ch > 122)) {
            if(ch == 45 || ch == 95 || ch == 46) {
               buffer.append(ch);
            } else {
               buffer.append("%");
               buffer.append(Integer.toHexString(ch).toUpperCase());
            }
         } else {
            buffer.append(ch);
         }
      }

      return buffer.toString();
   }

   /**
    * Reads a short count, then that many modified-UTF-8 strings.
    */
   private static String[] readStringArray(DataInputStream stream) throws IOException {
      int count;
      String[] strings = new String[count = stream.readShort()];

      for(int i = 0; i < count; ++i) {
         strings[i] = stream.readUTF();
      }

      return strings;
   }

   /**
    * Reads /lang again, skips the language list and looks for the keys demoMsg__ and demoURL__
    * followed by the current locale in lower case. loadLanguage must have filled
    * BitmapFont.locales first.
    */
   public static void loadDemoStrings() {
      InputStream langInput = midlet.getClass().getResourceAsStream("/lang");

      try {
         DataInputStream langStream = new DataInputStream(langInput);
         short localeCount = langStream.readShort();

         // skip the language list
         for(int i = 0; i < localeCount; ++i) {
            // Each code is stored as a 2-byte length plus its bytes, so skipping the length read
            // here passes over one string.
            langStream.skip(langStream.readShort());
         }

         String messageKey = "demoMsg__" + BitmapFont.locales[BitmapFont.localeIndex].toLowerCase();
         String urlKey = "demoURL__" + BitmapFont.locales[BitmapFont.localeIndex].toLowerCase();
         BitmapFont.demoMessage = null;
         BitmapFont.demoUrl = null;

         // This loop also ends only by the end-of-stream exception. It leaves demoMessage or
         // demoUrl null when their key is absent.
         while(true) {
            String key = langStream.readUTF();
            if(messageKey.equals(key)) {
               BitmapFont.demoMessage = langStream.readUTF();
            }

            if(urlKey.equals(key)) {
               BitmapFont.demoUrl = resolveUrl(langStream.readUTF());
            }
         }
      } catch (Exception e) {
         ;
      } finally {
         try {
            if(langInput != null) {
               langInput.close();
            }
         } catch (Exception e) {
            ;
         }
      }

   }
}
