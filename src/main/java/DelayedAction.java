public final class DelayedAction extends Stats {

    public int delay;
    /**
     * getFrameCount is called again from tryAct until it gives a non-zero value.
     */
    private int frameCount;    // 0 until scheduled; the action only waits while this is above 1
    private boolean pending;   // set while waiting for actor.animFrame to reach frameCount

    public final void start(int delay, Actor actor) {
		this.delay = delay;
		// The actor counter restarts so that frameCount is measured from this start.
		actor.animFrame = 0;
		this.schedule();
		// A frameCount of 0 or 1 fires the trigger at once; otherwise it waits in tryAct.
		if (frameCount <= 1) actor.onDelayDone();
		else pending = true;
	}

    private void schedule() {
		frameCount = SpriteCache.getInstance().getFrameCount(getType(), this);
	}

    @Override
	public final boolean tryAct(Actor actor) {
		if (frameCount == 0) schedule();
		if (pending && actor.animFrame == frameCount) {
			pending = false;
			actor.onDelayDone();
		}
		return frameCount > 1;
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
