/*
 * Runs the front-end and in-game menus as one state machine whose current screen is the static
 * `state`. `setMode` picks the flavour: mode 0 is the full-screen main menu (font 0, state 0), and
 * any other mode is a framed overlay opening on state 13. `handleKey` moves between states and
 * selections. `changeState` rebuilds `s_main`, the current item labels, from the text table entry
 * whose index equals the state number. `paint` draws whatever the current state needs, and the
 * static soft-key getters read the same `state`. Several transitions assign `state` directly,
 * keeping `s_main` and `selection` from the previous list.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen implements CharacterNames {
    private MainGame game;

    private SpriteCache sprites;
    /**
     * Cleared when the in-game menu is resumed, cancelled or left for game state 2; nothing in
     * this class sets it true.
     */
    public boolean overlayOpen;
    /**
     * Heading drawn at the top of the framed overlay panel: `texts[28]` from `setMode`, or the
     * chosen item's label before a sub-list opens from state 13.
     */
    private String consoleTitle;
    /**
     * Text table 1. It is indexed by state number for list labels, popup bodies and prompts, and
     * reloaded after a language change.
     */
    private String[] texts;
    private TextPopup popup;
    private int mode;
    /**
     * Static, so `getLeftSoftKey` and `getRightSoftKey` can read it without an instance.
     */
    public static int state;
    /**
     * Counter bumped on each highlighted draw and passed as a sprite frame for the score
     * highlight.
     */
    private int frame;
    /**
     * Pixel width of the selected label in `fontId`, used to place the cursor images beside it. It
     * must be recomputed whenever `selection` or `s_main` changes.
     */
    private int menuItemWidth;
    private int fontId;
    private int selection;
    /**
     * Main-menu position recorded on each main-menu key and restored by `changeState(0)`, so
     * returning to the main menu reselects the last item.
     */
    private int lastSelection;
    private String[] s_main;
    private int menuWidth;
    private int menuHeight;

    /**
     * `s_main` stays null until `setMode` or `changeState` runs, so `setMode` has to come before
     * the first `paint` or key.
     */
    public MenuScreen(MainGame g) {
        this.game = g;
        this.sprites = SpriteCache.getInstance();
        this.texts = this.sprites.getTexts(1);

        this.menuWidth = XMain.width;
        this.menuHeight = MainGame.playAreaHeight;
    }

    /**
     * Cancel in most lists calls this with the current mode to jump back to that mode's top list.
     */
    public final void setMode(int m) {
        this.mode = m;
        if (m == 0) {
            this.fontId = 0;
            changeState(0);
        } else {
            this.fontId = 1;
            changeState(13);
            this.consoleTitle = this.texts[28];
        }
    }

    /**
     * Resets `selection` and recomputes `menuItemWidth` as well as loading labels. Callers that
     * want a different selection must set it after this call, as the language branch does.
     */
    private void changeState(int newState) {
        state = newState;
        this.s_main = null;
        this.menuItemWidth = 0;

        String source;
        // Options list: item 0 is the music toggle and item 1 the language switch. Given a
        // `texts[4]` of "A|B|C", music on shows A, music off shows B, and the language item shows
        // C.
        if (newState == 4) {
            source = this.texts[4];

            int locales = BitmapFont.localeCount;
            // The language item only exists with more than one locale and in mode 0, so the
            // overlay's options list has one item.
            if (locales > 1 && this.mode == 0) {
                this.s_main = new String[2];
                this.s_main[1] = source.substring(source.lastIndexOf('|') + 1, source.length());
            } else {
                this.s_main = new String[1];
            }
            // Must run after `s_main` is allocated, since it writes `s_main[0]`.
            splitMusicLabel();
        } else {
            this.s_main = MainGame.splitLines(this.texts[newState]);
        }

        // Requires `lastSelection` to still be a valid index into the main menu's list.
        this.selection = (newState == 0) ? this.lastSelection : 0;

        source = this.s_main[this.selection];
        this.menuItemWidth = BitmapFont.stringWidth(this.fontId, source);
    }

    /**
     * Returns -1 for an empty list. The overlay panel width adds 48 to this value.
     */
    private int maxItemWidth() {
        int max = -1;
        for (int i = 0; i < this.s_main.length; i++) {
            String item = this.s_main[i];
            int width;
            if ((width = BitmapFont.stringWidth(this.fontId, item)) > max) {
                max = width;
            }
        }
        return max;
    }

    /**
     * Rewrites only `s_main[0]`, so the selected-item width is refreshed afterwards by the check
     * at the end of `handleKey`.
     */
    private void splitMusicLabel() {
        String label = this.texts[4];
        if (!XMain.getMusicOn()) {
            this.s_main[0] = label.substring(label.indexOf('|') + 1, label.lastIndexOf('|'));
        } else {
            this.s_main[0] = label.substring(0, label.indexOf('|'));
        }
    }


    /**
     * Every key other than `INPUT_NONE` ends with the width refresh for list states and a repaint
     * request.
     */
    public final void handleKey(int key) {
        if (key == XMain.INPUT_NONE) {
            return;
        }
        switch (state) {

            // Selection 0 enters level 2; any other item opens prompt state 10 by a direct
            // assignment, keeping this list in `s_main`.
            case 1:
                if (key == XMain.INPUT_OK || key == XMain.INPUT_FIRE)
                    if (this.selection == 0)
                        this.game.enterLevel(2);
                    else
                        state = 10;
                else if (key == XMain.INPUT_CANCEL)
                    setMode(this.mode);
                else if (key == XMain.INPUT_UP)
                    moveUp();
                else if (key == XMain.INPUT_DOWN) moveDown();
                break;

            // The selected index is passed straight to `enterLevel` as the level number.
            case 2:
                if (key == XMain.INPUT_OK || key == XMain.INPUT_FIRE)
                    this.game.enterLevel(this.selection);
                else if (key == XMain.INPUT_CANCEL)
                    setMode(this.mode);
                else if (key == XMain.INPUT_UP)
                    moveUp();
                else if (key == XMain.INPUT_DOWN) moveDown();
                break;

            // Item 0 starts a battle; any other item shows the score table (state 12) without
            // rebuilding `s_main`.
            case 3:
                if (key == XMain.INPUT_OK || key == XMain.INPUT_FIRE)
                    if (this.selection == 0)
                        this.game.startBattle();
                    else
                        state = 12;
                else if (key == XMain.INPUT_CANCEL)
                    setMode(this.mode);
                else if (key == XMain.INPUT_UP)
                    moveUp();
                else if (key == XMain.INPUT_DOWN) moveDown();
                break;

            case 4: // music and language options
                if (key == XMain.INPUT_OK || key == XMain.INPUT_FIRE) {
                    if (this.selection == 0) {
                        if (!XMain.getMusicOn()) {
                            this.game.setMusicOn(true);
                            // Music restarts at once only in mode 0; in the overlay it restarts
                            // when the menu is resumed.
                            if (this.mode == 0) {
                                XMain.loopMusic();
                            }
                        } else {
                            this.game.setMusicOn(false);
                        }

                        splitMusicLabel();
                        maxItemWidth();
                    } else {
                        // Cycle to the next language.

                        BitmapFont.localeIndex++;
                        // Wraps round so localeIndex always stays in 0 to localeCount - 1.
                        if (BitmapFont.localeIndex >= BitmapFont.localeCount) {
                            BitmapFont.localeIndex = 0;
                        }
                        

                        this.game.initUi();
                        // Ensure that menu text matches new locale.
                        this.texts = this.sprites.getTexts(1);
                        // Rebuilds both labels in the new language. It also resets `selection` to
                        // 0, which the next line overrides.
                        changeState(4);
                        // Keep the language item selected.
                        this.selection = 1;
                    }
                } else if (key == XMain.INPUT_CANCEL)
                    setMode(this.mode);
                else if (key == XMain.INPUT_UP)
                    moveUp();
                else if (key == XMain.INPUT_DOWN) moveDown();
                break;

            // Items map to popup states 6–8. For example, selection 2 gives state 8, and
            // `loadPopup` then reads `texts[8]`.
            case 5:
                if (key == XMain.INPUT_OK || key == XMain.INPUT_FIRE) {
                    // `state` must be set before `loadPopup`, because the popup text is looked up
                    // by state number.
                    state = this.selection + 6;
                    loadPopup();
                } else if (key == XMain.INPUT_CANCEL)
                    setMode(this.mode);
                else if (key == XMain.INPUT_UP)
                    moveUp();
                else if (key == XMain.INPUT_DOWN) {
                    moveDown();
                }
                break;

            // Popup pages 6–8 are entered without `changeState`, so `s_main` still holds the
            // state-5 list.
            case 6:
            case 7:
            case 8:
                if (key == XMain.INPUT_CANCEL) {
                    this.popup = null;
                    changeState(5);
                } else if (key == XMain.INPUT_UP)
                    this.popup.scrollUp();
                else if (key == XMain.INPUT_DOWN)
                    this.popup.scrollDown();
                else if (key == XMain.INPUT_LEFT) {
                    // Left from the first page wraps to the last one.
                    if (state == 6) {
                        state = 8;
                    } else {
                        state--;
                    }
                    loadPopup();
                } else if (key == XMain.INPUT_RIGHT) {
                    // Right wraps forward. From state 8: (8−6+1) % 3 + 6 = 6.
                    state = (state - 6 + 1) % 3 + 6;
                    loadPopup();
                }

                break;

            // About popup, reached from the main menu; cancel rebuilds the main menu and restores
            // its last selection.
            case 9:
                if (key == XMain.INPUT_CANCEL) {
                    this.popup = null;
                    changeState(0);
                } else if (key == XMain.INPUT_UP)
                    this.popup.scrollUp();
                else if (key == XMain.INPUT_DOWN) {
                    this.popup.scrollDown();
                }
                break;

            // Only `INPUT_OK` confirms here, not fire. If the low two progress bits equal 1, level
            // 0 is entered; otherwise the level list (state 2) opens.
            case 10:
                if (key == XMain.INPUT_OK) {
                    MainGame.pendingSave = true;
                    if ((MainGame.progressFlags & 0x3) == 1)
                        this.game.enterLevel(0);
                    else
                        changeState(2);
                } else if (key == XMain.INPUT_CANCEL) {
                    // Direct assignment back to state 1 keeps that list and its selection intact.
                    state = 1;
                }
                break;

            case 12: // high score table
                if (key == XMain.INPUT_CANCEL) {
                    changeState(3);
                }
                break;

            // Overlay top list. Item 0 resumes and item 3 asks to quit; any other item opens
            // sub-list 4 + selection − 1, so selection 2 opens state 5.
            case 13: // in-game menu
                switch (key) {
                    case XMain.INPUT_OK:
                    case XMain.INPUT_FIRE:
                        switch (this.selection) {
                            case 0:
                                this.overlayOpen = false;
                                XMain.loopMusic();
                                break;

                            case 3:
                                MainGame game = this.game;
                                boolean inLevel = false;
                                // The save-and-quit prompt (29) is chosen only while the game is
                                // in state 3 and its level view reports interactive; otherwise
                                // plain quit (17).
                                if (game.state == 3) {
                                    inLevel = game.levelView.isInteractive();
                                }
                                state = inLevel ? 29 : 17;
                                break;

                            default:
                                this.consoleTitle = this.s_main[this.selection];
                                changeState(4 + this.selection - 1);
                                break;
                        }

                        break;

                    // Unlike item 0, cancel restarts music only when music is on.
                    case XMain.INPUT_CANCEL:
                        this.overlayOpen = false;
                        if (XMain.getMusicOn()) {
                            XMain.loopMusic();
                        }
                        break;

                    case XMain.INPUT_UP:
                        moveUp();
                        break;

                    case XMain.INPUT_DOWN:
                        moveDown();
                        break;
                }
                break;

            // Card viewer: left and right clamp `selection` to 0–5 without wrapping.
            case 14:
                switch (key) {
                    case XMain.INPUT_CANCEL:
                        changeState(0);
                        break;

                    case XMain.INPUT_LEFT:
                        if (this.selection > 0)
                            this.selection--;
                        break;

                    case XMain.INPUT_RIGHT:
                        if (this.selection < 5)
                            this.selection++;
                        break;
                }

                break;

            case 29:
            case 17: {
                // Both prompts share one handler; only state 29 saves the level before its tables
                // are cleared.
                boolean inLevel = state == 29;
                if (key == XMain.INPUT_OK) {
                    this.overlayOpen = false;
                    MainGame game = this.game;

                    if (game.levelView != null) {
                        if (inLevel) {
                            game.levelView.saveGame(true);
                        }
                        game.levelView.clearTables();
                    }

                    game.setState(2);
                } else if (key == XMain.INPUT_CANCEL) {
                    // Returns to the overlay list by assignment, so its labels and selection are
                    // unchanged.
                    state = 13;
                }
                break;
            }

            case 0: // main menu
                // Stores the position before this key moves it, so OK records the item actually
                // chosen.
                this.lastSelection = this.selection;
                switch (key) {
                    case XMain.INPUT_OK:
                    case XMain.INPUT_FIRE:
                        switch (this.selection) {
                            case 0:
                                MainGame game = this.game;
                                // No progress bits set goes straight into level 0. With progress,
                                // list 1 is shown only when `progressAdvanced` is not 1 and no
                                // save is pending; otherwise the level list opens.
                                if ((game.progressFlags & 0x3) == 0) {
                                    game.enterLevel(0);
                                } else if (MainGame.progressAdvanced != 1 && !MainGame.pendingSave) {
                                    changeState(1);
                                } else {
                                    changeState(2);
                                }
                                break;

                            case 1:
                                changeState(3);
                                break;
                            
                            // Card and link screens are entered by assignment, so `s_main` stays
                            // the main menu list, which the about popup later relies on.
                            case 2:
                                state = 14;
                                this.selection = 0;
                                break;

                            case 3:
                                state = 30;
                                this.selection = 0;
                                break;

                            case 4:
                                changeState(4);
                                break;

                            case 5:
                                changeState(5);
                                break;

                            case 6:
                                state = 9;
                                this.popup = null;

                                // The popup body is an optional demo prefix, the about text, two
                                // '|' characters and the version string.
                                String aboutText = BitmapFont.isDemo ? "Demo||" : "";
                                aboutText = aboutText + this.texts[9] + '|' + '|'
                                        + this.game.strAppVersion;

                                this.popup = new TextPopup(aboutText, this.menuWidth,
                                        this.menuHeight, MainGame.getStepY(1), 3);
                                break;

                            case 7:
                                state = 11;
                                break;
                        }
                        break;

                    case XMain.INPUT_CANCEL:
                        state = 11;
                        break;

                    case XMain.INPUT_UP:
                        // Item 1 is skipped unless both progress bits are set, and item 3 is
                        // skipped with no portalUrl, matching what drawItems hides. Wrapping
                        // below 0 goes to the last item.
                        this.selection--;

                        if (this.selection == 1 && (this.game.progressFlags & 0x3) < 3) {
                            this.selection = 0;
                        } else if (this.selection == 3
                                && BitmapFont.portalUrl == null) {
                            this.selection = 2;
                        } else if (this.selection < 0) {
                            this.selection = this.s_main.length - 1;
                        }
                        break;

                    // Mirrors the skips on the way up. With fewer than three progress bits, down
                    // from 0 lands on 2; with no portal URL, down from 2 lands on 4.
                    case XMain.INPUT_DOWN:
                        this.selection++;

                        if (this.selection == 1 && (this.game.progressFlags & 0x3) < 3) {
                            this.selection = 2;
                        } else if (this.selection == 3
                                && BitmapFont.portalUrl == null) {
                            this.selection = 4;
                        } else if (this.selection == this.s_main.length) {
                            this.selection = 0;
                        }
                        break;
                }

                break;

            case 30:
                if (key == XMain.INPUT_OK) {
                    // `openUrl` ends the application, so nothing after this runs for the menu.
                    openUrl(BitmapFont.portalUrl);
                } else if (key == XMain.INPUT_CANCEL) {
                    this.popup = null;
                    changeState(0);
                }
                break;

            case 11: // quit confirmation
                if (key == XMain.INPUT_OK) {
                    // OK destroys the game; cancel returns to state 0 with the existing list and
                    // selection.
                    this.game.destroy();
                } else if (key == XMain.INPUT_CANCEL) {
                    state = 0;
                }
                break;

            // Handles any list state not matched above with the common cancel, up and down keys.
            default:
                if (key == XMain.INPUT_CANCEL)
                    setMode(this.mode);
                else if (key == XMain.INPUT_UP)
                    moveUp();
                else if (key == XMain.INPUT_DOWN) moveDown();
                break;
        }

        // Only these list states keep `s_main` aligned with `selection`; prompt and popup states
        // skip the width refresh.
        if (state == 13 || MenuScreen.state == 0 || MenuScreen.state == 4
                || MenuScreen.state == 3 || MenuScreen.state == 5 || MenuScreen.state == 1
                || MenuScreen.state == 2) {
            String item = this.s_main[this.selection];
            this.menuItemWidth = BitmapFont.stringWidth(this.fontId, item);
        }

        this.game.repaint = true;
    }

    /**
     * Reads `texts[state]`, so the popup state must be assigned before calling.
     */
    private void loadPopup() {
        String s = this.texts[state];
        this.popup = null;
        this.popup = new TextPopup(s, this.menuWidth, this.menuHeight, MainGame.getStepY(1), 3);
    }

    /**
     * Wraps from the first item to the last; it does not skip the main menu's hidden items.
     */
    private void moveUp() {
        this.selection--;

        if (this.selection < 0) {
            this.selection = this.s_main.length - 1;
        }

    }



    private void moveDown() {
        this.selection++;

        if (this.selection == this.s_main.length) {
            this.selection = 0;
        }

    }

    /**
     * Left soft-key label: 2 for yes/no prompts, 1 for list menus, 9 and 10 for the link and
     * options screens, 0 for everything else.
     */
    public static int getLeftSoftKey() {
        // Prompt states give label 2; list states give 1.
        if (state == 10 || state == 11 || state == 29 || state == 17)
            return 2;

        if (state == 3 || state == 5 || state == 0 || state == 13
                || state == 2 || state == 1)
            return 1;

        if (state == 30) {
            return 9;
        }

        if (state == 4) {
            return 10;
        }

        return 0;
    }


    /**
     * 4 on the main menu, 3 on the yes/no prompts (10, 11, 17, 29), 7 elsewhere.
     */
    public static int getRightSoftKey() {
        if (state == 0) {
            return 4;
        }
        if (state == 10 || state == 11 || state == 29
                || state == 17) {
            return 3;
        }

        return 7;
    }

    public final void paint(Graphics g) {
        Graphics graphics = g;
        int lineHeight;

        switch (state) {

            // The header reuses the stale `s_main`. For pages 6–8 it is the state-5 label of that
            // page; for state 9 it is main menu item 6.
            case 6:
            case 7:
            case 8:
            case 9:
                if (state == 9) {
                    this.game.drawMessage(graphics, this.s_main[6], 0, false, false);
                } else {
                    this.game.drawMessage(graphics, this.s_main[state - 6], 0, true, true);
                }

                this.popup.paint(graphics, this.sprites);
                break;

            // Prompts 10 and 11 draw their text from `texts[state]` over the background.
            case 10:
            case 11:
                drawBackground(graphics);

                TextPopup.drawCenteredMessage(graphics, this.texts[state], this.menuWidth, this.menuHeight);
                break;

            // Seven rows, each "rank." plus the name, with an empty name replaced by `texts[35]`.
            // Rows start 9 pixels below the header's returned y (+16 −7).
            case 12: // high score table
                int scoreY = this.game.drawMessage(graphics, this.texts[state], 0, false, false) + 16;
                int font = 1;
                lineHeight = BitmapFont.getAdvance(font) + 4;
                scoreY -= 7;

                String ranked = null;
                for (int i = 0; i < 7; i++) {
                    ranked = i + 1 + ".";
                    ranked = ranked
                            + (XMain.scoreTableNames[i].equals("") ? this.texts[35]
                                    : XMain.scoreTableNames[i]);
                    DrawUtil.drawString(graphics, ranked, 25, scoreY, Graphics.LEFT, font);

                    // Highlight the player's newly achieved score slot.
                    if (i == XMain.newScoreIndex) {
                        // Animates by passing the ever-increasing `frame` counter as the sprite
                        // frame.
                        this.sprites.drawFrame(graphics, 10, 12, this.frame++, 15, scoreY + 5);
                    }

                    ranked = "";
                    ranked = ranked + XMain.scoreTable[i];
                    DrawUtil.drawString(graphics, ranked, this.menuWidth - 25, scoreY, Graphics.RIGHT,
                            font);

                    scoreY += lineHeight;
                }
                break;


            case 14:
                drawInfoPanel(graphics);
                break;

            // Both quit prompts share `texts[29]` and draw no background of their own.
            case 17:
            case 29:
                TextPopup.drawCenteredMessage(graphics, this.texts[29], this.menuWidth, this.menuHeight);
                break;

            case 30:
                drawBackground(graphics);
                TextPopup.drawCenteredMessage(graphics, this.texts[34], this.menuWidth, this.menuHeight);
                break;

            default:
                // Vertical pitch between menu items.
                lineHeight = BitmapFont.getAdvance(this.fontId) + 6;

                if (this.mode == 0) { // main menu
                    drawBackground(graphics);
                    // Non-main lists start three lines above mid-height. The main menu is centred
                    // on its visible count: with height 200, eight labels, both optional items
                    // hidden and a 20-pixel pitch, the top is (200 − 6·20) / 2 = 40.
                    int menuTopY = (this.menuHeight >> 1) - lineHeight * 3;
                    if (state == 0) {
                        int visibleCount = this.s_main.length;
                        if ((this.game.progressFlags & 0x3) != 3) {
                            visibleCount--;
                        }
                        if (BitmapFont.portalUrl == null) {
                            visibleCount--;
                        }
                        menuTopY = (this.menuHeight - visibleCount * lineHeight) / 2;
                    }
                    // Anchor 24 is `Graphics.RIGHT | TOP`, so items are right-aligned 10 pixels
                    // from the edge.
                    drawItems(graphics, this.menuWidth - 10, menuTopY, lineHeight, 24);
                } else {
                    // The panel is the widest label plus 48 wide and the lines plus 48 tall. The
                    // shift applies to the whole difference, since `>>` binds looser than `-`,
                    // which centres the panel.
                    int panelW = maxItemWidth() + 48;
                    int panelH = lineHeight * this.s_main.length + 48;
                    int panelX = this.menuWidth - panelW >> 1;
                    int panelY = this.menuHeight - panelH >> 1;

                    DrawUtil.drawFrame(graphics, panelX, panelY, panelW, panelH, 8, 22, 22);

                    // Title sits 10 pixels inside the panel top; items begin 28 pixels below it.
                    panelY += 10;
                    DrawUtil.drawString(graphics, this.consoleTitle, this.menuWidth / 2, panelY, Graphics.HCENTER, 1);
                    panelY += 28;

                    // Anchor 17 is `Graphics.HCENTER | TOP`, which gives the two-sided cursor in
                    // `drawItems`.
                    drawItems(graphics, this.menuWidth / 2, panelY, lineHeight, 17);
                }

                break;
        }
    }

    /**
     * Hidden items are skipped before `pointY` advances, so the remaining items close up and match
     * the centring count in `paint`.
     */
    private void drawItems(Graphics g, int itemX, int itemY, int lineSpacing, int anchor) {
        Graphics graphics = g;
        int pointX = itemX;
        int pointY = itemY;

        for (int i = 0; i < this.s_main.length; i++) {
            if (this.mode != 1 && state == 0 && i == 1
                    && (this.game.progressFlags & 0x3) != 3) {
                continue;
            }

            if (i == 3 && this.mode == 0
                   && BitmapFont.portalUrl == null) {
                continue;
            }

            DrawUtil.drawString(graphics, this.s_main[i], pointX, pointY, anchor,
                    this.fontId);

            if (i == this.selection) {
                int cursorY = pointY + lineSpacing / 2;

                // Centred items get a cursor on each side of the selected label; right-aligned
                // items get one cursor left of the label's start, since `itemX` is its right edge.
                if ((anchor & Graphics.HCENTER) != 0) {
                    graphics.drawImage(MainGame.cursorImage, pointX - this.menuItemWidth / 2 - 4,
                            cursorY, Graphics.RIGHT | Graphics.VCENTER);
                    graphics.drawImage(MainGame.cursorImage, pointX + this.menuItemWidth / 2 + 4,
                            cursorY, Graphics.LEFT | Graphics.VCENTER);
                } else {
                    graphics.drawImage(MainGame.cursorImage, pointX - this.menuItemWidth - 4,
                            cursorY, Graphics.RIGHT | Graphics.VCENTER);
                }

                this.frame++;
            }

            pointY += lineSpacing;
        }

        // The demo image is drawn over the main menu only.
        if (state == 0 && BitmapFont.isDemo && MainGame.demoImage != null) {
            graphics.drawImage(MainGame.demoImage, 0, 0, XMain.LEFT_TOP);
        }
    }

    /**
     * Shows card `selection` (0–5), owned when bit selection+2 of `progressFlags` is set.
     * Selection 3, for example, tests 1 << 5 = 32.
     */
    private void drawInfoPanel(Graphics g) {
        Graphics graphics = g;
        int cardIndex = this.selection;

        boolean hasCard = (this.game.progressFlags & 1 << cardIndex + 2) > 0;
        String label = this.sprites.getTexts(182)[this.selection];

        int separatorPos;
        // Labels from text table 182 must contain '#': the name comes before it and the
        // description after.
        String cardName = label.substring(0, separatorPos = label.indexOf('#'));
        // The two flags are true except at the first and last card.
        int cardY = this.game.drawMessage(graphics, cardName, 0, this.selection > 0,
                this.selection < 5) + 4;

        // 70-pixel box centred horizontally; sprites are drawn at its centre, 35 pixels down.
        DrawUtil.drawFrame(graphics, this.menuWidth - 70 >> 1, cardY, 70, 70, 5, 8, 8);

        if (hasCard) {
            this.sprites.drawFrame(graphics, 106, cardIndex, 0, this.menuWidth >> 1,
                    cardY + 35);
            int descY = cardY + 70 + 4;
            int font = 1;
            int lineHeight = BitmapFont.getAdvance(font) + 3;
            String[] descLines = DrawUtil.wrapText(label.substring(separatorPos + 1),
                    this.menuWidth - 20, font);

            for (int i = 0; i < descLines.length; i++) {
                DrawUtil.drawString(graphics, descLines[i], 10, descY, Graphics.LEFT, font);
                descY += lineHeight;
            }
        } else {
            // Frame 6 of set 106 is shown in place of any card not yet owned.
            this.sprites.drawFrame(graphics, 106, 6, 0, this.menuWidth >> 1, cardY + 35);
        }
    }

    public final void drawBackground(Graphics g) {
        Graphics graphics = g;
        graphics.setColor(14466380);
        graphics.fillRect(0, 0, this.menuWidth, this.menuHeight);
        // The background image is bottom-anchored to the play area, over the fill colour.
        graphics.drawImage(MainGame.bgImage, 0, MainGame.playAreaHeight, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Null returns without exiting. Otherwise the platform request is tried, any exception is
     * dropped, and the MIDlet is destroyed either way.
     */
    public static final void openUrl(String url) {
        if (url == null) {
            return;
        }
        try {
            XMain.midlet.platformRequest(url);
        } catch (Exception exception) {
            // Silently ignore if platform request fails
        }
        XMain.midlet.destroyApp(true);
    }
}
