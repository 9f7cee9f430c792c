/*
 * Runs the MIDP player states over one entry's MediaPlayer. start prefetches and prefetch realizes
 * when needed, so a single start on an unrealized player sets the data source, prepares and plays.
 * The entry's resumable flag is set by start and cleared by stop and close. The player is also its
 * own volume control.
 */
package javax.microedition.media;

import java.io.IOException;

import javax.microedition.media.control.VolumeControl;

import unnamed.MediaManager;

/**
 * A MIDP player over one of MediaManager's MediaPlayers; close resets the shared MediaPlayer
 * instead of releasing it.
 */
public class Player implements VolumeControl {
	public static final int UNREALIZED = 100;
	public static final int REALIZED = 200;
	public static final int PREFETCHED = 300;
	public static final int STARTED = 400;
	public static final int CLOSED = 0;

	private final MediaManager.MediaEntry entry;
	private int state = UNREALIZED;
	private int loopCount = 1;

	Player(MediaManager.MediaEntry entry) {
		this.entry = entry;
	}

	public int getState() {
		return state;
	}

	public void realize() throws MediaException {
		try {
			entry.player.setDataSource(entry.filePath);
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		state = REALIZED;
	}

	public void prefetch() throws MediaException {
		if (state == UNREALIZED)
			realize();
		try {
			entry.player.prepare();
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		state = PREFETCHED;
	}

	public void deallocate() {
		if (state == STARTED)
			entry.player.pause();
		// Only a prefetched or started player drops back to REALIZED; an unrealized or closed
		// player keeps its state.
		if (state >= PREFETCHED)
			state = REALIZED;
	}

	public void start() throws MediaException {
		if (state < PREFETCHED)
			prefetch();
		// Only a loop count of -1 loops; any other count, including 1 or 5, plays once.
		entry.player.setLooping(loopCount == -1);
		entry.player.start();
		entry.resumable = true;
		state = STARTED;
	}

	public void stop() throws MediaException {
		if (state == STARTED) {
			entry.player.pause();
			state = PREFETCHED;
		}
		entry.resumable = false;
	}

	public void setLoopCount(int count) {
		loopCount = count;
	}

	public void close() {
		entry.resumable = false;
		entry.player.reset();
		state = CLOSED;
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	@Override
	public int setLevel(int level) {
		// The level is clamped to 0..100 and scaled, so 150 gives 1.0 and 50 gives 0.5, but the
		// unclamped level is what is returned.
		float volume = Math.max(0, Math.min(100, level)) / 100f;
		entry.player.setVolume(volume, volume);
		return level;
	}
}
