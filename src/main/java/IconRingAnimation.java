import javax.microedition.lcdui.Graphics;

/**
 * Icon ring animation.
 * Draws icons in a circle around a radius that closes in.
 */
public final class IconRingAnimation implements CharacterNames {

    private short[] icons;
    private int phase;   // 0=icons appear, 1=ring rotates and shrinks, 2=final frames
    private int tick;
    private int radius;
    private int frameIndex;


    /**
     * Create a new animation.
     * @param data Packed: [count, id0, id1, ...]
     * @param frameIndex Frame index shown once the ring has closed
     */
    public IconRingAnimation(short[] data, int frameIndex) {
        this.frameIndex = frameIndex;


        // The ring starts at a radius of 64 and shrinks 4 per tick during phase 1, so it reaches
        // 12 after 13 ticks.
        phase = 0;
        radius = 64;

        // Extract icon data: first element is count, rest are icon IDs
        int count = data[0];
        // data[0] must not be more than data.length-1, otherwise arraycopy throws. A count of 0
        // makes the paint divisions by icons.length fail.
        icons = new short[count];
        System.arraycopy(data, 1, icons, 0, count);
    }

    /**
     * Update animation state. Returns true when animation is complete.
     */
    public final boolean update() {
        tick++;
        switch (phase) {
            case 0: // Icons appear around circle
                // Each icon gets 4 ticks to appear, so n icons take 4n ticks.
                if (tick == 4 * icons.length) {
                    phase = 1;
                    tick = 0;
                }
                break;
            case 1: // Ring shrinks
                radius -= 4;
                if (radius <= 12) {
                    phase = 2;
                    tick = 0;
                }
                break;
            case 2: // Final frames
                // Completion is reported once, exactly 20 ticks into phase 2.
                if (tick == 20) {
                    return true; // Animation complete
                }
                break;
        }

        return false; // Not complete yet
    }

    /**
     * Draw the current frame of animation.
     */
    public final void paint(SpriteCache sprites, Graphics g, int cx, int cy) {

        switch (phase) {
            case 0: // Icons being placed in circle
                // Icon tick/4 is the one still appearing, and earlier icons are drawn whole. It is
                // shown with overlay frame tick % count + 3.
                int now = tick / 4;
                for (int i = 0; i <= now; ++i) {
                    int overlay = -1;
                    if (i == now) overlay = tick % icons.length + 3;
                    drawIcon(sprites, g, cx, cy, icons[i], 360 / icons.length * i, overlay);
                }
                break;

            case 1: // Icons rotating
                // The ring turns 15 degrees per tick with the icons spaced evenly; for 4 icons
                // they sit at arc, arc+90 and so on.
                int arc = 15 * tick % 360;
                int step = 360 / icons.length;
                
                for (int i = 0; i < icons.length; ++i) {
                    drawIcon(sprites, g, cx, cy, icons[i], arc, -1);
                    arc = (arc + step) % 360;
                }
                break;

            case 2: // Final frames
                // The final frame shows from tick 3, and the closing flash plays over ticks 0 to
                // 6.
                if (tick > 2) {
                    sprites.drawFrame(g, 106, frameIndex, 0, cx, cy);
                }
                if (tick < 7) {
                    sprites.drawFrame(g, 107, 1, tick, cx, cy);
                }
                break;
        }
    }

    // =========================================================================
    // Internal helper
    // =========================================================================

    private void drawIcon(SpriteCache sprites, Graphics g,
            int cx, int cy, int iconID, int degrees, int overlayFrame) {
        // degrees is converted to a fixed-point angle for the sin and cos calls.
        int angle = FixedMath.degreesToAngle(FixedMath.toFixed(degrees));

        int x = cx + FixedMath.fromFixed(
                FixedMath.fixedMul(FixedMath.toFixed(radius), FixedMath.cosFixed(angle)));
        int y = cy + FixedMath.fromFixed(
                FixedMath.fixedMul(FixedMath.toFixed(radius), FixedMath.sinFixed(angle)));
        sprites.drawFrame(g, 107, 0, 0, x, y);
        sprites.drawFrame(g, 20, iconID, 0, x, y);

        // A negative overlayFrame means no overlay.
        if (overlayFrame >= 0) sprites.drawFrame(g, 107, 1, overlayFrame, x, y);
    }
}
