/*
 * Runs one duel between the player's combatant and one opponent as a state machine driven by the
 * canvas through load, onKey, update and render. State 0 is live play and state 1 the same fight
 * with step-by-step popup hints. Finishing the last opponent scores the fight, plays a damage
 * count (2) and shows the result (3), with an optional level-up panel (5). A player loss leads to
 * a retry prompt (6), then the final score (8). The player unit is static, so drawing and input
 * reach it without an instance, and load must run before the first render.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleScreen {
	private DataFile script;

	private GameCanvas canvas;

	/**
	 * Static so handleKey and other screens can reach the unit; each new BattleScreen replaces it.
	 */
	public static Combatant player;

	private Combatant[] opponents;

	private int currentIndex;

	private int centerX;

	private int centerY;

	private int baseY;

	private int labelY;

	/**
	 * 0 live, 1 guided, 2 counting, 3 result, 4 lost, 5 level-up, 6 retry prompt, 7 restarting, 8
	 * final score.
	 */
	protected int state;

	/**
	 * Set when a key reaches the player during guided play with no popup; update consumes it once
	 * to judge the current step.
	 */
	private boolean pendingAdvance;

	/**
	 * Progress through the guided steps; popups come in pairs per step, odd for success and even
	 * for a miss.
	 */
	private int step;

	/**
	 * Index of the popup text in choices, or -1 when none is shown; before load it holds the
	 * record index passed in.
	 */
	private int selected;

	private String[] choices;

	private MessageBox popup;

	private java.util.Random random;

	private int counter;

	private int targetCount;

	private int totalScore;

	private int lastDelta;

	private long startTime;

	private long endTime;

	private static final int[] backgroundColors = { 0x216143, 0x4A596B };

	private static final int[] barColors = { 0xD1A76B, 0x6A8C8F };

	private String[] labels;

	public short[] sprites;

	private int stage;

	private String[] lines;

	public BattleScreen(GameCanvas canvas, Combatant playerUnit,
			short code, short[] sprites, short variant, boolean playerFirst,
			int choiceIndex, int stage) {
		this.canvas = canvas;
		player = playerUnit;
		this.stage = stage;
		random = new java.util.Random();
		script = DataFile.open();
		selected = choiceIndex;
		centerX = canvas.width >> 1;
		centerY = canvas.height >> 1;
		baseY = canvas.height - 44;
		playerUnit.initialize(this, centerX, true, playerFirst);
		opponents = new Combatant[1];
		for (int i = 0; i < opponents.length; i++) {
			opponents[i] = new Combatant(sprites, variant);
			opponents[i].initialize(this, centerX, false, playerFirst);
			opponents[i].setOpponent(playerUnit);
		}
		playerUnit.setOpponent(opponents[0]);
		state = playerFirst ? 0 : 1;
		// Names are drawn 18 px above the bottom edge (height - 44 + 26).
		labelY = baseY + 26;
	}

	private void setState(int st) {
		state = st;
		switch (st) {
		case 2:
			counter = 0;
			// counter restarts from 0 and update raises it once per frame until it reaches this
			// rolled value.
			targetCount = player.rollDamage();
			break;
		}
	}

	/**
	 * The unit with the larger action value is drawn last so it sits on top; on a tie the player
	 * is on top.
	 */
	private void drawScene(Graphics g, int gap) {
		if (player.getAction() >= opponents[currentIndex].getAction()) {
			opponents[currentIndex].render(g, gap, labelY);
			player.render(g, gap, labelY);
		} else {
			player.render(g, gap, labelY);
			opponents[currentIndex].render(g, gap, labelY);
		}
		player.drawTimingBar(g, 10, canvas.height - 10, 6);
	}

	/**
	 * A negative index clears the popup, which returns guided play to normal input handling.
	 */
	private void showPopup(int index) {
		selected = index;
		if (index < 0) {
			popup = null;
		} else {
			popup = new MessageBox(0, choices[index],
					canvas.width, canvas.height, 1, true);
			popup.setDim(0);
		}
	}

	private static void handleKey(int key) {
		// Only keys 3 to 6 reach the player; all others are ignored here.
		if (key == 3 || key == 4 || key == 5 || key == 6) {
			player.setPendingState(key);
		}
	}

	/**
	 * Both units move before either resolves hits, so each hit test sees both new positions.
	 */
	private void finishTurn() {
		player.advance();
		opponents[currentIndex].advance();
		player.resolveHit();
		opponents[currentIndex].resolveHit();
	}

	public final void load() {
		script.select(1);
		script.readRecord(8);
		player.playSounds();
		for (int i = 0; i < opponents.length; i++) {
			opponents[i].playSounds();
		}
		if (state == 1) {
			script.seek(selected);
			script.readRecord(6);
			script.readRecord(7);
			script.readRecord(23);
		}
		script.seek(35);
		script.close();
		// Sprites come from the shared group read after the script is closed, so the reads above
		// must finish first.
		sprites = script.readShortGroups(1)[0];
		if (state == 1) {
			choices = script.readStrings(selected);
			canvas.menuTexts = script.readStrings(0);
			// Guided play opens with the first hint already on screen.
			showPopup(0);
		}
		labels = script.readStrings(35);
		for (int i = 0; i < labels.length; i++) {
			labels[i] = new StringBuffer().append(labels[i]).append(
					" +").toString();
		}
		startTime = System.currentTimeMillis();
	}

	public final int nextRandom(int max) {
		// Masking to 16 bits keeps the value non-negative before the modulo, so the result lies in
		// 0..max-1; max must be positive.
		return (random.nextInt() & 0xffff) % max;
	}

	public final void onKey(int key) {
		switch (state) {
		case 0:
			handleKey(key);
			return;
		case 1:
			if (selected >= 0 && player.getAction() == 0) {
				// Keys 7, 15, 1 and 4 page the text down; only after its last page do they close
				// or advance the popup.
				if ((key == 7 || key == 15 || key == 1 || key == 4)
						&& popup.scrollPageDown()) {
					if (step == 0) {
						step = 1;
						showPopup(1);
					} else if (step == 6) {
						canvas.finish(true);
					} else {
						showPopup(-1);
					}
					return;
				}
				if (key == 3) {
					popup.scrollPageUp();
					return;
				}
			} else {
				pendingAdvance = true;
				handleKey(key);
				return;
			}
			break;
		case 3:
			if (key == 1) {
				canvas.resetInput();
				// Stages outside this table leave max at -1.
				int max = -1;
				switch (stage) {
				case 9:
					max = 0;
					break;
				case 11:
					max = 1;
					break;
				case 13:
					max = 2;
					break;
				case 27:
					max = 3;
					break;
				case 39:
					max = 4;
					break;
				case 49:
					max = 5;
					break;
				}
				if (max > GameCanvas.bestLevel) {
					GameCanvas.bestLevel = (short) max;
					String[] s = script.readStrings(36);
					short r = (short) (max + 9);
					// Only the text before '#' is shown; it is wrapped to the width left beside
					// one of the six portrait frames plus margins.
					String text = s[r].substring(0, s[r].indexOf("#"));
					lines = TextUtil.wrap(text,
							MainMidlet.screenWidth
									- (3 + GameCanvas.sheet.getWidth()
											/ 6 + 6), 1);
					state = 5;
					break;
				} else {
					state = 7;
					((MainMidlet) MainMidlet.instance()
							).restart();
					canvas.finish(true);
					return;
				}
			}
			break;
		case 5:
			if (key == 1) {
				canvas.finish(true);
				return;
			}
			break;
		case 6:
			if (key == 1) {
				// Retry resets both units as if the player moved first and returns to live play,
				// keeping totalScore.
				player.initialize(this, centerX, true, true);
				opponents[0]
						.initialize(this, centerX, false, true);
				setState(0);
				return;
			}
			if (key == 2) {
				GameCanvas.saveScore(totalScore);
				state = 8;
				return;
			}
			break;
		case 8:
			if (key == 1) {
				canvas.finish(false);
			}
			break;
		}
	}

	public final void onUnitFinished(Combatant c) {
		if (c == player) {
			// The player finishing means a loss; update turns state 4 into the retry prompt on the
			// next frame.
			setState(4);
			
			return;
		}
		if (currentIndex == opponents.length - 1) {
			endTime = System.currentTimeMillis();
			// Score is the gap between 200 per opponent and the elapsed seconds minus pauses; one
			// opponent beaten in 45 s gives 200 - 45 = 155.
			lastDelta = (int) Math.abs(200 * (currentIndex + 1)
					- (endTime - startTime - canvas.pauseTime) / 1000);
			totalScore += lastDelta;
			GameCanvas.score = totalScore;
			setState(2);
			return;
		}
		currentIndex++;
		player.setOpponent(opponents[currentIndex]);
	}

	public final void advanceStep(int hit, boolean didHit) {
		// Calls for any step but the current one are ignored, so a stale hit cannot advance the
		// guide.
		if (step != hit) {
			return;
		}
		if (didHit) {
			step++;
			// On success step 2 becomes 3 and popup 5 shows; on a miss step 2 shows popup 4.
			showPopup((step << 1) - 1);
		} else {
			showPopup(step << 1);
		}
	}

	public final void update() {
		switch (state) {
		case 0:
			opponents[currentIndex].checkReaction();
			finishTurn();
			return;
		case 1:
			// In guided play the opponent only reacts once the hints are past step 4 and no popup
			// is open.
			if (step > 4 && selected < 0) {
				opponents[currentIndex].checkReaction();
			}
			finishTurn();
			// Steps 1 to 3 are judged here from the player's recorded hit for the previous step.
			if (pendingAdvance && step >= 1 && step <= 3) {
				pendingAdvance = false;
				if (player.isHitAt(step - 1)) {
					step++;
					showPopup((step << 1) - 1);
				} else {
					showPopup(step << 1);
				}
				return;
			}
			break;
		case 2:
			counter++;
			// counter is raised before the check, so the first frame compares 1 with targetCount.
			if (counter == targetCount) {
				setState(3);
			}
			return;
		case 4:
			state = 6;
			break;
		}
	}

	public static void drawBackground(Graphics g) {
		g.setColor(backgroundColors[0]);
		g.fillRect(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight - 12
				- 30);
		g.setColor(barColors[0]);
		g.fillRect(0, MainMidlet.screenHeight - 12 - 30,
				MainMidlet.screenWidth, 30);
	}

	public final void render(Graphics g) {
		// Horizontal distance between the units, passed to both so each can place itself relative
		// to the other.
		int gap = opponents[currentIndex].getOffset() - player.getOffset();
		drawBackground(g);
		switch (state) {
		case 0:
		case 4:
			drawScene(g, gap);
			canvas.drawPrompt(g, -1, 5);
			break;
		case 1:
			drawScene(g, gap);
			if (selected >= 0 && player.getAction() == 0) {
				popup.draw(g);
				canvas.drawPrompt(g, 4, 5);
			} else {
				canvas.drawPrompt(g, -1, 5);
			}
			break;
		case 2:
			player.renderEffect(g, counter, labelY);
			canvas.drawPrompt(g, -1, 5);
			break;
		case 3:
			player.renderEffect(g, targetCount - 1, labelY);
			int h = 30;
			if (canvas.getBonus() > 0) {
				// The box grows by 20 px to hold the bonus line below the score line.
				h = 50;
			}
			g.setColor(0x380000);
			g.fillRect(centerX - 50, centerY - 15, 100, h);
			g.setColor(0xffff00);
			g.drawRect(centerX - 50, centerY - 15, 100, h);
			TextUtil.drawText(g, new StringBuffer().append(labels[0])
					.append(lastDelta).toString(), centerX,
					centerY, Graphics.HCENTER | Graphics.VCENTER, 1);
			if (canvas.getBonus() > 0) {
				String text;
				// The bonus picks one label by size and shows its leading part: 250 gives
				// labels[1] with 2, 45 gives labels[2] with 4.
				if (canvas.getBonus() >= 100) {
					int bonus = canvas.getBonus() / 100;
					text = new StringBuffer().append(labels[1]).append(bonus)
							.toString();
				} else if (canvas.getBonus() >= 10) {
					int bonus = canvas.getBonus() / 10;
					text = new StringBuffer().append(labels[2]).append(bonus)
							.toString();
				} else {
					text = new StringBuffer().append(labels[3]).append(
							canvas.getBonus()).toString();
				}
				TextUtil.drawText(g, text, centerX, centerY + 15,
						Graphics.HCENTER | Graphics.VCENTER, 1);
			}
			canvas.drawPrompt(g, 6, 5);
			break;
		case 5:
			player.renderEffect(g, targetCount - 1, labelY);
			canvas.drawPrompt(g, 6, 5);
			int h2 = GameCanvas.sheet.getHeight();
			// The sheet holds six frames side by side; the frame for bestLevel is drawn, with text
			// starting 6 px past its width.
			int w = GameCanvas.sheet.getWidth() / 6;
			int y = (canvas.height - h2) / 2;
			g.setColor(0x380000);
			g.fillRect(0, y - 5, canvas.width, h2 + 10);
			g.setColor(0xffff00);
			g.drawRect(0, y - 5, canvas.width - 1, h2 + 10);
			TextUtil
					.drawFrames(g, GameCanvas.sheet, 3, y, 6, 1, GameCanvas.bestLevel,
							0);
			int lh = FontUtil.lineHeight(1);
			for (int i = 0; i < lines.length; i++) {
				FontUtil.drawString(g, 1, lines[i], w + 3 + 3,
						y, Graphics.LEFT | Graphics.TOP);
				y += lh;
			}
			canvas.drawPrompt(g, 6, 5);
			break;
		case 6:
		case 7:
		case 8:
			// Message 16 is the shared text for states 6 to 8; state 7 swaps in message 17.
			String msg = script.readStrings(36)[16];
			int lh2 = FontUtil.lineHeight(1);
			y = (canvas.height - lh2) / 2;
			g.setColor(0x380000);
			g.fillRect(0, y - 5, canvas.width, lh2 + 10);
			g.setColor(0xffff00);
			g.drawRect(0, y - 5, canvas.width - 1, lh2 + 10);
			if (state == 6) {
				FontUtil.drawString(g, 1, msg, canvas.width / 2, y,
						Graphics.HCENTER | Graphics.TOP);
				canvas.drawPrompt(g, 2, 3);
				break;
			} else if (state == 7) {
				msg = script.readStrings(36)[17];
				FontUtil.drawString(g, 1, msg, canvas.width / 2, y,
						Graphics.HCENTER | Graphics.TOP);
				break;
			} else {
				String title = labels[0];
				title = title.substring(0, title.length() - 2);
				FontUtil.drawString(g, 1, new StringBuffer().append(title)
						.append(": ").append(totalScore).toString(),
						canvas.width / 2, y, Graphics.HCENTER | Graphics.TOP);
				canvas.drawPrompt(g, 4, -1);
				break;
			}
		}
	}

	public final void setScore(int score) {
		totalScore = score;
	}

	public final void revertScore() {
		// Only the global score is reduced; totalScore keeps the delta.
		GameCanvas.score -= lastDelta;
	}
}
