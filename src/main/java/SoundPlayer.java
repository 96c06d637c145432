/*
 * Keeps one sound table and at most one active media Player. load fills table slots from a stream
 * of tone and clip records. playSound stops the previous sound through stopSound before starting
 * the next entry, so currentSound and currentPlayer describe the clip last started. Slots 0 to 6
 * loop until replaced, other clips play once, and tone entries go to Manager.playTone after the
 * current clip has been stopped.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Plays the entries of the indexed `sounds` table:
//   - byte[]: an audio clip handed to Manager.createPlayer, its last byte being
//     the index into `mimeTypes`.
//   - short[]: note, duration and volume for Manager.playTone.
public final class SoundPlayer implements PlayerListener {

	private static final SoundPlayer INSTANCE = new SoundPlayer();

	protected static Object[] sounds;

	private static final String[] mimeTypes = {"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};

	private static Player currentPlayer;

	public static final void stopSound() {
		// Each release step has its own catch, so a failing stop still lets deallocate and close
		// run.
		if (currentSound >= 0 && currentPlayer != null) {
			try {
				currentPlayer.stop();
			} catch (Exception ignored) {
			}
			try {
				currentPlayer.deallocate();
			} catch (Exception ignored) {
			}
			try {
				currentPlayer.close();
			} catch (Exception ignored) {
			}
			currentPlayer = null;
		}
		currentSound = -1;
	}

	/**
	 * -1 when no clip is tracked.
	 */
	private static int currentSound = -1;

	public static final void playSound(int n) {
		if (!XMain.isMusicOn) return;
		try {
			// An empty or out-of-range request also silences whatever was playing.
			if (sounds == null || n < 0 || n >= sounds.length || sounds[n] == null) {
				if (currentSound >= 0) stopSound();
				return;
			}
			// Any player that is not started, a finished clip too, is released before the next one
			// starts.
			if (currentSound >= 0 && currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
				// Entries 0..6 loop; if the same one is already playing, leave it alone.
				if (currentSound == n && n >= 0 && n <= 6) return;
			}
			stopSound();
			if (sounds[n] instanceof byte[]) {
				byte[] data = (byte[]) sounds[n];
				// The trailing mime index byte is left out of the audio stream.
				InputStream is = new ByteArrayInputStream(data, 0, data.length - 1);
				Player player = null;
				try {
					player = Manager.createPlayer(is, "audio/" + mimeTypes[data[data.length - 1]]);
					player.realize();
					player.prefetch();
					player.addPlayerListener(INSTANCE);
					// A loop count of -1 repeats the clip until it is stopped.
					player.setLoopCount((n >= 0 && n <= 6) ? -1 : 1);
					player.start();
					currentSound = n;
					currentPlayer = player;
				} catch (Exception e) {
					try {
						player.close();
					} catch (Exception ignored) {
					}
				} finally {
					try {
						is.close();
					} catch (IOException ignored) {
					}
				}
			} else {
				short[] f = (short[]) sounds[n];
				try {
					Manager.playTone(f[0], f[1], f[2]);
				} catch (Exception ignored) {
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Events from started players arrive here and are ignored.
	 */
	public final void playerUpdate(Player player, String s, Object obj) {
	}

	public static final void load(DataInputStream dis) {
		try {
			// Seven slots, so record indexes 0 to 6 can be filled.
			sounds = new Object[7];
			int n = dis.readShort();
			while (n-- > 0) {
				try {
					Object curElement = null;
					switch (dis.readByte()) {
						case 5: {
							short[] freqData = new short[3];
							// Tone record: note byte, duration short and volume byte, matching
							// playTone's arguments.
							freqData[0] = dis.readByte();
							freqData[1] = dis.readShort();
							freqData[2] = dis.readByte();
							curElement = freqData;
							break;
						}
						case 4: {
							short length = dis.readShort();
							// One extra byte holds the mime index read by playSound.
							byte[] clipData = new byte[1 + length];
							dis.readFully(clipData);
							curElement = clipData;
							break;
						}
						default:
							// An unknown record type ends loading and keeps the slots filled so
							// far.
							return;
					}
					// One element can be shared by several slots.
					for (int m = dis.readShort(); m-- > 0; ) sounds[dis.readByte()] = curElement;
					dis.readShort();
				} catch (Exception e) {
				}
			}
		} catch (Throwable t) {
			// Failures outside a single record, such as reading the count, are rethrown unchecked.
			throw SoundPlayer.<RuntimeException>sneakyThrow(t);
		}
	}

	// Rethrows any throwable, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
