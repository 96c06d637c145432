/*
 * Runs one fighter in a timed duel: its copied stats, hit points, rage gauge and a state machine
 * driven by animation phases, plus drawing of its sprite layers, gauges and timing cursor. Each
 * tick call moves frame and elapsed forward and changes state when elapsed reaches duration.
 * decideAction queues moves for the computer side and setPending queues player input, and advance
 * later turns the queued code into a state. An attack runs SPELL, ATTACK and SLASH using three
 * phase lengths from the stage. One tick before ATTACK ends, it writes its damage into the
 * opponent, and the opponent's finishAction applies it.
 */
import javax.microedition.lcdui.Graphics;

public class BattleUnit implements CharacterNames {

	/**
	 * Changed only inside setState, and always to one of the STATE_ constants.
	 */
	private int state;
	/**
	 * Animation row passed to the renderer; states 1 to 7 use their own number, attacks use 8 plus
	 * attackType, and TECH uses 5.
	 */
	private int anim;
	private int frame;
	/**
	 * Ticks since the last setState; in IDLE it keeps rising and raises the computer's chance to
	 * act.
	 */
	private int elapsed;
	/**
	 * Tick count at which tick leaves the state; IDLE sets -1, so the count is never reached and
	 * IDLE lasts until advance.
	 */
	private int duration;
	/**
	 * Per-unit copy of the stats table: 3 is max hp, 1 is the damage given to the opponent, and 2
	 * is subtracted from damage taken.
	 */
	protected short[] stats;

	protected int hp;
	/**
	 * Runs from 0 to RAGE_MAX and only grows for player units; with rageGain 6, five gains fill
	 * it.
	 */
	private int rage;
	private static final int RAGE_MAX = 30;
	protected int rageGain;

	private static final int STATE_IDLE = 0;
	private static final int STATE_MOVE_IN = 1;
	private static final int STATE_STAGGER = 2;
	private static final int STATE_KNOCKBACK = 3;
	private static final int STATE_DIE = 4;
	private static final int STATE_RECOVER = 5;
	private static final int STATE_RETURN = 6;
	private static final int STATE_RECOIL = 7;
	private static final int STATE_SPELL = 8;
	private static final int STATE_ATTACK = 9;
	private static final int STATE_SLASH = 10;
	private static final int STATE_TECH = 11;

	/**
	 * 0, 1 or 2, set by advance; it picks the animation and phase entries, and hits deal 1 plus
	 * this times the base damage.
	 */
	private int attackType;
	private int comboOffset;
	/**
	 * Hits this unit has landed since it last went idle; the third one knocks the opponent back.
	 */
	private int strikes;
	/**
	 * Attacks chained from SLASH or RETURN without going idle; when non-zero the attack skips
	 * SPELL and starts in ATTACK.
	 */
	private int chainCount;
	/**
	 * Damage queued by the opponent's attack and applied, then zeroed, by finishAction.
	 */
	private int damage;
	/**
	 * Idle ticks to wait before a queued action may start.
	 */
	private int delay;
	Stage stage;
	private boolean isPlayer;
	private int posX;

	protected SpriteCache renderer;
	public BattleUnit opponent;
	private boolean realFight;
	private boolean linkedPalette;
	/**
	 * Cleared when input comes too early or when the opponent is knocked back, dies or recovers
	 * with a tech; reset on the return to IDLE.
	 */
	private boolean canAct;
	/**
	 * Queued move: -1 none, 3, 6 or 4 for attack types 0, 1 and 2, and 5 for a guard.
	 */
	private int pendingAction;

	protected BattleUnit() {
	}

