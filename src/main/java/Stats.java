/**
 * Base effect entry holding four byte-sized stats.
 *
 * Subclasses override tryAct(Actor), isPending(), onTap(Actor) and getType();
 * write() and read() store the stats in a byte buffer.
 */
public class Stats {

	public int strength;
	public int agility;
	public int id;
	public int inactive;

	public boolean tryAct(Actor actor) { return false; }
	public boolean isPending() { return false; }

	/** Default no-op. */
	public void onTap(Actor actor) { }

	public void reset() { }

	/**
	 * Each stat is truncated to a signed byte, so values outside -128..127 do not round-trip.
	 * Returns the next free offset.
	 */
	public int write(byte[] buf, int pos) {
		buf[pos++] = (byte)strength;
		buf[pos++] = (byte)agility;
		buf[pos++] = (byte)id;
		buf[pos++] = (byte)inactive;
		return pos;
	}

	/**
	 * Bytes are sign-extended back into ints; returns the offset after the four stats.
	 */
	public int read(byte[] buf, int pos) {
		strength = buf[pos++];
		agility = buf[pos++];
		id = buf[pos++];
		inactive = buf[pos++];
		return pos;
	}

	public int getType() { return 2; }
}
