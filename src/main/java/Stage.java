import java.util.Random;

import javax.microedition.lcdui.Graphics;

// =====================================================================
// STAGE
// Play screen for the three game modes: a fight against a chain of
// opponents (type 0), a timed fight with a bonus per opponent (type 1)
// and a scripted level with conversation pop-ups (type 2). In the
// fights the player can be asked to repeat a random key sequence to
// launch a move.
// =====================================================================
public final class Stage {

    // Colour tables that are built but never read.
    static {
        int[] colorsA = {2187587, 4872555, 9929319, 2187587, 5600625};
        int[] colorsB = {13739883, 6982799, 13739883, 2242834, 5904143};
    }

    // ---- Shared and owned objects
    private MainGame game;
    private SpriteCache spriteBank;

    public static BattleUnit player;
    private BattleUnit[] actors;

    // ---- Current round
    private int stageIndex;
    private short backdrop;

    private int centerX;
    private int state;
    private int gameType;

    // ---- Timers
    private int frame;
    private int stepCount;

    private int elapsed;

    // ---- Score
    private int score;
    private int bonus;
    private int progress;         // step reached in the level's conversation

    // ---- Key sequences
    public short[] phaseLengths;
    private byte[] moves;
    private byte[][] codes;
    private int sequenceIndex;
    private int matchPos;
    private int timer;
    private Random rng;
    private int bottomY;

    // ---- Conversation pop-up and its state
    public int level;
    private String[] labels;
    private TextPopup popup;
    private boolean awaitingPick;

    // ---- Layout constants
    private static final int MILESTONE_LEVEL = 3;

    // ---- Fight states
    private static final int STATE_ROUND        = 0;
    private static final int STATE_TITLE        = 1;
    private static final int STATE_RESULT_WON   = 4;
    private static final int STATE_RESULT_LOST  = 5;
    private static final int STATE_DEMO_RESULT  = 8;
    // ---- Level state
    private static final int STATE_EVENT        = 7;

    /** Sets up a play mode once. A level (type 2) starts in the event
     *  state, the fights in the round state. Every opponent targets the
     *  player, and the player targets the first opponent. */
    public Stage(MainGame owner, BattleUnit hero, short scene,
                 short[][] enemyStats, short[] enemyLevels,
                 int type, int milestone) {
        // Builds one play mode. A level (type 2) starts in the event state and the fights start in
        // the round state. Every opponent targets the player and the player targets opponent 0, so
        // enemyStats must hold at least one entry or actors[0] throws.
        game      = owner;
        backdrop  = scene;
        player = hero;
        gameType  = type;
        state     = (type == 2) ? STATE_EVENT : STATE_ROUND;
        level     = milestone;
        spriteBank = SpriteCache.getInstance();
        rng = new Random();

        centerX = XMain.width >> 1;
        bottomY = MainGame.playAreaHeight - 12;
        // The last argument is true for both fights and false for the level.
        hero.setup(this, centerX, true, type != 2);

        actors = new BattleUnit[enemyStats.length];
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new BattleUnit(enemyStats[i], enemyLevels[i]);
            actors[i].setup(this, centerX, false, type != 2);
            actors[i].opponent = hero;
        }

