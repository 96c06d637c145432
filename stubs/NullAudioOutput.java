/*
 * The mixer provider's lines keep time only from the bytes written: write counts frames, turns
 * them into microseconds at the format's frame rate, and sleeps off any lead over the wall-clock
 * time since open or start.
 */
import java.util.ServiceLoader;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for an audio output device, for machines that have none. Its one mixer hands out
 * SourceDataLines that take 16-bit PCM samples and discard them, pacing write() by the line's frame
 * rate so that a sequencer plays at its real speed. Java Sound lists class-path providers first, so
 * the stand-in offers its mixer only while no other provider has an output line: on a machine with
 * sound the real device plays. Registered in META-INF/services beside this file.
 */
public class NullAudioOutput extends MixerProvider {

	static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat(
			AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
			AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false));

	static final Mixer.Info INFO = new Mixer.Info("Null audio output", "stand-in", "Discards the samples", "1.0") {
	};

	private static final Mixer MIXER = new OutputMixer();

	public Mixer.Info[] getMixerInfo() {
		for (MixerProvider provider : ServiceLoader.load(MixerProvider.class)) {
			if (!(provider instanceof NullAudioOutput)) {
				for (Mixer.Info info : provider.getMixerInfo()) {
					if (provider.getMixer(info).isLineSupported(LINE)) {
						return new Mixer.Info[0];
					}
				}
			}
		}
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != INFO) {
			throw new IllegalArgumentException("not this provider's mixer: " + info);
		}
		return MIXER;
	}

	/** The members every Line has: open state, no controls, no events. */
	abstract static class PlainLine implements Line {

		boolean open;

		public void open() {
			open = true;
		}

		public void close() {
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("no controls: " + control);
		}

		/**
		 * Listeners are dropped, so no LineEvents are sent, unlike real lines, which report open,
		 * close, start and stop.
		 */
		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}

	static final class OutputMixer extends PlainLine implements Mixer {

		public Line.Info getLineInfo() {
			return new Line.Info(Mixer.class);
		}

		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[] { LINE };
		}

		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[0];
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info) {
			return info.matches(LINE);
		}

		public Line getLine(Line.Info info) {
			if (!isLineSupported(info)) {
				throw new IllegalArgumentException("not supported: " + info);
			}
			return new OutputLine();
		}

		public int getMaxLines(Line.Info info) {
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		public Line[] getSourceLines() {
			return new Line[0];
		}

		public Line[] getTargetLines() {
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException("synchronization not supported");
		}

		public void unsynchronize(Line[] lines) {
			throw new IllegalArgumentException("synchronization not supported");
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}
	}

	/** Counts the frames written and sleeps until the clock reaches them; the samples go nowhere. */
	static final class OutputLine extends PlainLine implements SourceDataLine {

		private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
		private int bufferSize;
		private long frames;
		private long startedAt;
		private boolean running;

		public Line.Info getLineInfo() {
			return LINE;
		}

		public void open() {
			open(format);
		}

		public void open(AudioFormat format) {
			open(format, format.getFrameSize() * (int) format.getFrameRate() / 2);
		}

		public void open(AudioFormat format, int bufferSize) {
			this.format = format;
			this.bufferSize = bufferSize;
			frames = 0;
			startedAt = System.currentTimeMillis();
			open = true;
		}

		public void close() {
			stop();
			open = false;
		}

		public int write(byte[] b, int off, int len) {
			frames += len / format.getFrameSize();
			long ahead = getMicrosecondPosition() / 1000 - (System.currentTimeMillis() - startedAt);
			if (ahead > 0) {
				try {
					Thread.sleep(ahead);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			return len;
		}

		public void start() {
			startedAt = System.currentTimeMillis() - getMicrosecondPosition() / 1000;
			running = true;
		}

		public void stop() {
			running = false;
		}

		/**
		 * Returns at once, while a real SourceDataLine blocks until its queued data has played.
		 * Here each write has already waited.
		 */
		public void drain() {
		}

		public void flush() {
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isActive() {
			return running;
		}

		public AudioFormat getFormat() {
			return format;
		}

		public int getBufferSize() {
			return bufferSize;
		}

		/**
		 * Always reports the whole buffer as free, whereas a real line reports only the unfilled
		 * space.
		 */
		public int available() {
			return bufferSize;
		}

		public int getFramePosition() {
			return (int) frames;
		}

		public long getLongFramePosition() {
			return frames;
		}

		public long getMicrosecondPosition() {
			return frames * 1000000 / (long) format.getFrameRate();
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}
	}
}