	public BattleUnit(short[] stats, short levelOffset) {
		this.canAct = true;
		int i = stats.length;
		this.stats = new short[i];
		System.arraycopy(stats, 0, this.stats, 0, i);
		if (levelOffset > 0) {
			// Level scaling, e.g. levelOffset 3 adds 12 to stats[4], 30 to max hp and 3 to
			// stats[1], and lowers stats[8] by 3 / 2 = 1.
			this.stats[4] = (short)(this.stats[4] + (levelOffset << 2));
			this.stats[1] = (short)(this.stats[1] + levelOffset);
			this.stats[2] = (short)(this.stats[2] + levelOffset);
			this.stats[3] = (short)(this.stats[3] + levelOffset * 10);
			this.stats[8] = (short)(this.stats[8] - levelOffset / 2);
			this.stats[11] = (short)(this.stats[11] + levelOffset);
			this.stats[12] = (short)(this.stats[12] + (levelOffset << 1));
			this.stats[13] = (short)(this.stats[13] + levelOffset * 5);
		}
		this.hp = this.stats[3];
		this.rageGain = 6;
		this.renderer = SpriteCache.getInstance();
	}

	public final void clearStage() {
		this.stage = null;
	}

	public final void setup(Stage stage, int x, boolean isPlayer, boolean realFight) {
		this.stage = stage;
		this.posX = x;
		this.isPlayer = isPlayer;
		this.realFight = realFight;
		this.pendingAction = -1;
		this.rage = 0;
		// Requires a non-null stage, since setState reads stage.phaseLengths.
		this.setState(STATE_MOVE_IN);
	}

	public final void markSprites() {
		short spriteId = this.stats[0];
		int paletteId;
		if ((paletteId = this.stats[14]) > 0) {
			int[][] palettes;
			if (paletteId < 100) {
				palettes = MainGame.loadTable(paletteId);
			} else {
				// Ids of 100 or more use one-entry tables holding 255 instead of a loaded table.
				palettes = new int[2][1];
				palettes[1][0] = 255;
				palettes[0][0] = 255;
			}
			if (this.isPlayer) {
				this.renderer.setPalette(spriteId, palettes[0], palettes[1]);
				this.renderer.setPalette(this.stats[15], palettes[0], palettes[1]);
			} else {
				// Enemies link the palette to sprite id minus one, and render() then draws via
				// drawMirrored.
				this.renderer.linkPalette(spriteId, spriteId - 1, palettes[0], palettes[1]);
				this.linkedPalette = true;
				this.renderer.setPalette(spriteId, palettes[0], palettes[1]);
			}
		} else {
			this.renderer.markVisible(spriteId);
			if (this.isPlayer) this.renderer.markVisible(this.stats[15]);
		}
		if (this.stats[5] > 0) this.renderer.markVisible(this.stats[5]);
		if (this.stats[6] > 0) this.renderer.markVisible(this.stats[6]);
	}
	public final void clearSprites() {
		this.renderer.clearVisible(this.stats[0]);
		if (this.stats[5] > 0) this.renderer.clearVisible(this.stats[5]);
		if (this.stats[6] > 0) this.renderer.clearVisible(this.stats[6]);
	}
	public final int getWinFrameCount() {
		return this.renderer.getCount(this.stats[15], 0);
	}
	public final int getHp() {
		return this.hp;
	}
	public final int getMaxHp() {
		return this.stats[3];
	}
	public final int getState() {
		return this.state;
	}
	/**
	 * True only during the wind-up phase of an attack of type x.
	 */
	public final boolean isStartingAttack(int x) {
		return this.state == STATE_SPELL && this.attackType == x;
	}

