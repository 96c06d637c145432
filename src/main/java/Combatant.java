/*
 * Models one fighter in a timed battle: level-adjusted stats, an action state machine stepped once
 * per frame, and drawing of its sprites, health bar and timing bar. After construction,
 * setOpponent and initialize must run before setAction or advance, because setAction reads the
 * arena's timing table. Each frame advance moves the state forward and checkReaction may queue a
 * follow-up in pendingState. Damage crosses between fighters through the opponent's damage field:
 * the striker writes it on its second-last strike frame and the target consumes it in resolveHit.
 * Fighters also write each other's pendingGain, hits and active fields directly.
 */
import javax.microedition.lcdui.Graphics;

public final class Combatant
{
    /**
     * Indexed by tier 0..2 and used only for the damage the player's strike puts on the opponent,
     * plus GameCanvas.randomBonus().
     */
    private static final int[] bonusTable = {2, 4, 8};
    /**
     * State code read by advance, resolveHit and the opponent; phase is the sprite row actually
     * drawn, so the two can differ (attacks draw row tier+8, state 11 draws row 5).
     */
    private int action;
    private int phase;
    /**
     * Frame index passed to sprites.draw; advance bumps it every frame except in action 5.
     */
    private int tick;
    /**
     * Frames since the last setAction. In idle, duration is -1, so this keeps growing and raises
     * the punish chance in checkReaction.
     */
    private int elapsed;
    private int duration;
    private short[] stats;   //level-adjusted combat stats
    private int pendingGain;   //gain earned by knocking out opponents
    public int health;
    private int tier;   //attack-shape variant
    private int index;   //offset of the tier's entries in the timing table
    private int hits;   //hit count
    private int streak;   //chained attack count
    private int damage;   //pending damage payload
    /**
     * Idle frames left before this fighter may react; advance counts it down and checkReaction
     * waits for 0.
     */
    private int delay;
    private BattleScreen arena;
    private boolean facingLeft;
    private int position;
    private DataFile sprites;
    public Combatant opponent;
    private boolean isPlayer;
    private boolean active;
    /**
     * -1 means nothing is queued; 3, 6 and 4 pick attack tier 0, 1 and 2, and 5 takes the counter
     * path in resolvePending.
     */
    private int pendingState;

    protected Combatant()
    {
    }

    public Combatant(short[] stats, short level)
    {
        active = true;
        // Works on a private copy so the level bonuses leave the caller's array unchanged. At
        // level 3, index 4 gains 12, index 3 (max health) gains 60 and index 8 drops by 3/2 = 1; a
        // level of 0 or below applies no bonus.
        int len = stats.length;
        this.stats = new short[len];
        System.arraycopy(stats, 0, this.stats, 0, len);
        if (level > 0)
        {
            this.stats[4] += level << 2;
            this.stats[1] += level;
            this.stats[2] += level;
            this.stats[3] += level * 20;
            this.stats[8] -= (level / 2);
            this.stats[11] += level;
            this.stats[12] += (level << 1);
            this.stats[13] += level * 5;
        }
        health = this.stats[3];
        sprites = DataFile.open();
    }

    private void rollOutcome()
    {
        // Splits the percent roll into consecutive bands. With stats[9]=30 and stats[10]=20, rolls
        // below 30 give 3; a roll of 45 leaves 15 after the subtraction, which is below 20, so it
        // gives 6; rolls of 50 and up give 4.
        int roll = arena.nextRandom(100);
        if (roll < stats[9])
            pendingState = 3;
        else if ((roll -= stats[9]) < stats[10])
            pendingState = 6;
        else
            pendingState = 4;
    }

