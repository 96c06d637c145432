/*
 * Runs the exploration part of the game. It loads a level's areas, objects and event scripts from
 * the shared SpriteCache and moves the Hero across a tile grid. Scripts fire on area entry, tile
 * taps, item checks, battles and variable changes. The host calls handleCommand to start, continue
 * or load, then calls handleInput, tick and paint each frame; a script action that waits sets
 * state, and handleInput or tick later resumes it through advanceScript. The map, its fog,
 * markers, pause menus and popups are painted from state kept in menuState, state, the scratch
 * fields posX and posY, and the current area index.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In every per-area grid the first index is the tile x and the second is the tile y: isFree and
 * updateNearby compare them with player.posX and player.posY. Loops below that name the first
 * index row are therefore walking x.
 */
public final class Actor implements CharacterNames {

    /**
     * 0 is the map; 1 to 5 are pause-menu pages stepped with keys 5 and 6; 6 shows the item-use
     * message; 7 is the stat-point screen; 8 is the level select opened by openLevelSelect.
     */
    public int menuState;
    /**
     * Popup drawn over the map or the area title; null when none is shown, and the map branch of
     * handleInput gives it all keys while it is set.
     */
    public TextPopup dialog;
    /**
     * Step per direction index: 0 and 1 change y by -1 and +1, 2 and 3 change x by -1 and +1.
     */
    public byte[] dirX, dirY;
    /**
     * Advanced once per updateObjects call and passed to the draw calls to pick animation frames.
     */
    public int animFrame;
    public Hero player;
    private SpriteCache world;
    private MainGame host;
    private int topMargin;
    private int offsetX;
    private int viewWidth;
    private int viewHeight;
    /**
     * 32 script variables, set by action 0, incremented by 25, decremented by 26, tested by
     * condition 6 and stored whole in the save.
     */
    private byte[] variables;
    // Argument counts of the script conditions, indexed by condition code.
    private byte[] conditionArgCounts;
    // Argument counts of the script actions, indexed by action code.
    private byte[] actionArgCounts;
    /**
     * Row 0 holds the first stage id of each level and row 1 holds that level's area count, so a
     * level's stages are first to first+count-1.
     */
    private short[][] levelInfo;
    private int levelIndex;
    /**
     * Static, so it survives a new Actor; the area index is always derived as stageId minus the
     * level's first stage id.
     */
    private static int stageId;
    /**
     * Layout {left, 0, viewWidth, viewHeight, map pixel width, map pixel height, originX,
     * originY}; entries 6 and 7 are added to world pixel positions when drawing, and
     * DrawUtil.clampCamera rewrites them.
     */
    private int[] cameraRect;
    /**
     * Holds {int[] info, Image, Graphics}; info[0] is the 24 px tile size and info[3] and info[4]
     * are the buffer size in tiles.
     */
    private Object[] offscreenBuffer;
    /**
     * Per area, a tile grid of Pair; a tile whose first value is 10 or more blocks movement in
     * isFree.
     */
    private Object[][][] tileTypes;
    /**
     * Per area, a grid of Stats objects, or null for an empty cell. An object with inactive 0 is
     * active. Only active objects are updated, drawn or tappable.
     */
    private Object[][][] objects;
    /**
     * Per area, a script table. Even entries are headers: a state at index 0 (0 runs once, 1
     * repeats, 2 is spent), the trigger at index 1, then conditions. The entry after each header
     * is its action list.
     */
    private short[][][] scriptTables;
    private short[][] scripts;
    /**
     * Cells holding a type 2 object with id 0 that fitsBox accepts; paint skips objects and
     * shading on these cells.
     */
    private boolean[][] hidden;
    private boolean needsRedraw;
    /**
     * One byte per area read from the level resource. A negative value makes the area dark with
     * fog, and the low seven bits are the tile type passed to battles.
     */
    private byte[] areaFlags;
    private int areaIndex;
    /**
     * Odd index into scripts of the action list being run, or 0 when no script is running.
     * tryScripts skips the header just before it, so a running script cannot restart itself.
     */
    private int scriptIndex;
    private int scriptStep;
    /**
     * -1 when free to move; otherwise the code of the script action the actor is waiting on (1, 2,
     * 7, 12, 13, 15, 22, 23, 29, 31, 35).
     */
    private int state;
    /**
     * Scratch value reused by many paths: item index, dialog page, menu row, tapped object id for
     * condition 5, camera target pixel or curtain width. updateNearby saves and restores it.
     */
    private int posX;
    private int posY;
    private String[] labels;
    private String[] itemNames;
    private String[] areaNames;
    /**
     * Index into areaNames of the name shown when the pause menu opens; set by action 21 and
     * saved.
     */
    private int locationIndex;
    private String[] menuTitles;
    private String[] statLabels;
    private String[] sideLabels;
    private String[] dialogTexts;
    private String message;
    /**
     * Remembered reveal per tile in dark areas (0 unseen, 1 dim, 2 seen); null in lit areas, which
     * paint uses to skip fog.
     */
    private byte[][] visibility;
    /**
     * Light around the player, same 0 to 2 scale; paint shades each tile by the larger of this and
     * visibility.
     */
    private byte[][] lightMap;
    /**
     * Items per page in menu pages 3 to 5; computed when one of them is entered.
     */
    private int rowsPerPage;
    private byte[] itemList;
    /**
     * Icon shown above the player; -1 for none. tick clears it one second after timerStart.
     */
    private int highlightIcon;
    private long timerStart;
    /**
     * Set by paint when a type 6 object is drawn; until then updateObjects skips the collision
     * search.
     */
    private boolean sawMonster;
    /**
     * Defense value of the last mover touched; tick runs trigger 4 scripts once with it, then
     * resets it to 0.
     */
    private int lastHit;
    /**
     * Tile x,y pairs to draw a marker over; the first -1 ends the list, and 32 bytes hold at most
     * 16 pairs.
     */
    private byte[] nearbyTiles;
    /**
     * Target tile of the guide arrow; -1 hides it. Set by action 28, cleared on area entry, and
     * saved.
     */
    private byte cursorX;
    private byte cursorY;
    private int facing;
    private IconRingAnimation effect;
    private boolean fadeOut;
    /**
     * Reveal events packed as area in bits 12 and up, then two 6-bit fields; enterArea replays the
     * ones for its area, so each field must stay below 64.
     */
    private short[] events;
    private byte eventCount;
    /**
     * Asks for an autosave once the running script ends, or at area entry when no entry script
     * starts.
     */
    private boolean saveAfterScript;
    /**
     * Text set and page of the popup chain started by showTextSet.
     */
    private int dialogTextSet;
    private int dialogIndex;
    /**
     * Level-select entries; the leading digit minus one gives the level index, and levelIds holds
     * the stage id at the same position.
     */
    private static final String[] levelNames = {
            "1-Caspian room", "1-Inner Hallway", "1-Outer Hallway", "1-Cornelius Room",
            "1-Library", "1-Garden", "1-Courtyard", "2-Outer Woods", "2-Inner Woods",
            "2-Inner Forest", "2-Patterwieg Place", "2-Glenstorm Place", "2-Outer Forest",
            "2-Asterius Place", "2-Dancing Lawn", "3-Entrance", "3-Field One",
            "3-Field Two", "3-Cave One", "3-Cave Two", "3-Stone Table", "4-Balcony",
            "4-Cornelius Room", "4-Outer Hallway", "4-Prison", "4-Miraz Room",
            "4-Courtyard", "5-Small Cave", "5-Field", "5-Forest", "5-Circle",
            "5-Entrance", "5-Big Cave",
    };
    private static final int[] levelIds = {
            0xC, 0xD, 0xE, 0xF, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15,
            0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B, 0x1C, 0x1D, 0x1E, 0x1F,
            0x20, 0x29, 0x2A, 0x2B, 0x2C, 0x2D, 0x2E, 0x35, 0x36, 0x37,
            0x38, 0x39, 0x3A,
    };
    private static final String[] altLevelNames = {
            "1-Beach", "1-Orchard", "1-Maze", "1-Ruin", "1-Treasure Room",
            "1-River Mouth", "2-River Bank", "2-Dark Woods", "2-Beruna Woods",
            "2-Fords of Beruna", "2-Gorge", "2-Outer Forest", "3-Balcony",
            "3-Cornelius Room", "3-Inner Hallway", "3-Miraz Zoom", "3-Courtyard 2",
            "3-Courtyard 1", "3-Dungeon", "3-Outer Hallway", "4-Talking", "4-Field One",
            "4-Field Two", "4-Row 1", "3-Row 2", "3-Stone Table", "5-Talking two",
            "5-Talking One", "5-Big Talking", "5-Big How", "5-How One",
    };
    private static final int[] altLevelIds = {
            0x0, 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0x9,
            0xA, 0xB, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28,
            0x2F, 0x30, 0x31, 0x32, 0x33, 0x34, 0x3B, 0x3C, 0x3D, 0x3E,
            0x3F, 0x40,
    };
    /**
     * Selected entry in menuItems; wraps at both ends in handleInput.
     */
    private int menuCursor = 0;
    private String[] menuItems = levelNames;
    private int[] menuIds = levelIds;

    // The x and y arguments are not used: the view always starts at the left edge below the top bar.
    public Actor(MainGame host, int x, int y, int width, int height, short[][] levelInfo) {
        // The map view starts 19 px down, under the bar that paintHud fills.
        this.host = host;
        this.offsetX = 0;
        this.topMargin = 19;
        this.viewWidth = width;
        this.viewHeight = height;
        this.levelInfo = levelInfo;
        // Direction tables; index 0 to 3 match the facing values used by the marker code in paint.
        this.dirX = new byte[4];
        this.dirX[0] = 0;
        this.dirX[1] = 0;
        this.dirX[2] = -1;
        this.dirX[3] = 1;
        this.dirY = new byte[4];
        this.dirY[0] = -1;
        this.dirY[1] = 1;
        this.dirY[2] = 0;
        this.dirY[3] = 0;
        // Fixed sizes: 32 variables, 16 marker pairs and 16 reveal events.
        this.variables = new byte[32];
        this.nearbyTiles = new byte[32];
        this.events = new short[16];
        // Both tables below are taken once here, and tryScripts and advanceScript index them by
        // code.
        this.world = SpriteCache.getInstance();
        this.conditionArgCounts = this.world.getConditionArgCounts();
        this.actionArgCounts = this.world.getActionArgCounts();
    }