	public final void render(Graphics g, int x, int y, boolean showRage) {
		// Gauge width grows with posX, e.g. posX 100 gives 52 px.
		int gaugeLength = -48 + this.posX;
		int gaugeX;
		int gaugeStyle;
		int spriteX;
		if (this.isPlayer) {
			gaugeX = 16;
			gaugeStyle = 3;
			spriteX = -40 + this.posX;
		} else {
			// Works out to posX + 32, e.g. 132 for posX 100, so the enemy gauge sits to the right
			// of its position.
			gaugeX = -16 - gaugeLength + (this.posX << 1);
			gaugeStyle = 4;
			spriteX = 40 + this.posX;
		}

		final int drawX = spriteX - x;
		int drawY = 169;

		// Draw order is the optional under layer stats[5], then the body, then the optional over
		// layer stats[6].
		if (this.stats[5] > 0) this.renderer.drawFrame(g, this.stats[5], this.anim, this.frame, drawX, drawY);
		if (this.linkedPalette) this.renderer.drawMirrored(g, this.stats[0], this.anim, this.frame, drawX, drawY);
		else this.renderer.drawFrame(g, this.stats[0], this.anim, this.frame, drawX, drawY);

		if (this.stats[6] > 0) this.renderer.drawFrame(g, this.stats[6], this.anim, this.frame, drawX, drawY);
		MainGame.drawSlider(g, this.isPlayer, gaugeX, 9, gaugeLength, 12, this.stats[3], this.hp, 1, gaugeStyle, 0);
		if (showRage) MainGame.drawSlider(g, true,16, 19, gaugeLength, 12, RAGE_MAX, this.rage, 1, 5, 0);
	}

	public final void renderIcon(Graphics g, int frame, int y) {
		this.renderer.drawFrame(g, this.stats[15], 0, frame, this.posX - 40, 169);
	}

	/**
	 * Draws a timing bar for the current attack or RETURN, with its marker highlighted on the
	 * ticks where setPending still accepts a chained input.
	 */
	public final void renderCursor(Graphics g, int y) {
		int left = -48 + this.posX, end;
		if (this.canAct && (this.state == STATE_RETURN || this.state == STATE_SPELL || this.state == STATE_ATTACK || this.state == STATE_SLASH)) {
			short[] phaseLengths = this.stage.phaseLengths;
			int marker = 1 + this.frame;
			if (this.state == STATE_RETURN) {
				end = this.duration - 1;
			} else if (this.chainCount == 0) {
				// Frame runs through SPELL, ATTACK and SLASH without reset: phase lengths 3, 2 and
				// 4 give end 8 and a 60 px bar, and SLASH frames 7 and 8 put the marker on 8 or 9,
				// highlighted.
				end = phaseLengths[this.comboOffset] + phaseLengths[1 + this.comboOffset] + phaseLengths[2 + this.comboOffset] - 1;
			} else {
				end = phaseLengths[1 + this.comboOffset] + phaseLengths[2 + this.comboOffset] - 1;
				// A chained attack starts at the ATTACK frame, so the marker is shifted back by
				// the SPELL length.
				marker -= phaseLengths[this.comboOffset];
			}
			final int length = end + 2;

			int markerFrame;
			if (marker == end || marker == end + 1) markerFrame = 6;
			else markerFrame = 5;

			this.renderer.drawFrame(g, 9, 3, 0, left, y);
			this.renderer.drawFrame(g, 9, 3, 1, left + length * 6, y);
			for (int i = 0; i < length; ++i) this.renderer.drawFrame(g, 9, 3, 2, left + i * 6, y);

			this.renderer.drawFrame(g, 10, markerFrame, 0, left + marker * 6, y);
			this.renderer.drawFrame(g, 10, 4, 0, left + end * 6, y - 15);
		}
	}

	/**
	 * Computer choice, made only while idle with no delay or in the last ticks of a SLASH or
	 * RETURN.
	 */
	public final void decideAction() {
		int roll = this.stage.nextRandom(100);
		if (this.state == STATE_IDLE && this.delay == 0) {
			switch (this.opponent.state) {
				case STATE_IDLE:
				case STATE_RECOVER:
				case STATE_RECOIL:
					// Chance grows with idle time, e.g. stats[7] 20 after 30 idle ticks acts on
					// rolls below 50.
					if (roll < this.stats[7] + this.elapsed) {
						this.elapsed = 0;
						choose();
						break;
					}
					break;
				case STATE_SPELL:
				case STATE_ATTACK:
					if (roll < this.stats[11]) {
						// Against a type 2 attack, an interrupting type 0 attack is picked more
						// often the earlier the opponent's frame is.
						if (this.stats[9] > 0 && this.opponent.attackType == 2 && this.stage.nextRandom(10) >= this.opponent.frame) {
							this.pendingAction = 3;
							break;
						}
						this.pendingAction = 5;
						break;
					}
					// A guard timed so that pickGuardState gives RETURN is tried with chance
					// stats[12].
					if (this.opponent.pickGuardState() == STATE_RETURN && this.stats[12] > roll) {
						this.pendingAction = 5;
					}
					break;
				default:
					break;
			}
		} else if (this.realFight && (this.state == STATE_SLASH || this.state == STATE_RETURN) && this.duration - this.elapsed == 2 && this.canAct && roll < this.stats[13]) {
			choose();
		}
	}

