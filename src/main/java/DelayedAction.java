public final class DelayedAction extends Stats {

    public int delay;
    /**
     * getFrameCount is called again from tryAct until it gives a non-zero value.
     */
    private int handle;        // 0 until scheduled; the action only waits while this is above 1
    private boolean pending;   // set while waiting for actor.animFrame to reach handle

    public final void start(int delay, Actor actor) {
		this.delay = delay;
		// The actor counter restarts so that handle is measured from this start.
		actor.animFrame = 0;
		this.schedule();
		// A handle of 0 or 1 fires the trigger at once; otherwise it waits in tryAct.
		if (handle <= 1) actor.onDelayDone();
		else pending = true;
	}

    private void schedule() {
		SpriteCache cache = SpriteCache.getInstance();
		handle = cache.getFrameCount(getType(), this);
	}

    @Override
	public final boolean tryAct(Actor actor) {
		if (handle == 0) schedule();
		if (pending && actor.animFrame == handle) {
			pending = false;
			actor.onDelayDone();
		}
		return handle > 1;
	}

    @Override public final int getType() { return 3; }

    @Override
	public final int write(byte[] buf, int off) {
		off = super.write(buf, off);
		// Delay is stored as one signed byte after the four stats.
		buf[off++] = (byte) delay;
		return off;
	}
    @Override
	public final int read(byte[] buf, int off) {
		off = super.read(buf, off);
		delay = buf[off++];
		return off;
	}
}