    /**
     * Drops the per-area grids and script tables; the next loadLevel(true) rebuilds them, and
     * saveGame needs them present.
     */
    public final void clearTables() {
        if (this.tileTypes != null) {
            this.tileTypes = null;
            this.objects = null;
            this.scriptTables = null;
        }
    }

    /**
     * Drops the offscreen tile buffer and camera so the next enterArea makes new ones.
     */
    private void clearOffscreen() {
        if (this.offscreenBuffer != null) {
            this.offscreenBuffer = null;
            this.cameraRect = null;
            this.hidden = null;
        }
    }

    /**
     * True when no script action is waiting.
     */
    public final boolean isIdle() {
        return this.state == -1;
    }

    public final void setPlayer(Hero hero) {
        this.player = null;
        this.player = hero;
    }

    /**
     * Writes in this order: hero kind, hero data, variables, level, stage, location, marker x, y
     * and direction, one object block per area, one state byte per script header, the events, then
     * the music id. The parameter is not read.
     */
    public final void saveGame(boolean unused) {
        byte[] data = XMain.gameData;
        data[0] = ((byte) this.player.kind);
        int pos = MainGame.copyBytesTo(data, this.player.save(data, 1), this.variables);
        data[pos++] = ((byte) this.levelIndex);
        data[pos++] = ((byte) stageId);
        data[pos++] = ((byte) this.locationIndex);
        data[pos++] = this.cursorX;
        data[pos++] = this.cursorY;
        data[pos++] = ((byte) this.facing);
        // Each area block starts with its byte length and object count, filled in after the loop.
        // Type 2 objects with id 0 are not written, since enterArea treats them as fixed
        // scenery.
        for (int area = 0; area < this.objects.length; ++area) {
            int blockStart = pos;
            pos += 2;
            byte count = 0;
            for (int row = 0; row < this.objects[area].length; ++row) {
                for (int col = 0; col < this.objects[area][row].length; ++col) {
                    Stats obj = (Stats) this.objects[area][row][col];
                    if ((obj != null) && ((obj.id > 0) || (obj.getType() != 2))) {
                        ++count;
                        data[pos++] = ((byte) row);
                        data[pos++] = ((byte) col);
                        data[pos++] = ((byte) obj.getType());
                        pos = obj.write(data, pos);
                    }
                }
            }
            // The length covers the two header bytes too; for example, three objects of 5 bytes
            // each give 2 + 15 = 17.
            data[blockStart] = ((byte) (pos - blockStart));
            data[(blockStart + 1)] = count;
        }
        // Only script states are kept; a spent one-shot (2) stays spent after loading.
        for (int area = 0; area < this.scriptTables.length; ++area) {
            short[][] areaScripts = this.scriptTables[area];
            for (int n = 0; n < areaScripts.length; n += 2) {
                data[pos++] = ((byte) areaScripts[n][0]);
            }
        }
        data[pos++] = this.eventCount;
        // Each event is stored high byte first, the order loadGame rebuilds.
        for (int n = 0; n < this.eventCount; ++n) {
            data[pos++] = ((byte) (this.events[n] >> 8));
            data[pos++] = ((byte) this.events[n]);
        }
        data[pos++] = ((byte) XMain.musicId);
        XMain.gameDataLength = ((short) pos);
        MainGame game = this.host;
        // The first save takes a different host path from later ones; either way pendingSave is
        // then cleared.
        if ((MainGame.progressFlags & 0x3) == 0) {
            game.setProgress(((byte) 1));
        } else {
            game.recordSave();
        }
        MainGame.pendingSave = false;
    }