	/**
	 * Weighted pick, e.g. stats[9] 30 and stats[10] 20: roll 10 gives 3, roll 40 leaves 10 below
	 * 20 and gives 6, roll 70 gives 4.
	 */
	private void choose() {
		int roll = this.stage.nextRandom(100);
		if (roll < this.stats[9]) {
			this.pendingAction = 3;
		} else if ((roll -= this.stats[9]) < this.stats[10]) {
			this.pendingAction = 6;
		} else {
			this.pendingAction = 4;
		}
	}

	public final void tick() {
		// RECOVER holds its frame for its fixed 11 ticks.
		if (this.state != STATE_RECOVER) ++this.frame;
		++this.elapsed;
		if (this.elapsed == this.duration) {
			switch (this.state) {
				case STATE_RETURN:
				case STATE_SLASH:
					// No queued move, or a guard, ends the combo in RECOIL.
					if (this.pendingAction == -1 || this.pendingAction == 5) {
						this.chainCount = 0;
						this.setState(STATE_RECOIL);
						break;
					} else {
						++this.chainCount;
						// From SLASH or RETURN, advance goes straight to ATTACK.
						this.advance();
						break;
					}
				case STATE_SPELL:
					this.setState(STATE_ATTACK);
					break;
				case STATE_ATTACK:
					this.setState(STATE_SLASH);
					break;
				case STATE_DIE:
					stage.onDefeated(this, this.stats[4]);
					// Dying holds its final frame. elapsed keeps rising past duration, so onDefeated
					// fires once.
					--this.frame;
					break;
				default:
					// Every other timed state returns to IDLE with a cleared queue and input
					// allowed again.
					this.setState(STATE_IDLE);
					this.pendingAction = -1;
					this.canAct = true;
					break;
			}
			return;
		}
		switch (this.state) {
			case STATE_IDLE:
				if (this.delay > 0) --this.delay;
				else if (this.pendingAction != -1) this.advance();
				break;
			case STATE_ATTACK:
				// Writes the hit one tick before ATTACK ends; the opponent's finishAction applies
				// it.
				if (this.elapsed == this.duration - 1) this.opponent.damage = this.stats[1];
				break;
			default:
				break;
		}
	}

	/**
	 * Spends a full gauge only when idle and the opponent can still be hit.
	 */
	public final boolean tryConsumeRage() {
		if (this.rage == RAGE_MAX && this.state == STATE_IDLE && this.opponent.state != STATE_KNOCKBACK && this.opponent.state != STATE_DIE) {
			this.rage = 0;
			return true;
		}
		return false;
	}

