// One-shot effect: onTap() applies the effect to the actor once, then does
// nothing further.
public class OneShot extends Stats {

    public int fired;          // 0 until the effect has been applied, then 1
	@Override public int getType() { return 4; }

    /* Applies the effect on the first call only. */
    public void onTap(Actor actor) {
		// fired guards against re-applying; it is saved with the stats so a reload does not fire
		// again.
		if (fired == 0) {
			actor.giveItem(strength);
			fired = 1;
			// A zero frame count from the cache sets inactive to 1, which is persisted with the stats.
			if (SpriteCache.getInstance().getFrameCount(getType(), this) == 0) {
				inactive = 1;
            }
        }
    }

    @Override public int write(byte[] buf, int off) {
        off = super.write(buf, off);
        buf[off++] = (byte) fired;
        return off;
    }
    @Override public int read(byte[] buf, int off) {
        off = super.read(buf, off);
        fired = buf[off++];
        return off;
    }

    /* True while the effect has not been applied yet. */
	@Override
	public final boolean isPending() {
		return fired == 0;
	}
}
