/**
 * Item that runs its action once, optionally only when the actor holds a key.
 */
public final class OptionItem extends OneShot {

    /** Key the actor must hold to activate; 0 means no key is needed. */
    public int requiredItem;
    /** Value passed to the actor when the required key is missing. */
    public int missingText;

    @Override public final int getType() { return 5; }

    @Override
    public final void onTap(Actor a) {
        // Runs at most once, while fired is 0.
        if (fired != 0) return;
        if (requiredItem == 0) {
            activate(a);
            return;
        }
        if (a.hasItem(requiredItem)) {
            // The required key is used up only when the action runs.
            a.spendItem(requiredItem);
            activate(a);
        } else {
            a.showInfo(missingText);
        }
    }

    /** Run the actor's start action; mark done when the cache lookup gives 0. */
    private void activate(Actor a) {
        a.giveItem(strength);
        fired = 1;
        if (SpriteCache.getInstance().getFrameCount(5, this) == 0) {
            inactive = 1;
        }
    }

    @Override public final int write(byte[] buf, int pos) {
        pos = super.write(buf, pos);
        // Each key is stored as one byte and read back signed, so values above 127 come back
        // negative.
        buf[pos++] = (byte) requiredItem;
        buf[pos++] = (byte) missingText;
        return pos;
    }

    @Override public final int read(byte[] buf, int pos) {
        pos = super.read(buf, pos);
        requiredItem = buf[pos++];
        missingText = buf[pos++];
        return pos;
    }
}