	/**
	 * Applies queued damage according to this unit's state; hits landing in MOVE_IN, KNOCKBACK or
	 * DIE are dropped.
	 */
	public final void finishAction() {
		if (this.damage > 0
				&& (this.state != STATE_ATTACK || this.elapsed != this.duration - 1)) {
			switch (this.state) {
				case STATE_MOVE_IN:
				case STATE_KNOCKBACK:
				case STATE_DIE:
					break;
				// A hit landing during RECOVER becomes a TECH and then shares RETURN's tutorial
				// handling.
				case STATE_RECOVER:
					this.setState(STATE_TECH);
					// falls through
				case STATE_RETURN:
					if (this.isPlayer && !this.realFight) stage.onTutorialStep(5, true);
					break;
				default:
					++this.opponent.strikes;
					if (this.realFight) {
						// E.g. damage 10 against stats[2] 4 from a type 2 attack removes (10 - 4)
						// * 3 = 18 hp.
						this.takeDamage(damage, 1 + this.opponent.attackType);
						if (this.hp > 0) this.gainRage();
					} else if (this.isPlayer) stage.onTutorialStep(5, false);
					if (this.hp <= 0) this.setState(STATE_DIE);
					else if (this.opponent.strikes == 3) {
						this.opponent.canAct = false;
						this.setState(STATE_KNOCKBACK);
					} else {
						this.setState(STATE_STAGGER);
						// E.g. type 1 with stats[8] -1 gives a delay of 2 - 1 = 1.
						this.setDelay(this.opponent.attackType << 1);
					}
					break;
			}
			BattleUnit other = this.opponent;
			switch (this.state) {
				// A hit landing during RETURN counters: the attacker staggers for 4 plus its own
				// stats[8] ticks.
				case STATE_RETURN:
					other.setState(STATE_STAGGER);
					other.setDelay(4);
					break;
				case STATE_TECH:
				case STATE_KNOCKBACK:
				case STATE_DIE:
					other.canAct = false;
					break;
			}
			if (this.state == STATE_RETURN || this.state == STATE_TECH) other.gainRage();
			this.damage = 0;
		}
	}

	/**
	 * Negative totals clamp to 0, e.g. x 0 with stats[8] -2 gives no delay.
	 */
	private void setDelay(int x) {
		this.delay = x + this.stats[8];
		if (this.delay < 0) this.delay = 0;
	}

	private void gainRage() {
		if (this.isPlayer) {
			this.rage += this.rageGain;
			if (this.rage > RAGE_MAX) this.rage = RAGE_MAX;
		}
	}

	/**
	 * Clamped to max hp, e.g. hp 90 of 100 healed by 20 ends at 100.
	 */
	protected final void heal(int x) {
		this.hp += x;
		if (this.hp > this.stats[3]) this.hp = this.stats[3];
	}

	private void takeDamage(int absDmg, int multiplier) {
		if (XMain.invulnerability && Stage.player == this) return;
		// At least 1 per multiplier step, e.g. 3 against stats[2] 5 still deals 1.
		int dealt = absDmg - this.stats[2];
		if (dealt <= 0) dealt = 1;
		this.hp -= dealt * multiplier;
		// Being hit drops any queued move.
		this.pendingAction = -1;
	}

	public final void hit(int x) {
		if (x == 2) {
			this.heal(this.stats[3] / 5);
			return;
		}
		// Multiplier by x, e.g. x 1 with base damage 12 and stats[2] 5 deals 35; x 2 is handled as
		// a heal above.
		int multiplier = new int[] { 4, 5, 0, 3, 2 }[x];
		this.takeDamage(this.opponent.stats[1], multiplier);
		if (this.hp <= 0) this.setState(STATE_DIE);
		else this.setState(STATE_KNOCKBACK);
	}