    public final void setAction(int state)
    {
        action = state;
        short[] timing = arena.sprites;   //timing table: windup, strike, release frames per attack tier
        // Each case below sets its own phase, tick and duration; case 10 keeps phase and tick so
        // the release continues the strike's frames.
        elapsed = 0;
        switch (state)
        {
        case 1:   //intro
        case 2:
        case 3:
        case 4:   //knockout
        case 5:
        case 6:
        case 7:
            phase = state;
            tick = 0;
            if (state == 5)
            {
                // This state has a fixed 11-frame length instead of the sprite's frame count.
                duration = 11;
                return;
            }
            duration = sprites.frameFor(stats[0], phase);
            return;

        case 11:
            phase = 5;
            // Re-enters row 5 at its second frame, so one frame fewer remains.
            tick = 1;
            duration = sprites.frameFor(stats[0], phase) - 1;
            return;

        case 0:   //idle
            phase = 0;
            hits = 0;
            tick = 0;
            elapsed = 0;
            // elapsed never equals -1, so idle lasts until something else calls setAction.
            duration = -1;
            if (!isPlayer && facingLeft && active)
                arena.advanceStep(4, false);
            return;

        case 8:   //attack windup
            // Windup, strike and release all use one row: strike starts tick at the windup count,
            // so its frames follow on. For tier 1, index is 3, giving windup timing[3], strike
            // timing[4] and release timing[5].
            phase = tier + 8;
            tick = 0;
            duration = timing[index];
            return;

        case 9:   //attack strike
            phase = tier + 8;
            tick = timing[index];   //skip windup frames
            duration = timing[index + 1];
            return;

        case 10:   //attack release
            duration = timing[index + 2];
            return;
        }
    }

    private void resolvePending()
    {
        // Counter path: the opponent's evaluateTiming returns 6 only when the opponent is two or
        // three frames (by its own facingLeft) before the end of its strike; otherwise 5.
        if (pendingState == 5)
        {
            if (stats[12] > 0)
                setAction(opponent.evaluateTiming());
            else
                setAction(5);
        }
        else
        {
            if (pendingState == 3)
                tier = 0;
            else if (pendingState == 6)
                tier = 1;
            else
                tier = 2;
            index = tier * 3;
            // From idle the attack starts at windup; from release or state 6 it chains straight
            // into strike. In any other state only tier and index change.
            if (action == 0)
                setAction(8);
            else if (action == 10 || action == 6)
                setAction(9);
        }
        // Always cleared, so each queued choice is used at most once.
        pendingState = -1;
    }

    private int evaluateTiming()
    {
        if (action == 9)
        {
            int remaining = duration - elapsed;
            if (remaining == (facingLeft ? 2 : 3))
                return 6;
        }
        return 5;
    }

    private void setDelay(int base)
    {
        // A lower stats[8] (higher levels reduce it) shortens the wait. With base 4 and stats[8]
        // of -6 the sum is -2, clamped to 0.
        delay = base + stats[8];
        if (delay < 0)
            delay = 0;
    }

    public final void initialize(BattleScreen arena, int x, boolean facing, boolean isLeft)
    {
        health = stats[3];
        this.arena = arena;
        position = x;
        facingLeft = facing;
        isPlayer = isLeft;
        pendingState = -1;
        // Starts the intro state; resets health to the maximum again.
        setAction(1);
    }

    public final void setOpponent(Combatant enemy)
    {
        opponent = enemy;
    }

    public final void playSounds()
    {
        // stats[5] and stats[6] are optional layers loaded only when positive; stats[14] is loaded
        // only when facingLeft.
        sprites.load(stats[0]);   //body sprite
        if (facingLeft)
            sprites.load(stats[14]);   //effect sprite
        if (stats[5] > 0)
            sprites.load(stats[5]);
        if (stats[6] > 0)
            sprites.load(stats[6]);
    }

    public final int rollDamage()
    {
        // No random roll here: this is the value setAction would use as a duration for row 0 of
        // the stats[14] sprite.
        int dmg = sprites.frameFor(stats[14], 0);
        return dmg;
    }

    public final int getAction()
    {
        return action;
    }

    public final boolean isHitAt(int x)
    {
        // True only during the windup of the given tier.
        if (action == 8 && tier == x)
            return true;
        return false;
    }