        hero.opponent = actors[0];
    }

    /**
     * Sets the move sequences and allocates a key buffer for each.
     * @param pattern move index of every sequence
     */
    public final void initCodes(byte[] pattern) {
        if (pattern != null && pattern.length > 0) {
            moves = pattern;
            // There is one key buffer per move index. Its length comes from the lengths table,
            // indexed by the move number, so every entry of pattern must lie in 0 to 4.
            codes = new byte[moves.length][0];
            int[] lengths = new int[5];
            lengths[0] = 8;
            lengths[1] = 10;
            lengths[2] = 7;
            lengths[3] = 6;
            lengths[4] = 4;
            // These second assignments override the first five, so the lengths in use are 5, 6, 4,
            // 3 and 2 keys for moves 0 to 4.
            lengths[0] = 5;
            lengths[1] = 6;
            lengths[2] = 4;
            lengths[3] = 3;
            lengths[4] = 2;
            for (int i = 0; i < codes.length; ++i) {
                codes[i] = new byte[lengths[moves[i]]];
            }
        }
    }

    public static void releasePlayer() {
        player.clearStage();
    }

    // ---- Setup
    /** Clears the previous art, queues the shared art plus this mode's
     *  own groups and the backdrop, then loads them in one pass. */
    public final void start() {
        // The previous art is cleared before anything is queued. Everything marked below, plus
        // each fighter's effects, is then loaded by the single loadPending call.
        spriteBank.clearNeeded();
        MainGame.markSharedAssets();
        spriteBank.markShortBlock(2);
        spriteBank.markVisible(backdrop);
        switch (gameType) {
            case 0:
                spriteBank.markVisible(7);
                spriteBank.markVisible(18);
                spriteBank.markVisible(19);
                markOpponentSprites();
                break;
            case 1:
                actors[0].markSprites();
                break;
            case 2:
                spriteBank.markText(level);
                spriteBank.markVisible(4);
                spriteBank.markVisible(108);
                markOpponentSprites();
                break;
            default:
                break;
        }
        player.markSprites();
        spriteBank.loadPending();

        // The phase lengths are read only after loadPending, because the block is not in memory
        // until then.
        phaseLengths = spriteBank.getShortBlock(2)[0];
        // Only the level carries conversation text. It opens line 0 straight away.
        if (state == STATE_EVENT) {
            labels = spriteBank.getTexts(level);
            openLine(0);
        }
        elapsed  = 0;
        if (gameType == 1) {
            XMain.loopMusic(4);
        }
    }

    // ---- Marks the level's objects and every opponent's sprites.
    private void markOpponentSprites() {
        game.levelView.markStageObjects();
        for (int i = 0; i < actors.length; i++) {
            actors[i].markSprites();
        }
    }

    // ---- Random integer in [0, bound).
    public final int nextRandom(int bound) {
        // The low 16 bits keep the value non-negative before the modulo, so the result lies in [0,
        // bound). The bound must be positive.
        return (rng.nextInt() & 0xffff) % bound;
    }

    // ---- Opens the conversation line `lvl`; a negative index closes the
    //      pop-up.
    private void openLine(int lvl) {
        level = lvl;
        // A level of -1 means no pop-up is open. The paint and key code test level >= 0 before
        // they touch the pop-up.
        popup = (lvl >= 0) ? new TextPopup(1, labels[lvl],
                XMain.width, MainGame.playAreaHeight) : null;
    }

    // ---- False while a result screen is shown.
    public final boolean isInteractive() {
        // States 5, 6 and 8 are result screens.
        return state != STATE_RESULT_LOST && state != 6 && state != STATE_DEMO_RESULT;
    }

    // ---- Per-key dispatch. Each state listens only to the keys that
    //      mean something in it.
    public final void onKey(int key) {
        switch (state) {
            case STATE_ROUND: {
                // Keys 3 to 6 are passed on to the player.
                if (key == XMain.INPUT_UP || key == XMain.INPUT_DOWN
                        || key == XMain.INPUT_LEFT || key == XMain.INPUT_RIGHT)
                    player.setPending(key);
                break;
            }
            case 2: {
                // Keys 3 to 6 map to codes 0 to 3, the same range setState(2) draws from. Any
                // other key becomes a code that matches nothing, so the input fails.
                int code = key - 3;
                // sequenceIndex < 0 means no key of this attempt has been taken yet. Each sequence
                // starts with a different code, so the first key matches at most one sequence.
                if (sequenceIndex < 0) {
                    // The first key picks the sequence that starts with it.
                    for (int i = 0; i < moves.length; ++i) {
                        if (codes[i][0] == code) {
                            sequenceIndex = i;
                            matchPos++;
                            break;
                        }
                    }
                    // If the first key matches no sequence, the attempt is dropped and the round
                    // resumes.
                    if (sequenceIndex < 0) {
                        setState(STATE_ROUND);
                        return;
                    }
                } else if (codes[sequenceIndex][matchPos] == code) {
                    // The last key of the buffer completes the sequence, and state 3 plays the
                    // move. Any wrong key in the middle cancels the attempt.
                    if (matchPos == codes[sequenceIndex].length - 1) {
                        setState(3);
                        return;
                    }
                    matchPos++;
                } else {
                    setState(STATE_ROUND);
                    return;
                }
                break;
            }
            case STATE_RESULT_WON: {
                // Input is accepted only once the result animation has reached its last frame
                // (timer == stepCount - 1).
                if ((key == XMain.INPUT_OK || key == XMain.INPUT_FIRE) && timer == stepCount - 1) {
                    if (gameType == 0) {
                        // In mode 0 the win ends the chain of opponents.
                        if (BitmapFont.isDemo) {
                            MainGame.loadDemoStrings();
                            setState(STATE_DEMO_RESULT);
                            return;
                        }
                        game.enterLevel(MILESTONE_LEVEL);
                        return;
                    }
                    // After the last opponent, the score is handed to the game.
                    if (stageIndex == actors.length - 1) {
                        game.addScore(score);
                        return;
                    }
                    // Swap in the next opponent's art and start the next round.
                    XMain.getInstance().showLoading();
                    // The old opponent and the player are released and the player is reloaded
                    // first, then the next opponent is loaded. This way only the two fighters in
                    // play hold art at once.
                    spriteBank.startAnimation();
                    actors[stageIndex].clearSprites();
                    player.clearSprites();
                    spriteBank.loadPending();
                    player.markSprites();
                    stageIndex++;
                    actors[stageIndex].markSprites();
                    spriteBank.loadPending();
                    // The player must target the new opponent before the round resumes. elapsed is
                    // reset so the next time bonus counts from zero.
                    player.opponent = actors[stageIndex];
                    XMain.getInstance().hideLoading();
                    setState(STATE_ROUND);
                    elapsed = 0;
                }
                break;
            }
            case STATE_RESULT_LOST: {
                if (key == XMain.INPUT_OK)
                    game.exitLevel(true);
                else if (key == XMain.INPUT_CANCEL)
                    game.exitLevel(false);
                break;
            }
            case 6: {
                if (key == XMain.INPUT_OK)
                    game.addScore(score);
                break;
            }
            case STATE_EVENT: {
                if (level < 0) {
                    // No pop-up open: keys 3 to 6 go to the player.
                    awaitingPick = true;
                    if (key == XMain.INPUT_UP || key == XMain.INPUT_DOWN
                            || key == XMain.INPUT_LEFT || key == XMain.INPUT_RIGHT)
                        player.setPending(key);
                } else if (player.getState() == 0) {
                    // The pop-up is open: page forward or back.
                    if (key == XMain.INPUT_FIRE || key == XMain.INPUT_DOWN) {
                        // advancePage returns true on the last page. The conversation step then
                        // picks what follows: step 0 opens line 1, step 6 leaves for the milestone
                        // level, and any other step closes the pop-up.
                        if (popup.advancePage()) {
                            popup = null;
                            if (progress == 0) {
                                progress = 1;
                                openLine(1);
                            } else if (progress == 6) {
                                game.enterLevel(MILESTONE_LEVEL);
                            } else {
                                openLine(-1);
                            }
                        }
                    } else if (key == XMain.INPUT_UP) {
                        popup.retreatPage();
                    }
                }
                break;
            }
            case STATE_DEMO_RESULT: {
                if (key == XMain.INPUT_OK && BitmapFont.demoUrl != null)
                    MenuScreen.openUrl(BitmapFont.demoUrl);
                else if (key == XMain.INPUT_CANCEL)
                    game.exitLevel(false);
                break;
            }
            default:
                break;
        }
    }

    // ---- Called when a fighter is defeated. Scores the round and moves
    //      on to the result or to the next opponent.
    public final void onDefeated(BattleUnit loser, int reward) {
        // Defeats are ignored outside the round state, for example during a key sequence.
        if (state != STATE_ROUND)
            return;
        if (gameType == 0) {
            if (loser == player) {
                setState(STATE_RESULT_LOST);
                return;
            } else {
                score += reward;
                // In mode 0 a defeated opponent who is not the last one just hands the player the
                // next target. The round goes on without a result screen.
                if (stageIndex != actors.length - 1) {
                    stageIndex += 1;
                    player.opponent = actors[stageIndex];
                    return;
                } else {
                    player.addExperience(score);
                }
            }
            setState(STATE_RESULT_WON);
            return;
        }
        if (gameType == 1) {
            if (loser == player) {
                setState(6);
                return;
            } else {
                // The bonus is 200 per opponent number, less one point per 10 ticks. For example,
                // opponent 2 (stageIndex 1) beaten after 1500 ticks gives 400 - 150 = 250. A
                // negative bonus is clamped to 0 and not added to the score.
                bonus = 200 * (stageIndex + 1) - (elapsed / 10);
                if (bonus < 0)
                    bonus = 0;
                else
                    score += bonus;
            }
            setState(STATE_RESULT_WON);
        }
    }

    // ---- Result of the step `step` of the conversation: success
    //      advances it, failure opens the failure line.
    public final void onTutorialStep(int step, boolean passed) {
        // Only a result for the current step counts, so late or duplicate reports are ignored.
        if (progress != step) {
            return;
        }
        if (passed) {
            progress = progress + 1;
            // Line 2p-1 is the success line for step p and line 2p is its failure line. For
            // example, step 1 passed gives progress 2 and line 3, while step 1 failed gives line
            // 2.
            openLine( (progress * 2) - 1);
        } else {
            openLine(progress * 2);
        }
    }

    // ---- Runs one frame of the player and the current opponent, and
    //      starts a key sequence when the player is ready for one.
    private void updateActors() {
        player.tick();
        actors[stageIndex].tick();
        player.finishAction();
        actors[stageIndex].finishAction();

        // Without a move table there are never any key sequences.
        if (moves != null && player.tryConsumeRage()) {
            setState(STATE_TITLE);
        }
    }

    // ---- Per-state tick, dispatched off the state field.
    public final void update() {
        switch (state) {
            case STATE_ROUND: {
                // The opponent chooses its action before both fighters tick, so the choice takes
                // effect in the same frame.
                actors[stageIndex].decideAction();
                updateActors();
                elapsed++;
                break;
            }
            case STATE_TITLE: {
                // A small countdown pause before the player can input next.
                timer--;
                if (timer == 0) {
                    setState(2);
                    return;
                }
                break;
            }
            case 2: {
                frame++;
                // The player gets 31 ticks to enter the sequence, matching the gauge of 30 drawn
                // in paint.
                if (frame > 30) {
                    setState(STATE_ROUND);
                    return;
                }
                break;
            }
            case 3: {
                // Plays the chosen move: it hits the opponent at frame 14,
                // or, for move 2, the player once the animation ends.
                timer++;

                // sequenceIndex here already holds a move number, set in setState(3). Move 2 does
                // not strike the opponent.
                if (timer == 14 && sequenceIndex != 2) {
                    actors[stageIndex].hit(sequenceIndex);
                }

                // timer starts at -1 and its first update gives frame 0. The move ends when timer
                // reaches the move art's frame count.
                if (timer == stepCount) {
                    if (sequenceIndex == 2)
                        player.hit(sequenceIndex);
                    setState(STATE_ROUND);
                }
                break;
            }
            case STATE_RESULT_WON: {
                if (timer < stepCount - 1)
                    timer++;
                break;
            }
            case STATE_EVENT: {
                // The opponent acts only in conversation step 5, and only while no pop-up is open.
                if (progress == 5 && level < 0) {
                    actors[stageIndex].decideAction();
                }

                updateActors();
                // After a key in conversation steps 1 to 3, check whether
                // the player reached the state the step asks for.
                if (awaitingPick && progress >= 1 && progress <= 3) {
                    awaitingPick = false;
                    if (player.isStartingAttack(progress - 1)) {
                        progress = progress + 1;
                        openLine(progress * 2 - 1);
                    } else {
                        openLine(progress * 2);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    // ---- Enter a new state. Each state seeds its own timer / frame /
    //      pending counters so a re-entry starts clean.
    final void setState(int newState) {
        state = newState;
        switch (newState) {
            case STATE_TITLE: {
                timer = 10;
                break;
            }
            case 2: {
                // Each sequence starts with a different key; the rest
                // of its keys are random.
                sequenceIndex = -1;
                matchPos   = 0;
                frame = 0;
                int seed = nextRandom(4);
                int k = 0;
                while (k < moves.length) {
                    // The first codes step down from a random start and wrap from 0 to 3, for
                    // example 2, 1, 0, 3. This keeps the first keys distinct for up to four
                    // sequences. With five sequences the first key would repeat.
                    codes[k][0] = (byte) seed;
                    seed = (seed == 0) ? 3 : seed - 1;
                    k++;
                }
                k = 0;
                while (k < codes.length) {
                    int t = 1;
                    while (t < codes[k].length) {
                        codes[k][t] = (byte) nextRandom(4);
                        t++;
                    }
                    k++;
                }
                break;
            }
            case 3: {
                // The sequence slot is swapped for its move number here. From this point
                // sequenceIndex indexes move art, not codes.
                timer = -1;
                sequenceIndex = moves[sequenceIndex];
                stepCount = spriteBank.getCount(19, sequenceIndex);
                break;
            }
            case STATE_RESULT_WON: {
                timer = 0;
                stepCount = player.getWinFrameCount();
                break;
            }
            default:
                break;
        }
    }

    // ---- Soft-key labels for the current state.
    public final int getLeftSoftKey() {
        return state == STATE_RESULT_LOST ? 2
                : (state == STATE_RESULT_WON || (state == STATE_DEMO_RESULT && BitmapFont.demoUrl != null))
                ? 9
                : (state == 6 ? 11 : 0);
    }

    public final int getRightSoftKey() {
        return state == STATE_RESULT_LOST ? 3
                : (state == STATE_DEMO_RESULT ? 7
                : (state == 6 ? 0 : 6));
    }

    // =======================================================================
    // Back-to-front layer: backdrop -> both fighters -> pop-up /
    //   result banner / animation.
    // =======================================================================

    /** Paints a fight frame; the fighter with the higher state value is
     *  drawn last. */
    private void drawScene(Graphics g, int offset) {
        drawBackground(g, offset);
        // The fighter whose state is lower or equal is drawn first, so the other one appears in
        // front.
        if (player.getState() >= actors[stageIndex].getState()) {
            actors[stageIndex].render(g, offset, 169, false);
            player.render(g, offset, 169, moves != null);
        } else {
            player.render(g, offset, 169, moves != null);
            actors[stageIndex].render(g, offset, 169, false);
        }
    }

    /** The layers behind a fight: backdrop, scrolled ground, both black
     *  bars and the frame art on top. */
    private void drawBackground(Graphics g, int offset) {
        g.setColor(0x000000);
        g.fillRect(0, 0, XMain.width, XMain.height);
        spriteBank.drawFrame(g, backdrop, 0, 0, centerX, 129);
        spriteBank.drawFrame(g, backdrop, 1, 0, centerX - offset, 129);
        // Wrap the ground across an offset backdrop so the scroll loops.
        if (offset != 0) {
            // A second copy of the ground one screen width away fills the gap the offset leaves,
            // on whichever side is uncovered.
            spriteBank.drawFrame(g, backdrop, 1, 0, centerX - offset +
                    (offset > 0 ? XMain.width : -XMain.width), 129);
        }
        drawBar(g, 0);
        drawBar(g, MainGame.playAreaHeight - 19);
        spriteBank.drawFrame(g, 10, 3, 0, centerX, 0);
    }

    // ---- Black band, 19 pixels high, across the screen at y.
    private static void drawBar(Graphics g, int y) {
        g.setColor(0x000000);
        g.fillRect(0, y, XMain.width, 19);
    }

    /** Dispatch on the per-state layer stack. */
    public final void paint(Graphics g) {
        switch (state) {
            case STATE_ROUND: {
                // The scroll offset is the difference between the two fighters' wait times.
                int offset = (actors[stageIndex].getKnockbackOffset()) - player.getKnockbackOffset();
                drawScene(g, offset);
                player.renderCursor(g, bottomY);
                break;
            }
            case STATE_TITLE: {
                    drawScene(g, 0);
                    // The frame grows as the countdown runs out.
                    int boxW = 176 / timer;
                    int boxH = 200 / timer;
                    DrawUtil.drawFrame(g, (XMain.width - boxW) >> 1,
                            (MainGame.playAreaHeight - boxH) >> 1, boxW, boxH, 7, 16, 16);
                break;
            }
            case 2: {
                    drawScene(g, 0);
                    // A fixed-size centered panel (176x200).
                    int boxW = 176;
                    int boxH = 200;
                    int boxX = (XMain.width - boxW) >> 1;
                    int boxY = (MainGame.playAreaHeight - boxH) >> 1;
                    DrawUtil.drawFrame(g, boxX, boxY, boxW, boxH,
                            7, 16, 16);

                    int rowH = 42;   // vertical step between sequence rows
                    int cellW = 19;  // width of one code cell
                    int slotX0 = 126;  // left edge for the first cell slot
                    int labelX = 100;  // sequence art draw x
                    int rowY0 = ((MainGame.playAreaHeight - 168) >> 1) + 21;

                    for (int i = 0; i < moves.length; ++i) {
                        int rowY = rowY0 + i * rowH;
                        spriteBank.drawFrame(g, 18, moves[i], 0, labelX, rowY);

                        for (int j = 0; j < codes[i].length; ++j) {
                            int foc = 0;
                            if (i == sequenceIndex) {
                                // In the sequence being typed, the cells already matched use frame
                                // 2 and the rest use frame 1. The other sequences use frame 0.
                                foc = (j < matchPos) ? 2 : 1;
                            }
                            // Codes 0 to 3 use key art frames 7 to 10.
                            spriteBank.drawFrame(g, 10, codes[i][j] + 7, foc,
                                    slotX0 + j * cellW, rowY);
                        }
                    }
                    MainGame.drawGauge(g, 16, bottomY, XMain.width - 32 - 18,
                            18, 30, 30 - frame, 2);
                }
                break;
            case 3: {
                    drawScene(g, 0);
                    spriteBank.drawFrame(g, 19, sequenceIndex, timer, centerX, 129);
                }
                break;
            case STATE_RESULT_WON: {
                    drawBackground(g, 0);
                    player.renderIcon(g, timer, 169);
                    if (timer == stepCount - 1) {
                        if (gameType == 0) {
                            TextPopup.drawCenteredMessage(g, spriteBank.getTexts(1)[18].concat("" + score),
                                    XMain.width, MainGame.playAreaHeight);
                        } else {
                            String scoreText = "";
                            scoreText = scoreText.concat("" + player.getHp());

                            int fontId = 1;
                            int lineH = BitmapFont.getAdvance(fontId);
                            int rowX = 20;
                            int numRows = 7;
                            int panelH = lineH * numRows;
                            int panelY = (MainGame.playAreaHeight - panelH) >> 1;

                            int valueX = XMain.width - 20;
                            DrawUtil.drawFrame(g, 10, panelY, XMain.width - 20, panelH, 6, 16, 16);

                            DrawUtil.drawString(g, spriteBank.getTexts(1)[19],
                                    rowX, panelY + lineH, Graphics.LEFT, fontId);
                            DrawUtil.drawString(g, scoreText, valueX, panelY + lineH, Graphics.RIGHT, fontId);
                            DrawUtil.drawString(g, spriteBank.getTexts(1)[20],
                                    rowX, panelY + lineH * 3, Graphics.LEFT, fontId);

                            // elapsed counts ticks and is divided by 10 to get seconds. For
                            // example, 754 ticks is 75 s, shown as 01:15.
                            int totalSec = elapsed / 10;
                            int min = totalSec / 60;
                            totalSec = totalSec % 60;

                            scoreText = "";
                            if (min < 10) {
                                scoreText = scoreText.concat("0").concat("" + min);
                            } else {
                                scoreText = scoreText.concat("" + min);
                            }

                            scoreText = scoreText.concat(":");

                            if (totalSec == 0) {
                                scoreText = scoreText.concat("00");
                            } else if (totalSec < 10) {
                                scoreText = scoreText.concat("0").concat("" + totalSec);
                            } else {
                                scoreText = scoreText.concat("" + totalSec);
                            }

                            DrawUtil.drawString(g, scoreText, valueX, panelY + lineH * 3, Graphics.RIGHT, fontId);

                            scoreText = "";
                            scoreText = scoreText.concat("" + bonus);

                            DrawUtil.drawString(g, spriteBank.getTexts(1)[21],
                                    rowX, panelY + lineH * 5, Graphics.LEFT, fontId);
                            DrawUtil.drawString(g, scoreText, valueX, panelY + lineH * 5, Graphics.RIGHT, fontId);
                        }
                    }
                }
                break;
            case 5: {
                    drawScene(g, -player.getKnockbackOffset());
                    TextPopup.drawCenteredMessage(g, spriteBank.getTexts(1)[27], XMain.width, MainGame.playAreaHeight);
                }
                break;
            case 6: {
                    drawScene(g, -player.getKnockbackOffset());
                    TextPopup.drawCenteredMessage(g, spriteBank.getTexts(1)[31], XMain.width, MainGame.playAreaHeight);
                }
                break;
            case STATE_EVENT: {
                    int offset = (actors[stageIndex].getKnockbackOffset()) - player.getKnockbackOffset();
                    drawScene(g, offset);
                    player.renderCursor(g, bottomY);
                    // The pop-up shows only while the player's state is 0.
                    if (level >= 0 && player.getState() == 0)
                        popup.paint(g, spriteBank);
                }
                break;
            case STATE_DEMO_RESULT: {
                    drawScene(g, -player.getKnockbackOffset());
                    TextPopup.drawCenteredMessage(g, BitmapFont.demoMessage, XMain.width, MainGame.playAreaHeight);
                }
                break;
            default:
                break;
        }
    }


}