	/**
	 * Resets elapsed and loads the anim, frame and duration of the new state, using comboOffset
	 * for attack phases.
	 */
	public final void setState(int x) {
		this.state = x;
		short[] phaseLengths = this.stage.phaseLengths;
		this.elapsed = 0;
		switch (x) {
			case STATE_IDLE:
				this.frame = this.anim = this.strikes = this.elapsed = 0;
				this.duration = -1;
				if (!this.realFight && this.isPlayer && this.canAct) stage.onTutorialStep(4, false);
				break;

			case STATE_MOVE_IN:
			case STATE_STAGGER:
			case STATE_KNOCKBACK:
			case STATE_DIE:
			case STATE_RECOVER:
			case STATE_RETURN:
			case STATE_RECOIL:
				this.anim = x;
				this.frame = 0;
				if (x == STATE_RECOVER) {
					this.duration = 11;
				} else {
					this.duration = this.renderer.getCount(this.stats[0], this.anim);
				}
				break;
			case STATE_SPELL:
				this.anim = 8 + this.attackType;
				this.frame = 0;
				this.duration = phaseLengths[this.comboOffset];
				break;
			case STATE_ATTACK:
				this.anim = 8 + this.attackType;
				this.frame = phaseLengths[this.comboOffset];
				this.duration = phaseLengths[1 + this.comboOffset];
				break;
			// SLASH keeps the ATTACK anim and frame, so the frame count runs on across phases.
			case STATE_SLASH:
				this.duration = phaseLengths[2 + this.comboOffset];
				break;
			// TECH replays the recover row from frame 1, one tick shorter than its frame count.
			case STATE_TECH:
				this.anim = 5;
				this.frame = 1;
				this.duration = this.renderer.getCount(this.stats[0], this.anim) - 1;
				break;
			default:
				break;
		}
	}

	/**
	 * Turns pendingAction into a state and always clears it.
	 */
	private void advance() {
		if (this.pendingAction == 5) {
			// A guard can only become RETURN when stats[12] is positive; otherwise it is a plain
			// RECOVER.
			this.setState(this.stats[12] > 0 ? this.opponent.pickGuardState() : STATE_RECOVER);
		} else {
			if (this.pendingAction == 3) {
				this.attackType = 0;
			} else if (this.pendingAction == 6) {
				this.attackType = 1;
			} else {
				this.attackType = 2;
			}
			// Each attack type owns three consecutive entries of the stage's phaseLengths.
			this.comboOffset = 3 * this.attackType;
			if (this.state == STATE_IDLE) {
				this.setState(STATE_SPELL);
			} else if (this.state == STATE_SLASH || this.state == STATE_RETURN) {
				this.setState(STATE_ATTACK);
			}
		}
		this.pendingAction = -1;
	}

	/**
	 * Gives RETURN only when this unit's attack is exactly 2 ticks (player) or 3 ticks (enemy)
	 * from its end.
	 */
	private int pickGuardState() {
		if (this.state == STATE_ATTACK
				&& this.duration - this.elapsed == (this.isPlayer ? 2 : 3)) {
			return STATE_RETURN;
		}
		return STATE_RECOVER;
	}

	/**
	 * Knockback rises 60 px per frame, holds at 180, then falls over the last three frames, e.g.
	 * duration 10 at frame 8 gives 120; DIE stays up.
	 */
	public final int getKnockbackOffset() {
		int y = 0;
		if (this.state == STATE_KNOCKBACK) {
			if (this.frame < 3) {
				y = 60 * this.frame;
			} else if (this.duration - this.frame < 3) {
				y = 60 * (this.duration - this.frame);
			} else {
				y = 180;
			}
		} else if (this.state == STATE_DIE) {
			if (this.frame < 3) y = 60 * this.frame;
			else y = 180;
		}
		return y;
	}

	public final void setPending(int x) {
		// Parsed as (late phase && more than 2 ticks left) || SPELL || ATTACK: input in those
		// windows locks out acting until the next IDLE.
		if ((this.state == STATE_SLASH || this.state == STATE_RETURN) && this.duration - this.elapsed > 2 || this.state == STATE_SPELL || this.state == STATE_ATTACK) this.canAct = false;
		else if (this.canAct && this.opponent.state != STATE_DIE && this.opponent.state != STATE_KNOCKBACK && this.opponent.state != STATE_MOVE_IN) {
			this.pendingAction = x;
			if (!this.realFight && this.isPlayer && this.pendingAction != 5 && this.state == STATE_SLASH) stage.onTutorialStep(4, true);
		}
	}

	/**
	 * Adds to stats[4], the value later passed to onDefeated.
	 */
	public final void addExperience(int amount) {
		stats[4] += amount;
	}
}