    public final void render(Graphics g, int cameraX, int baseY)
    {
        int offset;
        int hudX;
        // One side anchors the bar at x=5 and grows right; the other anchors at 2*position-5 and
        // grows left.
        if (facingLeft)
        {
            offset = position - 25;
            hudX = 5;
        }
        else
        {
            offset = position + 25;
            hudX = (position << 1) - 5;
        }
        int screenX = offset - cameraX;
        // The stats[5] layer goes behind the body and the stats[6] layer in front.
        if (stats[5] > 0)
            sprites.draw(g, stats[5], phase, tick, screenX, baseY);
        sprites.draw(g, stats[0], phase, tick, screenX, baseY);
        if (stats[6] > 0)
            sprites.draw(g, stats[6], phase, tick, screenX, baseY);
        boolean alive = facingLeft;
        // Width is a multiple of 8. With position 100: 100/8 = 12, minus 3 gives 9 segments of 8
        // px, 72 px in all.
        int barW = (position / 8 - 3) << 3;
        short maxHealth = stats[3];
        int hp = health;
        int colRed = 16711680;
        int colGreen = 65280;
        DataFile.open();
        int nCols = (barW >> 3) << 3;
        barW = nCols;
        nCols = barW >> 3;
        // With hp 50 of 100 and a 72 px bar, fill is 36: lastCol is 4, and since the remainder 4
        // is at least 4 it becomes 5 green segments.
        int fill = hp * barW / maxHealth;
        int lastCol = fill / 8;
        if (fill % 8 >= 4)
            lastCol++;
        int hpX1, hpX2;
        if (alive)
        {
            hpX1 = hudX;
            hpX2 = hudX + fill;
        }
        else
        {
            hpX1 = hudX - barW;
            hpX2 = hudX - fill;
        }
        // The clip is saved here and restored at the end, because the overlay below narrows it to
        // the bar.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setColor(0);
        g.fillRect(hpX1 - 1, 5, barW + 2, 5);
        int segX;
        for (int seg = 0; seg < nCols; seg++)
        {
            if (alive)
                segX = hudX + (seg << 3);
            else
                segX = hudX - (seg << 3) - 8;
            if (seg < lastCol)
                g.setColor(colGreen);
            else
                g.setColor(colRed);
            g.fillRect(segX, 6, 8, 3);
        }
        // Redraws a 4 px strip on each side of the exact fill edge so the boundary shows at
        // half-segment precision, trimmed to the bar's right end.
        g.setClip(hpX1, 6, barW, 10);
        if (alive)
        {
            g.setColor(colGreen);
            int leftEdge = hpX2 - 4;
            if (leftEdge < hpX1)
                leftEdge = hpX1;
            g.fillRect(leftEdge, 6, 4, 3);
            g.setColor(colRed);
            int rightW = 4;
            if (hpX2 + 4 > hpX1 + barW)
            {
                rightW = hpX1 + barW - hpX2;
                if (rightW < 0)
                    rightW = 0;
            }
            g.fillRect(hpX2, 6, rightW, 3);
        }
        else
        {
            g.setColor(colRed);
            int leftEdge = hpX2 - 4;
            if (leftEdge < hpX1)
                leftEdge = hpX1;
            // On this side the green strip is drawn only while the fill edge is still inside the
            // bar.
            if (hpX2 <= hpX1 + barW)
            {
                g.fillRect(leftEdge, 6, 4, 3);
                g.setColor(colGreen);
                int rightW = 4;
                if (hpX2 + 4 > hpX1 + barW)
                {
                    rightW = hpX1 + barW - hpX2;
                    if (rightW < 0)
                        rightW = 0;
                }
                g.fillRect(hpX2, 6, rightW, 3);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final void renderEffect(Graphics g, int tick, int baseY)
    {
        // Drawn at position-25 with no camera shift, unlike render.
        int screenX = position - 25;
        sprites.draw(g, stats[14], 0, tick, screenX, baseY);
    }

    public final void drawTimingBar(Graphics g, int cameraX, int barY, int acc)
    {
        if (!active)
            return;
        if (action == 6 || action == 8 || action == 9 || action == 10)
        {
            short[] timing = arena.sprites;
            // Each frame is a 6 px cell starting at x=10. With timing 3,2,4 the first attack's
            // target is 3+2+4-1 = 8, giving a 60 px slot. In a chained attack, strike began at
            // tick 3, so 3 is taken off the timeline and the target becomes 5.
            int timeline = tick + 1;
            int target;
            if (action == 6)
            {
                target = duration - 1;
            }
            else
            {
                if (streak == 0)
                    target = timing[index] + timing[index + 1] + timing[index + 2] - 1;
                else
                {
                    target = timing[index + 1] + timing[index + 2] - 1;
                    timeline -= timing[index];
                }
            }
            int slotW = target + 2;
            int colFrame = 65535;
            int colFill = 3670016;
            int colHit = 16776960;
            int colArrow = 16711680;
            g.setColor(colFrame);
            g.fillRect(10, barY, slotW * 6, 7);
            g.drawRect(10, barY - 1, slotW * 6, 8);
            // The cell turns the hit colour once the timeline reaches the target, which the small
            // arrow above the bar also marks.
            if (timeline >= target)
                g.setColor(colHit);
            else
                g.setColor(colFill);
            g.fillRect(10 + timeline * 6, barY, 6, 7);
            g.setColor(colArrow);
            int endX = 10 + target * 6;
            int aY = barY - 5;
            g.drawLine(endX, aY, endX + 4, aY);
            int aY2 = aY + 1;
            g.drawLine(endX + 1, aY2, endX + 3, aY2);
            int aY3 = aY2 + 1;
            g.drawLine(endX + 2, aY3, endX + 2, aY3);
        }
    }

    public final void checkReaction()
    {
        // One roll is drawn every call, even when no branch uses it.
        int roll = arena.nextRandom(100);
        if (action == 0 && delay == 0)
        {
            switch (opponent.action)
            {
            case 0:
            case 5:
            case 7:
                // The chance grows with idle frames: stats[7]=10 after 15 idle frames succeeds on
                // rolls below 25.
                if (roll < stats[7] + elapsed)   //punish opening
                {
                    elapsed = 0;
                    rollOutcome();
                }
                break;

            case 8:
            case 9:
                if (roll < stats[11])
                {
                    // Against a tier 2 attack, the roll nextRandom(10) is compared with the
                    // attacker's tick; when it is not below that tick, this fighter queues its own
                    // tier 0 attack instead of a counter.
                    if (stats[9] > 0 && opponent.tier == 2)
                        if (arena.nextRandom(10) >= opponent.tick)
                        {
                            pendingState = 3;
                            break;
                        }
                    pendingState = 5;
                }
                else if (opponent.evaluateTiming() == 6)
                    if (stats[12] > roll)
                        pendingState = 5;
                break;

            default:
                break;
            }
        }
        else if (isPlayer && (action == 10 || action == 6) && duration - elapsed == 2 && active)
            if (roll < stats[13])
                rollOutcome();
    }

    public final void advance()
    {
        // tick and elapsed are bumped before the end check, so a duration of n ends on the nth
        // call.
        if (action != 5)
            tick++;
        elapsed++;
        if (elapsed == duration)
        {
            switch (action)
            {
            case 6:
            case 10:   //attack release
                // With nothing queued, or only a counter, the attack ends in state 7 and the chain
                // count resets; otherwise streak grows and the next attack begins.
                if (pendingState == -1 || pendingState == 5)
                {
                    streak = 0;
                    setAction(7);
                }
                else
                {
                    streak++;
                    resolvePending();
                }
                break;

            case 4:   //knockout
                // The fighter that scored the knockout receives this fighter's stats[4].
                opponent.pendingGain += stats[4];
                arena.onUnitFinished(this);
                break;

            case 8:   //attack windup -> strike
                setAction(9);
                break;

            case 9:   //attack strike -> release
                setAction(10);
                break;

            default:
                setAction(0);
                // Any other finished state returns to idle, drops the queue and allows new input
                // again.
                pendingState = -1;
                active = true;
                break;
            }
        }
        else
        {
            switch (action)
            {
            case 9:   //strike: queue outgoing damage
                // Damage is written one frame before the strike ends, so the target's resolveHit
                // can take it while this fighter is still striking.
                if (elapsed == duration - 1)
                {
                    if (this == BattleScreen.player)
                        opponent.damage = bonusTable[tier] + GameCanvas.randomBonus();
                    else
                        opponent.damage = stats[1];
                }
                break;

            case 0:   //idle: tick down react delay
                if (delay > 0)
                {
                    delay--;
                    // The queue is not resolved until the delay reaches 0.
                    return;
                }
                if (pendingState != -1)
                    resolvePending();
                break;
            }
        }
    }

    public final void resolveHit()
    {
        if (damage > 0)
            if (action != 9 || elapsed != duration - 1)
            {
                int dmgBonus = 1;
                switch (action)
                {
                case 3:
                case 4:   //knockout
                case 1:   //intro
                    break;

                case 5:
                    // Being hit in state 5 replays its animation from the second frame and locks
                    // the attacker.
                    setAction(11);
                    if (facingLeft && !isPlayer)
                        arena.advanceStep(5, true);
                    break;

                case 6:
                    if (facingLeft && !isPlayer)
                        arena.advanceStep(5, true);
                    break;

                default:   //took damage
                    opponent.hits++;
                    if (isPlayer)
                    {
                        int power = damage;
                        if (this == BattleScreen.player)
                            dmgBonus = opponent.tier + 1;
                        // Only the fighter with isPlayer set loses health here. Damage 12 against
                        // stats[2]=5 with opponent tier 2 gives 7 × 3 = 21; any result of 0 or
                        // less becomes 1.
                        int dealt = power - stats[2];
                        if (dealt <= 0)
                            dealt = 1;
                        health -= dealt * dmgBonus;
                        pendingState = -1;
                    }
                    else if (facingLeft)
                        arena.advanceStep(5, false);
                    if (health <= 0)
                        setAction(4);
                    else if (opponent.hits == 3)
                    {
                        opponent.active = false;
                        setAction(3);
                    }
                    else
                    {
                        setAction(2);
                        // Stagger length grows with the attacker's tier: tier 2 gives base 4
                        // before stats[8] is added.
                        setDelay(opponent.tier << 1);
                    }
                    break;
                }
                // Cleared in every case, including states 1, 3 and 4, which take no damage.
                damage = 0;
                switch (action)
                {
                // Switches on the action just set: a hit taken in state 6 staggers the attacker
                // instead.
                case 6:
                    opponent.setAction(2);
                    opponent.setDelay(4);
                    break;

                case 11:
                case 3:
                case 4:   //knockout
                    opponent.active = false;
                    break;

                default:
                    break;
                }
            }
    }

    public final int getOffset()
    {
        int horizOffset = 0;
        if (action == 3)
        {
            // Slides 34 px per frame up to 102 px and, in state 3, back down over the last frames.
            // With duration 10: tick 2 gives 68 and tick 8 gives 2 × 34 = 68.
            if (tick < 3)
                horizOffset = 34 * tick;
            else if (duration - tick < 3)
                horizOffset = 34 * (duration - tick);
            else
                horizOffset = 102;
        }
        else if (action == 4)
            if (tick < 3)
                horizOffset = 34 * tick;
            else
                horizOffset = 102;
        return horizOffset;
    }

    public final void setPendingState(int state)
    {
        // && binds tighter than ||: input during windup, strike, or a release with more than two
        // frames left is refused, and active is cleared instead.
        if ((action == 10 || action == 6) && duration - elapsed > 2 || action == 8 || action == 9)
        {
            active = false;
        }
        else
        {
            // Input is queued only when the opponent is not in its intro, knockback or knockout
            // state.
            if (active && opponent.action != 4 && (opponent.action != 3 && opponent.action != 1))
            {
                pendingState = state;
                if (!isPlayer && facingLeft)
                    if (pendingState != 5)
                        if (action == 10)
                            arena.advanceStep(4, true);
            }
        }
    }
}