    /**
     * 0 and 1 start fresh at level 0 or 5 (the second hero's levels are offset by five, as in the
     * level select). 2 loads the save. 3 reloads the level without rebuilding areas and opens the
     * stat-point screen. 4 starts the next level.
     */
    public final void handleCommand(int command) {
        switch (command) {
            case 0:
                this.locationIndex = 0;
                this.startLevel(0);
                return;
            case 1:
                this.locationIndex = 0;
                this.startLevel(5);
                return;
            case 2: {
                this.resetState();
                byte[] data = XMain.gameData;
                // The hero is rebuilt from the saved kind before anything else reads this.player.
                this.setPlayer(this.host.createHero(data[0]));
                int pos = MainGame.copyBytesFrom(data, this.player.load(data, 1), this.variables);
                this.levelIndex = data[pos++];
                stageId = data[pos++];
                this.locationIndex = data[pos++];
                this.cursorX = data[pos++];
                this.cursorY = data[pos++];
                this.facing = data[pos++];
                // The grids must be rebuilt from level data before loadGame overwrites the saved
                // objects and states in them.
                this.loadLevel(true);
                pos = this.loadGame(data, pos);
                XMain.musicId = data[pos];
                this.enterArea(false);
                return;
            }
            case 3:
                this.loadLevel(false);
                this.enterArea(false);
                this.openStatPoints();
                return;
            case 4:
                this.startLevel(this.levelIndex + 1);
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors saveGame. In each area it first removes every object that saveGame would have
     * written, then recreates the saved ones by type code. Types 3 to 6 get their own classes, and
     * any other code gets a plain Stats.
     */
    private int loadGame(byte[] data, int pos) {
        for (int area = 0; area < this.objects.length; ++area) {
            // skip the block length
            pos++;
            for (int row = 0; row < this.objects[area].length; ++row) {
                for (int col = 0; col < this.objects[area][row].length; ++col) {
                    Stats obj = (Stats) this.objects[area][row][col];
                    if ((obj != null) && ((obj.id > 0) || (obj.getType() != 2))) {
                        this.clearObject(area, row, col);
                    }
                }
            }
            // The count byte follows the length byte skipped above.
            int count = data[pos++];
            for (int n = 0; n < count; ++n) {
                int row = data[pos++];
                int col = data[pos++];
                Stats obj;
                switch (data[pos++]) {
                    case 3:
                        obj = new DelayedAction();
                        break;
                    case 4:
                        obj = new OneShot();
                        break;
                    case 5:
                        obj = new OptionItem();
                        break;
                    case 6:
                        obj = new Mover();
                        break;
                    default:
                        obj = new Stats();
                        break;
                }
                pos = obj.read(data, pos);
                this.objects[area][row][col] = obj;
            }
        }
        for (int area = 0; area < this.scriptTables.length; ++area) {
            short[][] areaScripts = this.scriptTables[area];
            for (int n = 0; n < areaScripts.length; n += 2) {
                areaScripts[n][0] = data[pos++];
            }
        }
        this.eventCount = data[pos++];
        for (int n = 0; n < this.eventCount; ++n) {
            // The low byte is masked so its sign does not spread into the high byte.
            this.events[n] = ((short) ((data[pos] << 8) | (data[(pos + 1)] & 0xFF)));
            pos += 2;
        }
        return pos;
    }

    /**
     * Clears events and script progress and returns to the map with no active highlight.
     */
    private void resetState() {
        this.eventCount = 0;
        for (int i = 0; i < this.events.length; ++i) {
            this.events[i] = 0;
        }
        this.menuState = 0;
        this.state = -1;
        this.scriptIndex = 0;
        this.highlightIcon = -1;
        this.lastHit = 0;
    }

    public final void exitToMenu() {
        this.host.setProgress(((byte) 3));
    }

    /**
     * Picks the level's first stage, then builds areas and enters with entry scripts.
     */
    private void startLevel(int level) {
        this.levelIndex = level;
        stageId = this.levelInfo[0][this.levelIndex];
        this.resetState();
        this.loadLevel(true);
        this.enterArea(true);
    }

    public final void clearLevelData() {
        this.areaFlags = null;
        this.visibility = null;
        this.lightMap = null;
        this.dialog = null;
        this.clearOffscreen();
    }

    /**
     * Marks the objects of every stage of the current level for loading, ids first to first+count-1.
     */
    public final void markStageObjects() {
        int first = this.levelInfo[0][this.levelIndex];
        int count = this.levelInfo[1][this.levelIndex];
        for (int n = 0; n < count; ++n) {
            this.world.markObject(n + first);
        }
    }

    /**
     * Clears the cache, marks all images and texts this level needs, then loads them in one
     * loadPending call. The text sets 1, 0 and 0x91+level become labels, item names and area
     * names. With createAreas false the existing grids are kept, which is how a continue keeps
     * saved objects.
     */
    private void loadLevel(boolean createAreas) {
        int first = this.levelInfo[0][this.levelIndex];
        int count = this.levelInfo[1][this.levelIndex];
        this.world.clearNeeded();
        MainGame.markSharedAssets();
        this.markStageObjects();
        this.player.writeAppearance(this.world);
        this.world.markVisible(0x11);
        this.world.markVisible(4);
        this.world.markVisible(0x14);
        this.world.markVisible(0x6B);
        this.world.markVisible(0x6A);
        this.world.markShortBlock(4);
        // loadArea also fills areaFlags and marks the images and texts each area lists.
        this.loadArea(first, count);
        this.world.markText(0);
        this.world.markText(1);
        this.world.markText(2);
        this.world.markText(0x91 + this.levelIndex);
        this.world.loadPending();
        this.labels = this.world.getTexts(1);
        this.itemNames = this.world.getTexts(0);
        this.areaNames = this.world.getTexts((0x91 + this.levelIndex));
        if (createAreas) {
            this.tileTypes = new Object[count][0][0];
            this.objects = new Object[count][0][0];
            this.scriptTables = new short[count][0][0];
            for (int n = 0; n < count; ++n) {
                int id = n + first;
                this.tileTypes[n] = this.world.getObjects(id)[0];
                this.objects[n] = this.world.getObjects(id)[1];
                this.scriptTables[n] = this.world.getEntityExtras(id);
            }
        }
    }

    /**
     * Low seven bits of the area byte; the sign bit only marks darkness.
     */
    private short currentTileType() {
        return ((short) (this.areaFlags[this.areaIndex] & 0x7F));
    }

    /**
     * Switches to the area of stageId. It builds the fog maps, recenters the camera, reuses or
     * creates the offscreen buffer and recomputes hidden. With bAreaOnEntry it also clears script
     * progress and the marker, stops queued movement and runs trigger 0 scripts.
     */
    private void enterArea(boolean bAreaOnEntry) {
        this.visibility = null;
        this.lightMap = null;
        this.sawMonster = false;
        this.areaIndex = stageId - this.levelInfo[0][this.levelIndex];
        this.scripts = this.scriptTables[this.areaIndex];
        // a negative area flag marks a dark area with fog of war
        boolean isDark = (this.areaFlags[this.areaIndex] < 0);
        if (isDark) {
            int hh = this.tileTypes[this.areaIndex].length;
            int ww = this.tileTypes[this.areaIndex][0].length;
            this.visibility = new byte[hh][ww];
            // Replays recorded reveals for this area so earlier discoveries stay visible after
            // leaving and returning.
            for (int n = 0; n < this.eventCount; ++n) {
                short event = this.events[n];
                if ((event >> 12) == this.areaIndex) {
                    this.revealAround((event >> 6) & 0x3F, event & 0x3F);
                }
            }
            this.lightMap = new byte[hh][ww];
            this.updateLight();
        }
        int mapWidth = this.tileTypes[this.areaIndex].length;
        int mapHeight = this.tileTypes[this.areaIndex][0].length;
        int left = this.offsetX;
        int width = this.viewWidth;
        int height = this.viewHeight;
        int pixelHeight = mapHeight * 24;
        int pixelWidth = mapWidth * 24;
        int originX = left;
        int originY = 0;
        // A map narrower than the view is centred; for example, a 240 px view and 8 columns (192
        // px) give originX = 24.
        if (width > pixelWidth) {
            originX += (width - pixelWidth) / 2;
        }
        if (height > pixelHeight) {
            originY = 0 + ((height - pixelHeight) / 2);
        }
        this.cameraRect = new int[]{left, 0, width, height, pixelWidth, pixelHeight, originX, originY};
        DrawUtil.clampCamera(this.cameraRect, this.player.getCenterX(), this.player.getCenterY());
        if (this.offscreenBuffer == null) {
            // The buffer is sized from XMain.height, so it is set to the view height for the call
            // and restored after.
            int originalViewHeight = XMain.height;
            XMain.height = this.viewHeight;
            int[] bufferInfo = new int[5];
            bufferInfo[0] = 24;
            bufferInfo[1] = 0x7FFFFFFF;
            bufferInfo[2] = 0x7FFFFFFF;
            bufferInfo[3] = (XMain.width / 24);
            bufferInfo[4] = (XMain.height / 24);
            Image bufferImage = Image.createImage((24 * bufferInfo[3]), (24 * bufferInfo[4]));
            this.offscreenBuffer = new Object[]{bufferInfo, bufferImage, bufferImage.getGraphics()};
            XMain.height = originalViewHeight;
        } else {
            // On reuse only the two cached position entries are reset to the same values used at
            // creation.
            int[] bufferInfo = (int[]) this.offscreenBuffer[0];
            bufferInfo[1] = 0x7FFFFFFF;
            bufferInfo[2] = 0x7FFFFFFF;
        }
        Object[][] objectMap = this.objects[this.areaIndex];
        this.hidden = new boolean[mapWidth][mapHeight];
        for (int row = 0; row < mapWidth; row++) {
            for (int col = 0; col < mapHeight; col++) {
                Stats stat = (Stats) objectMap[row][col];
                if ((stat != null) && (stat.id == 0) && (stat.getType() == 2)) {
                    this.hidden[row][col] = this.world.fitsBox(24, stat, 2);
                }
            }
        }
        if (bAreaOnEntry) {
            this.state = -1;
            this.scriptIndex = 0;
            this.cursorY = -1;
            this.cursorX = -1;
            this.player.setQueuedMove(XMain.INPUT_NONE);
            boolean started = this.tryScripts(0, true);
            // When an entry script starts, the save waits until it ends in advanceScript.
            if ((this.saveAfterScript) && (!started)) {
                this.saveAfterScript = false;
                this.saveGame(true);
            }
        }
    }

    /**
     * Dispatches on menuState, then on the waiting script state. Keys 7 and 4 advance, 3 goes
     * back, 1 opens or confirms, 2 closes, and 5 and 6 switch menu pages.
     */
    public final void handleInput(int key, int heldInput) {
        switch (this.menuState) {
            case 0:
                switch (this.state) {
                    case -1:
                        if (this.dialog != null) {
                            if ((key == XMain.INPUT_FIRE) || (key == XMain.INPUT_DOWN)) {
                                if (this.dialog.advancePage()) {
                                    this.dialog = null;
                                    // In dialog-check mode the chain runs through every page of
                                    // every text set, moving to the next set through showTextSet
                                    // until the last cache set is shown.
                                    if (XMain.checkDialogs) {
                                        if (++this.dialogIndex < this.dialogTexts.length) {
                                            this.dialog = new TextPopup(0, this.dialogTexts[this.dialogIndex], XMain.width, MainGame.playAreaHeight);
                                        } else if (this.dialogTextSet < (this.world.texts.length - 1)) {
                                            this.showTextSet((this.dialogTextSet + 1));
                                        } else {
                                            XMain.checkDialogs = false;
                                        }
                                    }
                                }
                            } else if (key == XMain.INPUT_UP) {
                                this.dialog.retreatPage();
                            }
                            this.needsRedraw = true;
                            break;
                        }
                        if (key == XMain.INPUT_OK) {
                            this.menuState = 1;
                            this.posX = 0;
                            // Names longer than five characters also get a popup that keys 3 and 4
                            // can page.
                            String areaName = this.areaNames[this.locationIndex];
                            if (areaName.length() > 5) {
                                this.dialog = new TextPopup(areaName, this.viewWidth, MainGame.playAreaHeight, MainGame.getStepY(1) + 19, 3);
                            }
                            this.menuTitles = MainGame.splitLines(this.labels[14]);
                            this.statLabels = MainGame.splitLines(this.labels[15]);
                            this.needsRedraw = true;
                            break;
                        }
                        // A key value wins; otherwise heldInput 3 to 6 are taken as held movement,
                        // and -1 stops the hero.
                        int move = -1;
                        if (key != XMain.INPUT_NONE) {
                            move = key;
                        } else if ((heldInput >= 3) && (heldInput <= 6)) {
                            move = heldInput;
                        }
                        this.player.setQueuedMove(move);
                        break;
                    case 2:
                        if (key == XMain.INPUT_FIRE) {
                            // Item-check mode steps through every item name instead of resuming a
                            // script.
                            if (XMain.checkItems) {
                                if (this.posX < (this.itemNames.length - 1)) {
                                    this.giveItem((this.posX + 1));
                                } else {
                                    XMain.checkItems = false;
                                }
                            } else if (!this.tryScripts(3, true)) {
                                this.advanceScript();
                            }
                            this.needsRedraw = true;
                        }
                        break;
                    case 7:
                        // Pages through dialogTexts, then resumes the script after the last one.
                        if ((key == XMain.INPUT_FIRE) || (key == XMain.INPUT_DOWN)) {
                            if (this.dialog.advancePage()) {
                                this.dialog = null;
                                ++this.posX;
                                if (this.posX < this.dialogTexts.length) {
                                    this.dialog = new TextPopup(0, this.dialogTexts[this.posX], this.viewWidth, MainGame.playAreaHeight);
                                } else {
                                    this.advanceScript();
                                }
                            }
                            this.needsRedraw = true;
                        } else if (key == XMain.INPUT_UP) {
                            this.dialog.retreatPage();
                        }
                        break;
                    case 29:
                        if (key == XMain.INPUT_FIRE) {
                            this.openStatPoints();
                        }
                        break;
                    case 31:
                        if (key == XMain.INPUT_FIRE) {
                            this.advanceScript();
                            this.needsRedraw = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                if (key != XMain.INPUT_NONE) {
                    switch (key) {
                        case XMain.INPUT_OK:
                        case XMain.INPUT_FIRE:
                            // Only page 4 uses items; using one shows the result in state 6.
                            if ((this.menuState == 4) && (this.itemList.length > 0)) {
                                byte item = this.itemList[this.posX];
                                this.message = this.player.spendAndDescribe(item, betweenHash(this.itemNames[item]));
                                this.menuState = 6;
                                this.needsRedraw = true;
                                if (this.player.getItemCount(item) == 0) {
                                    // A used-up item is cut out of the list. For example, [a, b,
                                    // c] with posX 2 gives [a, b], and posX drops to 1 so it stays
                                    // in range.
                                    byte[] remaining = new byte[(this.itemList.length - 1)];
                                    if (remaining.length > 0) {
                                        System.arraycopy(this.itemList, 0, remaining, 0, this.posX);
                                        System.arraycopy(this.itemList, (this.posX + 1), remaining, this.posX, remaining.length - this.posX);
                                        if (this.posX == remaining.length) {
                                            --this.posX;
                                        }
                                    }
                                    this.itemList = null;
                                    this.itemList = remaining;
                                }
                            }
                            break;
                        case XMain.INPUT_CANCEL:
                            this.itemList = null;
                            this.dialog = null;
                            this.menuTitles = null;
                            this.statLabels = null;
                            this.menuState = 0;
                            this.needsRedraw = true;
                            break;
                        case XMain.INPUT_UP:
                        case XMain.INPUT_DOWN:
                            switch (this.menuState) {
                                case 1:
                                    if (this.dialog != null) {
                                        if (key == XMain.INPUT_UP) {
                                            this.dialog.retreatPage();
                                        } else {
                                            this.dialog.advancePage();
                                        }
                                    }
                                    break;
                                case 3:
                                case 5: {
                                    int lastPage;
                                    // Pages 3 and 5 scroll by page, so posX is a page number
                                    // there; an empty list has one page, page 0.
                                    if (this.itemList.length == 0) {
                                        lastPage = 0;
                                    } else {
                                        lastPage = ((this.itemList.length - 1) / this.rowsPerPage);
                                    }
                                    this.posX = this.stepIndex(this.posX, 0, lastPage, key == XMain.INPUT_DOWN);
                                    break;
                                }
                                case 4:
                                    this.posX = this.stepIndex(this.posX, 0, (this.itemList.length - 1), key == XMain.INPUT_DOWN);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case XMain.INPUT_LEFT:
                        case XMain.INPUT_RIGHT: {
                            // stepIndex does not wrap, so keys 5 and 6 stop at pages 1 and 5.
                            int nextMenu = this.stepIndex(this.menuState, 1, 5, key == XMain.INPUT_RIGHT);
                            if (nextMenu != this.menuState) {
                                this.menuState = nextMenu;
                                this.posX = 0;
                                if ((this.menuState == 3) || (this.menuState == 4) || (this.menuState == 5)) {
                                    // Page 3 has a one-line title and pages 4 and 5 two lines. A
                                    // remainder under 11 px drops a row: 200 px gives 6 rows,
                                    // while 190 px gives 6 rows minus one, 5.
                                    int titleRows = (this.menuState == 3) ? 1 : 2;
                                    int space = MainGame.playAreaHeight - 19 - MainGame.getStepY(titleRows);
                                    this.rowsPerPage = space / 31;
                                    if (space % 31 < 11) {
                                        --this.rowsPerPage;
                                    }
                                    // Each page lists only slots matching its filter letter, in
                                    // order for pages 3, 4 and 5.
                                    String[] filters = new String[]{"K", "R", "A"};
                                    this.itemList = null;
                                    this.itemList = this.player.findItemsByPrefix(filters[(this.menuState - 3)], this.itemNames);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            case 6:
                if ((key == XMain.INPUT_FIRE) || (key == XMain.INPUT_CANCEL)) {
                    this.menuState = 4;
                    this.needsRedraw = true;
                }
                break;
            case 7:
                if (key != XMain.INPUT_NONE) {
                    // posX 0 to 2 picks the stat to raise; a successful raise sets posX to 3,
                    // after which only key 1 closes the screen.
                    if (this.posX < 3) {
                        switch (key) {
                            case XMain.INPUT_OK:
                            case XMain.INPUT_FIRE:
                                if (this.player.raiseStat(this.posX)) {
                                    this.posX = 3;
                                    this.needsRedraw = true;
                                }
                                break;
                            case XMain.INPUT_UP:
                                if (this.posX > 0) {
                                    --this.posX;
                                    this.needsRedraw = true;
                                }
                                break;
                            case XMain.INPUT_DOWN:
                                if (this.posX < 2) {
                                    ++this.posX;
                                    this.needsRedraw = true;
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (key == XMain.INPUT_OK) {
                        this.menuState = 0;
                        this.sideLabels = null;
                        // Closing may start a trigger 7 script; otherwise the waiting script
                        // continues.
                        if (!this.tryScripts(7, true)) {
                            this.advanceScript();
                        }
                    }
                }
                break;
            case 8:
                this.needsRedraw = true;
                if (key == XMain.INPUT_UP) {
                    --this.menuCursor;
                    if (this.menuCursor < 0) {
                        this.menuCursor = (this.menuItems.length - 1);
                    }
                } else if (key == XMain.INPUT_DOWN) {
                    ++this.menuCursor;
                    if (this.menuCursor >= this.menuItems.length) {
                        this.menuCursor = 0;
                    }
                } else if ((key == XMain.INPUT_FIRE) || (key == XMain.INPUT_NUM5)) {
                    int selected = this.menuCursor;
                    stageId = this.menuIds[selected];
                    // Level index from the entry's leading digit; the second hero's levels sit
                    // five places later.
                    this.levelIndex = (Integer.parseInt(this.menuItems[selected].substring(0, 1)) - 1);
                    if (this.player.kind == 1) {
                        this.levelIndex += 5;
                    }
                    // An offset past the level's area count moves on to the next level and its
                    // first stage.
                    if ((stageId - this.levelInfo[0][this.levelIndex]) >= this.levelInfo[1][this.levelIndex]) {
                        ++this.levelIndex;
                        stageId = this.levelInfo[0][this.levelIndex];
                    }
                    this.resetState();
                    this.loadLevel(true);
                    this.clearOffscreen();
                    int startX = 10;
                    int startY = 5;
                    // Fixed start tiles. Stage 17 falls through, so it gets startY 8 and startX
                    // 13.
                    switch (stageId) {
                        case 16:
                            startY = 14;
                            break;
                        case 17:
                            startY = 8;
                        case 26:
                            startX = 13;
                            break;
                        default:
                            break;
                    }
                    this.player.place(startX, startY, 0);
                    this.enterArea(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves value one step toward maxVal or minVal without passing them, and asks for a redraw
     * only when it changed.
     */
    private int stepIndex(int value, int minVal, int maxVal, boolean direction) {
        if (direction && value < maxVal) {
            value++;
            this.needsRedraw = true;
        } else if (!direction && value > minVal) {
            value--;
            this.needsRedraw = true;
        }
        return value;
    }

    /**
     * True on the map and on the stat-point screen.
     */
    public final boolean isInteractive() {
        if ((this.menuState != 0) && (this.menuState != 7)) {
            return false;
        }
        return true;
    }

    /**
     * Per frame: every active object is reset before any of them acts, so a change one object's
     * act makes is not undone by a later reset in the same frame. The hero then moves, and nearby
     * movers may start a battle.
     */
    private void updateObjects() {
        ++this.animFrame;
        int rows = this.objects[this.areaIndex].length;
        for (int row = 0; row < rows; ++row) {
            int cols = this.objects[this.areaIndex][row].length;
            for (int col = 0; col < cols; ++col) {
                Stats obj = (Stats) this.objects[this.areaIndex][row][col];
                if ((obj != null) && (obj.inactive == 0)) {
                    obj.reset();
                }
            }
        }
        for (int row = 0; row < rows; ++row) {
            int cols = this.objects[this.areaIndex][row].length;
            for (int col = 0; col < cols; ++col) {
                Stats obj = (Stats) this.objects[this.areaIndex][row][col];
                if ((obj != null) && (obj.inactive == 0)) {
                    obj.tryAct(this);
                }
            }
        }
        this.needsRedraw = true;
        boolean moved = this.player.updateMovement();
        // Movement may leave the exploration host state; the rest is then skipped.
        if (this.host.state != 3) {
            return;
        }
        this.needsRedraw |= moved;
        if (this.sawMonster) {
            int centerX = this.player.getCenterX();
            int centerY = this.player.getCenterY();
            // Checks a 5 by 5 tile square around the hero for active movers.
            for (int x = (this.player.posX - 2); x <= (this.player.posX + 2); ++x) {
                for (int y = (this.player.posY - 2); y <= (this.player.posY + 2); ++y) {
                    if ((x >= 0) && (y >= 0) && (x < this.objects[this.areaIndex].length) && (y < this.objects[this.areaIndex][0].length)) {
                        Stats obj = (Stats) this.objects[this.areaIndex][x][y];
                        if ((obj != null) && (obj.inactive == 0) && (obj.getType() == 6)) {
                            Mover mover = (Mover) obj;
                            int dx = mover.getOffsetX(this) + x * 24 + 12 - centerX;
                            int dy = mover.getOffsetY(this) + y * 24 + 12 - centerY;
                            // 1152 is 2 x 24 x 24, so a mover starts a battle when its centre is
                            // within one tile diagonal (about 34 px) of the hero's centre.
                            if (dx * dx + dy * dy <= 1152) {
                                // The mover is switched off and its id is kept for the
                                // trigger 4 scripts that tick runs after the battle.
                                mover.inactive = 1;
                                this.lastHit = mover.id;
                                byte[] enemies = new byte[1];
                                enemies[0] = ((byte) mover.agility);
                                this.host.startBattleFrom(this.player, this.currentTileType(), enemies, ((short) mover.enemyLevel));
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Advances timers and the waiting script action while on the map, and reports whether paint is
     * needed. A popup forces a redraw every tick.
     */
    public final boolean tick() {
        if (this.menuState == 0) {
            if ((this.highlightIcon >= 0) && ((System.currentTimeMillis() - this.timerStart) >= 1000L)) {
                this.highlightIcon = -1;
                this.needsRedraw = true;
            }
            switch (this.state) {
                case -1:
                    if (this.lastHit > 0) {
                        this.tryScripts(4, true);
                        this.lastHit = 0;
                    }
                    this.updateObjects();
                    break;
                case 1: {
                    // A result of -1 ends the walk; a direction 0 to 3 becomes move code 3 to 6,
                    // the range handleInput accepts.
                    int direction = this.player.directionTo(this.posX, this.posY);
                    if (direction == -1) {
                        this.advanceScript();
                        break;
                    }
                    if (direction >= 0) {
                        this.player.setQueuedMove((direction + 3));
                    }
                    this.updateObjects();
                    break;
                }
                // Camera focus holds for 250 ms before the script continues.
                case 12:
                    if ((System.currentTimeMillis() - this.timerStart) > 250L) {
                        this.advanceScript();
                        break;
                    }
                    this.updateObjects();
                    break;
                case 13: {
                    // Pans the view centre toward posX,posY by at most 8 px per axis per tick.
                    // When neither axis moves, the pan ends and the 250 ms hold follows. A target
                    // within 8 px, or one that clamping prevents reaching, ends the pan at once.
                    int startX = this.cameraOffsetX();
                    int startY = this.cameraOffsetY();
                    if (this.posX - startX > 8) {
                        DrawUtil.clampCamera(this.cameraRect, (startX + 8), startY);
                    } else if (startX - this.posX > 8) {
                        DrawUtil.clampCamera(this.cameraRect, (startX - 8), startY);
                    }
                    int newX = this.cameraOffsetX();
                    if (this.posY - startY > 8) {
                        DrawUtil.clampCamera(this.cameraRect, newX, (startY + 8));
                    } else if (startY - this.posY > 8) {
                        DrawUtil.clampCamera(this.cameraRect, newX, (startY - 8));
                    }
                    int newY = this.cameraOffsetY();
                    if ((startX == newX) && (startY == newY)) {
                        this.timerStart = System.currentTimeMillis();
                        this.state = 12;
                    } else {
                        this.needsRedraw = true;
                    }
                    this.updateObjects();
                    break;
                }
                case 15:
                    this.updateObjects();
                    break;
                case 22:
                    // Curtains close 4 px per tick from both sides; at half the view width the
                    // screen stays black through fadeOut.
                    this.posX += 4;
                    this.needsRedraw = true;
                    if (this.posX >= (this.viewWidth >> 1)) {
                        this.fadeOut = true;
                        this.advanceScript();
                    }
                    break;
                case 23:
                    // Curtains open again until the width reaches 0.
                    this.posX -= 4;
                    this.needsRedraw = true;
                    if (this.posX <= 0) {
                        this.advanceScript();
                    }
                    break;
                case 35:
                    this.needsRedraw = true;
                    if (this.effect.update()) {
                        this.effect = null;
                        this.advanceScript();
                    }
                    break;
                default:
                    break;
            }
        }
        if (this.dialog != null) {
            this.needsRedraw = true;
        }
        return this.needsRedraw;
    }

    /**
     * World pixel x at the centre of the view, since cameraRect[6] is added to world x when
     * drawing.
     */
    private int cameraOffsetX() {
        return (this.viewWidth / 2) - this.cameraRect[6];
    }

    private int cameraOffsetY() {
        return (this.viewHeight / 2) - this.cameraRect[7];
    }

    /**
     * Scans script headers in order and returns at the first that matches, starting it only when
     * run is true. A header qualifies when its state is below 2, its trigger equals trigger, and
     * it is not the running one. With run false it only probes, as updateNearby does.
     */
    public final boolean tryScripts(int trigger, boolean run) {
        boolean found = false;
        for (int n = 0; (n < this.scripts.length) && !found; n += 2) {
            short[] script = this.scripts[n];
            // The trigger code at index 1 is also read as the first condition, so its arguments
            // follow it directly.
            if (((n + 1) != this.scriptIndex) && (script[0] < 2) && (trigger == script[1])) {
                int pos = 1;
                while ((pos > 0) && (pos < script.length)) {
                    boolean matched = false;
                    // Condition 1 is an inclusive rectangle; 3, 6 and 7 compare item count, a
                    // variable or level with a mode; 4 tests lastHit and 5 tests posX. An unknown
                    // code fails the script.
                    switch (script[pos]) {
                        case 0:
                            matched = true;
                            break;
                        case 1:
                            matched = (this.player.posX >= script[(pos + 1)]) && (this.player.posY >= script[(pos + 2)])
                                    && (this.player.posX <= script[(pos + 3)]) && (this.player.posY <= script[(pos + 4)]);
                            break;
                        case 3:
                            matched = compare(this.player.getItemCount(script[(pos + 1)]), script[(pos + 2)], script[(pos + 3)]);
                            break;
                        case 4:
                            matched = (script[(pos + 1)] == this.lastHit);
                            break;
                        case 5:
                            matched = (this.posX == script[(pos + 1)]);
                            break;
                        case 6:
                            matched = compare(this.variables[script[(pos + 1)]], script[(pos + 2)], script[(pos + 3)]);
                            break;
                        case 7:
                            matched = compare(this.player.getLevel(), script[(pos + 1)], script[(pos + 2)]);
                            break;
                        default:
                            break;
                    }
                    if (matched) {
                        // Skips the condition code and its argument count taken from the table;
                        // pos 0 means failed.
                        pos += (this.conditionArgCounts[script[pos]] + 1);
                    } else {
                        pos = 0;
                    }
                }
                if (pos > 0) {
                    found = true;
                    if (run) {
                        this.scriptIndex = (n + 1);
                        this.scriptStep = 0;
                        // A run-once script is marked spent before its first action runs.
                        if (script[0] == 0) {
                            script[0] = 2;
                        }
                        this.runScript(this.scripts[this.scriptIndex], this.scriptStep);
                    }
                }
            }
        }
        return found;
    }

    /**
     * A tap on an active object first offers trigger 5 scripts with posX set to the object's
     * id; if none starts, the object handles the tap itself.
     */
    public final void onTileTap(int x, int y) {
        if ((x < 0) || (y < 0) || (x >= this.tileTypes[this.areaIndex].length)) {
            return;
        }
        if (y >= this.tileTypes[this.areaIndex][0].length) {
            return;
        }
        Stats obj = (Stats) this.objects[this.areaIndex][x][y];
        if ((obj == null) || (obj.inactive != 0)) {
            return;
        }
        this.posX = obj.id;
        if (this.tryScripts(5, true)) {
            return;
        }
        obj.onTap(this);
        this.updateNearby();
    }

    public final void showInfo(int index) {
        this.dialog = new TextPopup(0, this.world.getTexts(2)[index], this.viewWidth, MainGame.playAreaHeight);
    }

    public final boolean hasItem(int item) {
        if (this.player.getItemCount(item) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Removes one of the item and shows its icon above the hero for one second.
     */
    public final void spendItem(int item) {
        this.player.removeItem(item, 1);
        this.highlightIcon = item;
        this.timerStart = System.currentTimeMillis();
    }

    /**
     * Shows the found-item box and waits in state 2 for key 7. The item is added through addItem.
     */
    public final void giveItem(int item) {
        this.posX = item;
        this.message = this.labels[26] + " ";
        this.message = this.message + afterHash(this.itemNames[item]);
        this.player.addItem(item, 1);
        this.state = 2;
        this.needsRedraw = true;
    }

    /**
     * Runs the action at script[pos]. Actions that wait set state and return, and handleInput or
     * tick later calls advanceScript. The rest call advanceScript at once, which chains into the
     * next action. If an action's tryScripts call starts another script, that script replaces the
     * current one.
     */
    private void runScript(short[] script, int pos) {
        short tileType = this.currentTileType();
        switch (script[pos]) {
            case 0:
                // Variable changes give trigger 6 scripts a chance to run.
                this.variables[script[pos + 1]] = ((byte) script[pos + 2]);
                if (!this.tryScripts(6, true)) {
                    this.advanceScript();
                }
                break;
            case 1:
                this.posX = script[pos + 1];
                this.posY = script[pos + 2];
                this.state = 1;
                break;
            case 2:
                this.giveItem(script[pos + 1]);
                break;
            case 3:
                // Inside the same stage the hero is only moved. Another stage means a full area
                // entry, which resets script progress, so the current script ends there and a save
                // follows.
                if (stageId == script[pos + 1]) {
                    this.player.place(script[pos + 2], script[pos + 3], script[pos + 4]);
                    DrawUtil.clampCamera(this.cameraRect, this.player.getCenterX(), this.player.getCenterY());
                    this.advanceScript();
                } else {
                    this.saveAfterScript = true;
                    this.player.place(script[pos + 2], script[pos + 3], script[pos + 4]);
                    stageId = script[pos + 1];
                    this.clearOffscreen();
                    this.enterArea(true);
                }
                this.updateNearby();
                break;
            case 4:
                this.player.removeItem(script[pos + 1], 1);
                this.advanceScript();
                break;
            case 5:
            case 6: {
                // Action 5 activates the object (inactive 0) and action 6 deactivates it (inactive
                // 1); an unknown id changes nothing.
                Stats obj = this.findObject(script[pos + 1], null);
                if (obj != null) {
                    obj.inactive = script[pos] - 5;
                }
                this.advanceScript();
                break;
            }
            case 7:
                this.dialogTexts = this.world.getTexts(script[pos + 1]);
                this.dialog = new TextPopup(0, this.dialogTexts[0], this.viewWidth, MainGame.playAreaHeight);
                this.posX = 0;
                this.state = 7;
                break;
            case 8:
                this.player.facing = script[pos + 1];
                this.advanceScript();
                break;
            case 9: {
                byte[] found = new byte[2];
                // Moves the object with the id to the given cell, then clears the cell it was
                // found in.
                this.objects[this.areaIndex][script[pos + 2]][script[pos + 3]] = this.findObject(script[pos + 1], found);
                this.clearObject(this.areaIndex, found[0], found[1]);
                this.advanceScript();
                break;
            }
            case 10:
            case 11:
                this.advanceScript();
                break;
            case 12:
                DrawUtil.clampCamera(this.cameraRect, (script[pos + 1] * 24) + 12, (script[pos + 2] * 24) + 12);
                this.timerStart = System.currentTimeMillis();
                this.state = 12;
                break;
            case 13:
                // At step 16 in stage 16 the pan targets the hero instead of the given tile.
                if ((pos == 16) && (stageId == 16)) {
                    this.posX = ((this.player.posX * 24) + 12);
                    this.posY = ((this.player.posY * 24) + 12);
                } else {
                    this.posX = ((script[pos + 1] * 24) + 12);
                    this.posY = ((script[pos + 2] * 24) + 12);
                }
                this.state = 13;
                break;
            case 14: {
                byte[] found = new byte[2];
                this.findObject(script[pos + 1], found);
                // Reveals fog around the object and records the event so enterArea can replay it.
                this.revealAround(found[0], found[1]);
                // event: area << 12 | column << 6 | row
                this.events[this.eventCount++] = ((short) ((this.areaIndex << 12) | (found[0] << 6) | found[1]));
                this.advanceScript();
                break;
            }
            case 15:
                this.state = 15;
                ((DelayedAction) this.findObject(script[pos + 1], null)).start(script[pos + 2], this);
                break;
            case 16:
                this.saveAfterScript = true;
                this.clearTables();
                this.host.showMessage(script[pos + 1]);
                break;
            case 17: {
                int count;
                // The enemy count ends at the last non-zero argument: arguments 5, 7, 0 give two
                // enemies, 5 and 7.
                if (script[pos + 3] > 0) {
                    count = 3;
                } else if (script[pos + 2] > 0) {
                    count = 2;
                } else {
                    count = 1;
                }
                byte[] enemies = new byte[count];
                for (int n = 0; n < count; ++n) {
                    enemies[n] = ((byte) script[pos + n + 1]);
                }
                this.host.startBattleFrom(this.player, tileType, enemies, script[pos + 4]);
                break;
            }
            case 18:
                this.highlightIcon = script[pos + 1];
                this.timerStart = System.currentTimeMillis();
                this.advanceScript();
                break;
            case 19:
                this.player.selectSlot(script[pos + 1]);
                this.advanceScript();
                break;
            case 20:
                this.player.deselectSlot(script[pos + 1]);
                this.advanceScript();
                break;
            case 21:
                this.locationIndex = script[pos + 1];
                this.advanceScript();
                break;
            case 22:
                this.posX = 0;
                this.state = 22;
                break;
            case 23:
                // Starts from half the view, fully closed, and clears fadeOut so the map draws
                // under the opening curtains.
                this.posX = (this.viewWidth >> 1);
                this.state = 23;
                this.fadeOut = false;
                break;
            case 24:
                this.host.startSingleBattle(this.player, tileType, script[pos + 2], script[pos + 3]);
                break;
            case 25:
                ++this.variables[script[pos + 1]];
                if (!this.tryScripts(6, true)) {
                    this.advanceScript();
                }
                break;
            case 26:
                --this.variables[script[pos + 1]];
                if (!this.tryScripts(6, true)) {
                    this.advanceScript();
                }
                break;
            case 27:
                this.player.resetAppearance(this.world);
                this.advanceScript();
                break;
            case 28:
                this.cursorX = ((byte) script[pos + 1]);
                this.cursorY = ((byte) script[pos + 2]);
                this.facing = script[pos + 3];
                this.advanceScript();
                break;
            case 29: {
                short amount = script[pos + 1];
                this.player.addExperience(amount);
                this.message = this.labels[18];
                this.message = this.message + amount;
                // State 29 waits for key 7, which opens the stat-point screen when points are
                // available.
                this.state = 29;
                break;
            }
            case 30:
                this.posX = ((this.player.posX * 24) + 12);
                this.posY = ((this.player.posY * 24) + 12);
                this.state = 13;
                break;
            case 31: {
                short amount = script[pos + 1];
                this.player.stats[1] += amount;
                this.message = this.labels[22] + " +";
                this.message = this.message + amount;
                this.state = 31;
                break;
            }
            case 32: {
                short amount = script[pos + 1];
                this.player.stats[2] += amount;
                this.message = this.labels[23] + " +";
                this.message = this.message + amount;
                // Actions 31 to 33 all wait in state 31, which resumes on key 7.
                this.state = 31;
                break;
            }
            case 33: {
                short amount = script[pos + 1];
                this.player.rageGain += amount;
                this.message = this.labels[24] + " +";
                this.message = this.message + amount;
                this.state = 31;
                break;
            }
            case 34:
                this.clearTables();
                this.host.finishLevel(this.player.kind);
                break;
            case 35: {
                short id = script[pos + 1];
                this.host.unlockFlag(id);
                this.effect = new IconRingAnimation(this.world.getShortBlock(4)[id], id);
                this.state = 35;
                break;
            }
            case 36:
                XMain.musicId = script[pos + 1];
                XMain.loopMusic();
                this.advanceScript();
                break;
            default:
                this.advanceScript();
                break;
        }
        this.needsRedraw = true;
    }

    /**
     * Shows the stat-point screen when the hero has points; otherwise the script continues.
     */
    private void openStatPoints() {
        if (this.player.tryLevelUp()) {
            this.menuState = 7;
            this.posX = 0;
            this.sideLabels = MainGame.splitLines(this.labels[16]);
        } else {
            this.advanceScript();
        }
        this.needsRedraw = true;
    }

    /**
     * Sets tiles within squared distance 24 to seen and those within 35 to dim, and never lowers a
     * seen tile. Offsets (4,2) give 20, seen; (5,2) give 29, dim; (6,0) give 36, unchanged.
     */
    private void revealAround(int centerX, int centerY) {
        for (int x = 0; x < this.visibility.length; ++x) {
            for (int y = 0; y < this.visibility[x].length; ++y) {
                if (this.visibility[x][y] != 2) {
                    int dist = (x - centerX) * (x - centerX) + (y - centerY) * (y - centerY);
                    if (dist <= 24) {
                        this.visibility[x][y] = 2;
                    } else if (dist <= 35) {
                        this.visibility[x][y] = 1;
                    }
                }
            }
        }
    }

    /**
     * Recomputed only when the hero's step is a multiple of 3. Squared distance up to 8 is bright
     * and up to 15 dim: (2,2) gives 8, bright; (3,2) gives 13, dim.
     */
    private void updateLight() {
        if ((this.player.step % 3) == 0) {
            for (int x = 0; x < this.lightMap.length; ++x) {
                for (int y = 0; y < this.lightMap[x].length; ++y) {
                    int dist = (x - this.player.posX) * (x - this.player.posX) + (y - this.player.posY) * (y - this.player.posY);
                    if (dist <= 8) {
                        this.lightMap[x][y] = 2;
                    } else if (dist <= 15) {
                        this.lightMap[x][y] = 1;
                    } else {
                        this.lightMap[x][y] = 0;
                    }
                }
            }
        }
    }

    /**
     * Returns the first object, in scan order, with the given id, and writes its cell into
     * position when one is given; returns null when none matches.
     */
    private Stats findObject(int id, byte[] position) {
        for (byte row = 0; row < this.objects[this.areaIndex].length; ++row) {
            for (byte col = 0; col < this.objects[this.areaIndex][row].length; ++col) {
                Stats obj = (Stats) this.objects[this.areaIndex][row][col];
                if ((obj != null) && (obj.id == id)) {
                    if (position != null) {
                        position[0] = row;
                        position[1] = col;
                    }
                    return obj;
                }
            }
        }
        return null;
    }

    /**
     * Frees the actor, then steps past the current action and its arguments. For an action taking
     * two arguments the step goes from 0 to 3. Reaching the exact end finishes the script,
     * refreshes the markers and performs any pending save.
     */
    private void advanceScript() {
        this.state = -1;
        if (this.scriptIndex > 0) {
            this.scriptStep += (this.actionArgCounts[this.scripts[this.scriptIndex][this.scriptStep]] + 1);
            if (this.scriptStep == this.scripts[this.scriptIndex].length) {
                this.scriptIndex = 0;
                this.updateNearby();
                if (this.saveAfterScript) {
                    this.saveAfterScript = false;
                    this.saveGame(true);
                }
            } else {
                this.runScript(this.scripts[this.scriptIndex], this.scriptStep);
            }
        }
    }

    public final void onDelayDone() {
        this.advanceScript();
    }

    /**
     * Mode 0 tests equal, 1 less than and 2 greater than; for example compare(3, 1, 5) is true.
     * Any other mode is false.
     */
    private static boolean compare(int value, int mode, int reference) {
        if (((mode == 0) && (value == reference)) || ((mode == 1) && (value < reference)) || ((mode == 2) && (value > reference))) {
            return true;
        }
        return false;
    }

    /**
     * Moves the mover from its current cell to its own posX,posY, replacing whatever object was
     * there.
     */
    public final void replaceObject(Mover mover) {
        for (int row = 0; row < this.objects[this.areaIndex].length; ++row) {
            for (int col = 0; col < this.objects[this.areaIndex][row].length; ++col) {
                if (this.objects[this.areaIndex][row][col] == mover) {
                    this.clearObject(this.areaIndex, row, col);
                    int targetX = mover.posX;
                    int targetY = mover.posY;
                    if (this.objects[this.areaIndex][targetX][targetY] != null) {
                        this.clearObject(this.areaIndex, targetX, targetY);
                    }
                    this.objects[this.areaIndex][targetX][targetY] = mover;
                    return;
                }
            }
        }
    }

    /**
     * Recenters the camera on the hero and refreshes the light and the markers.
     */
    public final void refreshView() {
        DrawUtil.clampCamera(this.cameraRect, this.player.getCenterX(), this.player.getCenterY());
        if (this.visibility != null) {
            this.updateLight();
        }
        this.updateNearby();
    }

    /**
     * Rebuilds the marker list from a 7 by 7 square around the hero. An active object gets a
     * marker when isPending says so or when a trigger 5 script would fire for its id. The script
     * test is only a probe.
     */
    private void updateNearby() {
        int savedPosX = this.posX;
        for (int n = 0; n < this.nearbyTiles.length; ++n) {
            this.nearbyTiles[n] = -1;
        }
        int minX = (this.player.posX - 3);
        int maxX = (this.player.posX + 3);
        int minY = (this.player.posY - 3);
        int maxY = (this.player.posY + 3);
        int count = 0;
        for (int x = minX; x <= maxX; ++x) {
            for (int y = minY; y <= maxY; ++y) {
                if ((x >= 0) && (y >= 0) && (x < this.tileTypes[this.areaIndex].length) && (y < this.tileTypes[this.areaIndex][0].length)) {
                    Stats obj = (Stats) this.objects[this.areaIndex][x][y];
                    if ((obj != null) && (obj.inactive == 0)) {
                        boolean marked = obj.isPending();
                        if (!marked) {
                            this.posX = obj.id;
                            marked = this.tryScripts(5, false);
                        }
                        if (marked) {
                            this.nearbyTiles[count++] = ((byte) x);
                            this.nearbyTiles[count++] = ((byte) y);
                        }
                    }
                }
            }
        }
        this.posX = savedPosX;
    }

    /**
     * False outside the map, on a blocking tile, or on an active object; an inactive object does
     * not block.
     */
    public final boolean isFree(int x, int y) {
        if (x < 0) {
            return false;
        }
        if (y < 0) {
            return false;
        }
        if (x >= this.tileTypes[this.areaIndex].length) {
            return false;
        }
        if (y >= this.tileTypes[this.areaIndex][0].length) {
            return false;
        }
        if (((Pair) this.tileTypes[this.areaIndex][x][y]).first >= 10) {
            return false;
        }
        Stats obj = (Stats) this.objects[this.areaIndex][x][y];
        return (obj == null) || (obj.inactive != 0);
    }

    /**
     * Hint 5 on the free map; 1 when an item can be used or a stat chosen; 9 when the stat screen
     * is done; otherwise 0.
     */
    public final int getLeftSoftKey() {
        int hint = 0;
        if ((this.menuState == 0) && (this.state == -1)) {
            hint = 5;
        } else if ((this.menuState == 4) && (this.itemList.length > 0) || ((this.menuState == 7) && (this.posX < 3))) {
            hint = 1;
        } else if ((this.menuState == 7) && (this.posX >= 3)) {
            hint = 9;
        }
        return hint;
    }

    /**
     * Hint 6 on the map and the stat screen; 7 on the item page or while posX is below 3;
     * otherwise 0.
     */
    public final int getRightSoftKey() {
        int hint = 0;
        if ((this.menuState == 0) || (this.menuState == 7)) {
            hint = 6;
        } else if (((this.posX < 3) && (this.menuState != 7)) || (this.menuState == 4)) {
            hint = 7;
        }
        return hint;
    }

    /**
     * Draws the current screen and clears needsRedraw. Map mode draws tiles, then objects and the
     * hero, then fog, then edge arrows and overlays, and finally the HUD.
     */
    public final void paint(Graphics g) {
        this.needsRedraw = false;
        switch (this.menuState) {
            case 0: {
                if (this.fadeOut) {
                    g.setColor(0);
                    g.fillRect(0, 0, this.viewWidth, MainGame.playAreaHeight);
                } else {
                    g.translate(0, this.topMargin);
                    Object[][] tiles = this.tileTypes[this.areaIndex];
                    Object[][] areaObjects = this.objects[this.areaIndex];
                    int savedHeight = XMain.height;
                    XMain.height = this.viewHeight;
                    DrawUtil.drawTiledMap(g, this.cameraRect, this.offscreenBuffer, 1, tiles, 2, areaObjects, this.hidden);
                    XMain.height = savedHeight;
                    int top = -this.cameraRect[7];
                    // Three extra rows are scanned so tall objects just below the view can still
                    // be drawn when their span keeps them on screen.
                    int firstRow = (top < 0) ? 0 : (top / 24);
                    int lastRow = ((top + this.viewHeight) / 24);
                    if (((top + this.viewHeight) % 24) > 0) {
                        ++lastRow;
                    }
                    lastRow += 3;
                    if (lastRow > this.objects[this.areaIndex][0].length) {
                        lastRow = this.objects[this.areaIndex][0].length;
                    }
                    int left = -this.cameraRect[6];
                    int firstCol = (left < 0) ? 0 : (left / 24);
                    int lastCol = ((left + this.viewWidth) / 24) + 1;
                    if (lastCol > this.objects[this.areaIndex].length) {
                        lastCol = this.objects[this.areaIndex].length;
                    }
                    boolean markerAtEdge = false;
                    int markerX = 0;
                    int markerY = 0;
                    int markerDir = this.facing;
                    // An arrow target outside the view is pinned 8 px inside the nearest edge and
                    // points toward it. Pinned arrows are drawn after the fog so shading does not
                    // cover them.
                    if (this.cursorX >= 0) {
                        markerX = ((this.cursorX * 24) + 12 + this.cameraRect[6]);
                        markerY = ((this.cursorY * 24) + 12 + this.cameraRect[7]);
                        if (markerX < (this.offsetX + 8)) {
                            markerX = (this.offsetX + 8);
                            markerDir = 2;
                            markerAtEdge = true;
                        } else if (markerX > (this.offsetX + this.viewWidth - 8)) {
                            markerX = (this.offsetX + this.viewWidth - 8);
                            markerDir = 3;
                            markerAtEdge = true;
                        }
                        if (markerY < 8) {
                            markerY = 8;
                            markerDir = 0;
                            markerAtEdge = true;
                        } else if (markerY > (this.viewHeight - 8)) {
                            markerY = (this.viewHeight - 8);
                            markerDir = 1;
                            markerAtEdge = true;
                        }
                        if (!markerAtEdge) {
                            this.drawCursor(g, markerDir, markerX, markerY);
                        }
                    }
                    g.setColor(0);
                    for (int row = firstRow; row < lastRow; ++row) {
                        int y = (row * 24) + 12 + this.cameraRect[7];
                        for (int col = firstCol; col < lastCol; ++col) {
                            if ((this.hidden == null) || !this.hidden[col][row]) {
                                int x = (col * 24) + 12 + this.cameraRect[6];
                                Stats obj = (Stats) this.objects[this.areaIndex][col][row];
                                if ((obj != null) && (obj.inactive == 0) && ((row < (lastRow - 3)) || ((y + this.world.getSpan(obj.getType(), obj, 0, 1)) < this.viewHeight))) {
                                    int type = obj.getType();
                                    if (type != 6) {
                                        this.world.drawObject(g, type, obj, this.animFrame, x, y);
                                        int n = 0;
                                        // Draws the marker above any object listed in nearbyTiles.
                                        while ((n < this.nearbyTiles.length) && (this.nearbyTiles[n] >= 0)) {
                                            if ((col == this.nearbyTiles[n]) && (row == this.nearbyTiles[(n + 1)])) {
                                                this.world.drawFrame(g, 10, 13, this.animFrame, x, (y + this.world.getSpan(type, obj, 0, 1) - 10));
                                                break;
                                            }
                                            n += 2;
                                        }
                                    } else {
                                        this.sawMonster = true;
                                        Mover mover = (Mover) obj;
                                        this.world.drawObject(g, 6, obj, mover.phase, (x + mover.getOffsetX(this)), (y + mover.getOffsetY(this)));
                                    }
                                }
                                if ((col == this.player.posX) && (row == this.player.posY)) {
                                    int playerX = (this.player.getCenterX() + this.cameraRect[6]);
                                    int playerY = (this.player.getCenterY() + this.cameraRect[7]);
                                    this.world.drawObject(g, 0, this.player, this.player.step, playerX, playerY);
                                    if (this.highlightIcon >= 0) {
                                        this.paintIcon(g, this.highlightIcon, playerX, (playerY - 64));
                                    }
                                }
                            }
                        }
                    }
                    for (int row = firstRow; row < lastRow; ++row) {
                        int y = (row * 24) + 12 + this.cameraRect[7];
                        for (int col = firstCol; col < lastCol; ++col) {
                            if ((this.hidden == null) || !this.hidden[col][row]) {
                                int x = (col * 24) + 12 + this.cameraRect[6];
                                byte light;
                                // Lit areas count as fully visible. Level 0 draws a black tile and
                                // level 1 an overlay frame.
                                if (this.visibility == null) {
                                    light = 2;
                                } else {
                                    byte seen = this.visibility[col][row];
                                    byte lit = this.lightMap[col][row];
                                    light = (seen > lit) ? seen : lit;
                                }
                                if (light == 0) {
                                    g.fillRect((x - 12), (y - 12), 24, 24);
                                } else if (light == 1) {
                                    this.world.drawFrame(g, 10, 2, 0, x, y);
                                }
                            }
                        }
                    }
                    if ((this.cursorX >= 0) && markerAtEdge) {
                        this.drawCursor(g, markerDir, markerX, markerY);
                    }
                    g.translate(0, -this.topMargin);
                }
                switch (this.state) {
                    case 2: {
                        int textWidth = this.viewWidth - 40 - 8;
                        int lineHeight = (BitmapFont.getAdvance(1) + 2);
                        String[] lines = DrawUtil.wrapText(this.message, textWidth, 1);
                        int lineCount = lines.length;
                        // One line gets a 48 px box; more lines get their height plus 14.
                        int boxHeight = (lineCount == 1) ? 48 : ((lineCount * lineHeight) + 14);
                        int boxTop = (MainGame.playAreaHeight - boxHeight) >> 1;
                        DrawUtil.drawFrame(g, 0, boxTop, this.viewWidth, boxHeight, 6, 16, 16);
                        this.paintIcon(g, this.posX, 24, (MainGame.playAreaHeight >> 1));
                        int textTop = boxTop + ((boxHeight - (lineHeight * lineCount)) / 2);
                        for (int n = 0; n < lineCount; ++n) {
                            DrawUtil.drawString(g, lines[n], ((textWidth / 2) + 40), (textTop + (lineHeight * n)), Graphics.HCENTER | Graphics.TOP, 1);
                        }
                        break;
                    }
                    case 22:
                    case 23:
                        g.setColor(0);
                        g.fillRect(0, 0, this.posX, MainGame.playAreaHeight);
                        g.fillRect((this.viewWidth - this.posX), 0, this.posX, MainGame.playAreaHeight);
                        break;
                    case 29:
                    case 31:
                        TextPopup.drawCenteredMessage(g, this.message, this.viewWidth, MainGame.playAreaHeight);
                        break;
                    case 35:
                        this.effect.paint(this.world, g, (this.viewWidth >> 1), (MainGame.playAreaHeight >> 1));
                        break;
                    default:
                        if ((this.dialog != null) && !MainGame.hud.overlayOpen) {
                            this.dialog.paint(g, this.world);
                        }
                        break;
                }
                this.paintHud(g);
                return;
            }
            case 1:
                this.paintTitle(g);
                if (this.dialog != null) {
                    this.dialog.paint(g, this.world);
                }
                return;
            case 2: {
                int y = this.paintTitle(g) + 2;
                int lineHeight = BitmapFont.getAdvance(1);
                // The stat rows share the space under the title evenly.
                int rowHeight = ((MainGame.playAreaHeight - y) / this.statLabels.length);
                for (int n = 0; n < this.statLabels.length; ++n) {
                    DrawUtil.drawString(g, this.statLabels[n], 10, y, Graphics.LEFT, 1);
                    switch (n) {
                        case 0:
                            DrawUtil.drawString(g, "" + this.player.getLevel(), 112, y, Graphics.HCENTER, 1);
                            break;
                        case 1: {
                            int needed = this.player.getExpNeeded();
                            int exp = this.player.getExp();
                            String text = "" + exp + "/" + needed;
                            MainGame.drawSlider(g, true, 88, y, 48, 8, needed, exp, 5, 3, 0);
                            DrawUtil.drawString(g, text, 112, y + lineHeight / 2, Graphics.HCENTER, 1);
                            break;
                        }
                        case 2:
                            DrawUtil.drawString(g, "" + this.player.getHp() + "/" + this.player.getMaxHp(), 112, y, Graphics.HCENTER, 1);
                            break;
                        default: {
                            int value = 0;
                            switch (n) {
                                case 3:
                                    value = this.player.getAttack();
                                    break;
                                case 4:
                                    value = this.player.getDefense();
                                    break;
                                case 5:
                                    value = this.player.getRageGain();
                                    break;
                                default:
                                    break;
                            }
                            MainGame.drawSlider(g, true, 18 + this.viewWidth / 2, y + lineHeight / 2, 48, 12, 20, value, 1, n, 0);
                            break;
                        }
                    }
                    y += rowHeight;
                }
                return;
            }
            case 3:
            case 5:
                this.paintItems(g, this.paintTitle(g), this.posX, -1, this.menuState == 3);
                return;
            case 4:
                this.paintMenu(g);
                return;
            case 6:
                this.paintMenu(g);
                TextPopup.drawCenteredMessage(g, this.message, this.viewWidth, MainGame.playAreaHeight);
                return;
            case 7:
                this.paintStatPoints(g);
                return;
            case 8:
                g.setColor(0);
                g.fillRect(0, (this.viewHeight / 2 - 10), this.viewWidth, 40);
                BitmapFont.drawString(g, 1, this.menuItems[this.menuCursor], this.viewWidth / 2, this.viewHeight / 2, Graphics.HCENTER | Graphics.TOP);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the stat-point screen: sideLabels[0] is the heading, row 1 the level, and rows 2 to 4
     * the three stats. The highlighted row is posX + 2, so posX 0 marks row 2.
     */
    private void paintStatPoints(Graphics g) {
        int height = MainGame.playAreaHeight - 19;
        int rowHeight = height / (this.sideLabels.length + 1);
        int lineHeight = BitmapFont.getAdvance(1);
        DrawUtil.drawFrame(g, 0, 19, this.viewWidth, height, 8, 22, 22);
        int y = this.host.drawMessage(g, this.sideLabels[0], 19, false, false) - lineHeight;
        int valueX = this.viewWidth / 2 + 18;
        for (int n = 1; n < this.sideLabels.length; ++n) {
            y += rowHeight;
            int centerY = y + lineHeight / 2;
            if (n == this.posX + 2) {
                int rowTop = centerY - rowHeight / 2;
                g.setColor(7733248);
                g.fillRect(5, rowTop, this.viewWidth - 10, rowHeight);
                g.setColor(15578658);
                g.drawLine(5, rowTop, this.viewWidth - 5, rowTop);
                g.drawLine(5, rowTop + rowHeight, this.viewWidth - 5, rowTop + rowHeight);
            }
            DrawUtil.drawString(g, this.sideLabels[n], 10, y, Graphics.LEFT, 1);
            if (n == 1) {
                DrawUtil.drawString(g, "" + this.player.getLevel(), valueX, y, Graphics.LEFT, 1);
            } else {
                int value = 0;
                switch (n) {
                    case 2:
                        value = this.player.getAttack();
                        break;
                    case 3:
                        value = this.player.getDefense();
                        break;
                    case 4:
                        value = this.player.getRageGain();
                        break;
                    default:
                        break;
                }
                MainGame.drawSlider(g, true, valueX, centerY, 48, 12, 20, value, 1, n + 1, 0);
            }
        }
        this.paintHud(g);
    }

    /**
     * Page = posX / rowsPerPage; with 5 rows, posX 7 shows items 5 to 9 and marks item 7.
     */
    private void paintMenu(Graphics g) {
        this.paintItems(g, this.paintTitle(g), this.posX / this.rowsPerPage, this.posX, true);
    }

    /**
     * State 6 reuses the title of page 4.
     */
    private int paintTitle(Graphics g) {
        int index = ((this.menuState == 6) ? 4 : this.menuState) - 1;
        return this.host.drawMessage(g, this.menuTitles[index], 0, (index > 0), (index < 4));
    }

    /**
     * Text after the first '#'; a name without one is returned whole. For a name like "X12#Rope"
     * this gives "Rope".
     */
    private static String afterHash(String text) {
        return text.substring((text.indexOf('#') + 1));
    }

    /**
     * Text between the first character and the first '#'; "X12#Rope" gives "12". The name must
     * have a '#' after its first character.
     */
    private static String betweenHash(String text) {
        return text.substring(1, text.indexOf('#'));
    }

    /**
     * Rows are 31 px apart. Names too wide are wrapped and only their first two lines drawn.
     * Arrows appear at the top and bottom when earlier or later pages exist.
     */
    private void paintItems(Graphics g, int top, int page, int selected, boolean showCount) {
        int firstY = ((top + 11) + 15);
        int maxTextWidth = this.viewWidth - 40 - 24;
        int first = this.rowsPerPage * page;
        for (int n = 0; n < this.rowsPerPage && n + first < this.itemList.length; ++n) {
            byte item = this.itemList[(n + first)];
            int y = (firstY + (n * 31));
            if ((n + first) == selected) {
                int rowTop = (y - 15);
                g.setColor(7733248);
                g.fillRect(5, rowTop, (this.viewWidth - 10), 31);
                g.setColor(15578658);
                g.drawLine(5, rowTop, (this.viewWidth - 5), rowTop);
                g.drawLine(5, (rowTop + 31), (this.viewWidth - 5), (rowTop + 31));
            }
            this.paintIcon(g, item, 22, y);
            String entry = this.itemNames[item];
            String text = afterHash(entry);
            if ((this.menuState == 4) || (this.menuState == 6)) {
                text = text + " +" + betweenHash(entry) + this.labels[19];
            }
            if (BitmapFont.stringWidth(1, text) > maxTextWidth) {
                String[] lines = DrawUtil.wrapText(text, maxTextWidth, 1);
                DrawUtil.drawString(g, lines[0], 40, y - 13, Graphics.LEFT, 1);
                DrawUtil.drawString(g, lines[1], 40, y + 1, Graphics.LEFT, 1);
            } else {
                DrawUtil.drawString(g, text, 40, y - 7, Graphics.LEFT, 1);
            }
            if (showCount) {
                DrawUtil.drawString(g, "" + this.player.getItemCount(item), this.viewWidth - 8, y - 8, Graphics.RIGHT, 1);
            }
        }
        if (first > 0) {
            this.world.drawFrame(g, 10, 24, 0, this.viewWidth >> 1, top);
        }
        if (first + this.rowsPerPage < this.itemList.length) {
            this.world.drawFrame(g, 10, 25, 0, this.viewWidth >> 1, MainGame.playAreaHeight - 11 + 5);
        }
    }

    /**
     * Draws the icon over its background frame.
     */
    private void paintIcon(Graphics g, int icon, int x, int y) {
        this.world.drawFrame(g, 20, 59, 0, x, y);
        this.world.drawFrame(g, 20, icon, 0, x, y);
    }

    private void drawCursor(Graphics g, int direction, int x, int y) {
        this.world.drawFrame(g, 10, (direction + 14), this.animFrame, x, y);
    }

    /**
     * Fills the 19 px bar with the HP slider and the frame for the hero's kind.
     */
    private void paintHud(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.viewWidth, 19);
        MainGame.drawSlider(graphics, true, 24, 9, 72, 8, this.player.getMaxHp(), this.player.getHp(), 0, 3, 4);
        this.world.drawFrame(graphics, 10, this.player.kind, 0, 0, 0);
    }

    private void clearObject(int area, int row, int col) {
        this.objects[area][row][col] = null;
    }

    /**
     * Skips skipCount area records, then reads count records. Each record is a flag byte, a count
     * and image ids, then a count and two-byte text ids. Image ids within 2 of a group start mark
     * the whole group: 86 marks 84, 85 and 86, while 87 is marked alone.
     */
    private void loadArea(int skipCount, int count) {
        byte[] groupStarts = {84, 88};
        InputStream in = this.getClass().getResourceAsStream("/a.x");
        try {
            for (int n = 0; n < skipCount; ++n) {
                in.skip(1L);
                // Skips the flag, the image ids, and the text ids at two bytes each.
                in.skip(in.read());
                in.skip((in.read() << 1));
            }
            this.areaFlags = new byte[count];
            for (int n = 0; n < count; ++n) {
                this.areaFlags[n] = ((byte) in.read());
                int imageCount = in.read();
                for (int m = 0; m < imageCount; ++m) {
                    int image = in.read();
                    boolean grouped = false;
                    for (int k = 0; (k < groupStarts.length) && !grouped; ++k) {
                        int offset = image - groupStarts[k];
                        if ((offset >= 0) && (offset <= 2)) {
                            grouped = true;
                            this.world.markVisible(groupStarts[k]);
                            this.world.markVisible((groupStarts[k] + 1));
                            this.world.markVisible((groupStarts[k] + 2));
                        }
                    }
                    if (!grouped) {
                        this.world.markVisible(image);
                    }
                }
                int textCount = in.read();
                for (int m = 0; m < textCount; ++m) {
                    int high = in.read() & 0xFF;
                    int low = in.read() & 0xFF;
                    this.world.markText((high << 8) | low);
                }
            }
        } catch (IOException e) {
            // a read error stops loading; what was read so far is kept
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // closing failures are ignored
                }
            }
        }
    }

    /**
     * Loads text set textSet and shows its first page. handleInput pages through the rest.
     */
    public final void showTextSet(int textSet) {
        this.dialogTextSet = textSet;
        this.dialogIndex = 0;
        this.world.markText(textSet);
        this.world.loadPending();
        if (textSet > 3) {
            MainGame.uiManager.texts[textSet - 1] = null;
        }
        this.dialogTexts = MainGame.uiManager.getTexts(textSet);
        this.dialog = new TextPopup(0, this.dialogTexts[0], XMain.width, MainGame.playAreaHeight);
    }

    /**
     * Fills the level-select list with the hero kind's own levels.
     */
    public final void openLevelSelect() {
        if (this.player.kind == 0) {
            this.menuItems = levelNames;
            this.menuIds = levelIds;
        } else {
            this.menuItems = altLevelNames;
            this.menuIds = altLevelIds;
        }
        this.menuState = 8;
        this.needsRedraw = true;
    }
}
