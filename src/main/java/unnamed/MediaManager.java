/*
 * Copies audio from streams into private files, keeps a MediaEntry with a MediaPlayer for each
 * copy, and sets the music stream volume on a 0 to 100 scale. init must run first: it records the
 * files directory, the stream maximum, the scale factor and the volume found at start. A message
 * handler pauses playing resumable players on pause and restarts them on resume, swapping the
 * app's level and the start level. onDestroy releases every player and restores the start level.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

public final class MediaManager {
	public static final String LOG_TAG = "MediaManager";
	public static final String MEDIA_TEMP_FILE = "temp";
	public static final int VOLUME_CONTROL_BY_DEVICE = -2;
	public static final int VOLUME_CONTROL_BY_CLIP = -1;
	private static final MediaManager instance = new MediaManager();
	private static int volumeControlMode = VOLUME_CONTROL_BY_CLIP;
	private static int savedVolume;
	/**
	 * Replaced in init by the device maximum; volumeScale is that maximum divided by 100.
	 */
	private static int maxVolume = 15;
	private static final HashMap players = new HashMap();
	private static float volumeScale;
	private static AudioManager audioManager;
	private static String filePrefix;
	private static int savedClipVolume;
	private static int mutedVolume = 0;
	private static int pausedVolume = 0;

	public static void setVolumeControlMode(int mode) {
		volumeControlMode = mode;
	}

	/**
	 * In BY_DEVICE mode only muting works: 0 remembers the current level and silences, and any
	 * non-zero value restores that level once, then forgets it. Any other mode value does nothing.
	 */
	public static void setVolume(int volume) {
		if (volumeControlMode == VOLUME_CONTROL_BY_CLIP)
			applyVolume(volume);
		else if (volumeControlMode == VOLUME_CONTROL_BY_DEVICE)
			if (volume == 0) {
				savedClipVolume = getVolume();
				applyVolume(0);
			} else if (savedClipVolume != 0) {
				applyVolume(savedClipVolume);
				savedClipVolume = 0;
			}
	}

	private static void applyVolume(int volume) {
		// The flag plays the volume-change sound. Example: with a
		// maximum of 15, 70 becomes (int)(70 × 0.15) = 10.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (volume * volumeScale), AudioManager.FLAG_PLAY_SOUND);
	}

	public static MediaEntry createPlayer(String key, InputStream inputStream, String type) throws IOException {
		MediaEntry entry = null;
		if (inputStream == null) {
			entry = null;
		} else {
			int available = inputStream.available();
			// Example: a stream reporting 4096 available bytes is named "temp4096", and 0 gives
			// "temp"; an existing entry under that name is reused.
			String name = MEDIA_TEMP_FILE + (available > 0 ? Integer.valueOf(available) : "");
			if (players.containsKey(name)) {
				entry = (MediaEntry) players.get(name);
				// Reuse clears the flags, records the current volume in the entry and resets the
				// player to its idle state.
				entry.resumable = false;
				entry.stopped = false;
				entry.savedVolume = getVolume();
				entry.player.reset();
			} else {
				entry = instance.new MediaEntry();
				String extension = "";
				// The extension is chosen by substring of the type in this order; no match gives
				// no extension.
				if (type.indexOf("mid") != -1)
					extension = ".mid";
				else if (type.indexOf("mpeg") != -1)
					extension = ".mp3";
				else if (type.indexOf("amr") != -1) {
					extension = ".amr";
				}
				
				entry.name = name;
				entry.type = type;
				entry.filePath = (name + extension);
				// Mode 0 is MODE_PRIVATE; the player opens the file by path in this process.
				FileOutputStream fos= SystemManager.getActivity().openFileOutput(entry.filePath, 0);
				try {
					// Copies in 256-byte chunks until read returns 0 or -1; the input stream is
					// not closed here.
					byte[] buffer = new byte[256];
					int read=0;
					while ((read= inputStream.read(buffer)) > 0)
						fos.write(buffer, 0, read);
					fos.flush();
				} finally {
					fos.close();
				}
				entry.player = new MediaPlayer();
				entry.filePath = (filePrefix + entry.filePath);
				players.put(name, entry);
			}
		}
		return entry;
	}

	protected static void init(Activity activity) {
		filePrefix = activity.getFilesDir().getAbsolutePath() + File.separator;
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volumeScale = maxVolume / 100.0F;
		// Must come after volumeScale is set, because getVolume divides by it; this is the level
		// restored on pause and on destroy.
		savedVolume = getVolume();
		MessageManager.addHandler(new MessageManager.MessageHandler() {
			@Override
			public final boolean handleMessage(Message message) {
				if (message.what == SystemManager.MSG_SYSTEM_ON_PAUSE) {
					Iterator iterator = MediaManager.getPlayers().values().iterator();
					while (iterator.hasNext()) {
						MediaManager.MediaEntry entry = (MediaManager.MediaEntry) iterator.next();
						if ((entry.player != null) && (entry.player.isPlaying())
								&& (entry.resumable)) {
							entry.player.pause();
						}
					}
					// Remembers the app's level before putting back the start level, so resume can
					// apply it again.
					MediaManager.pausedVolume = MediaManager.getVolume();
					MediaManager.applyVolume(MediaManager.savedVolume);
				} else if (message.what == SystemManager.MSG_SYSTEM_ON_RESUME) {
					MediaManager.applyVolume(MediaManager.pausedVolume);
					Iterator iterator = MediaManager.getPlayers().values().iterator();
					while (iterator.hasNext()) {
						MediaManager.MediaEntry entry = (MediaManager.MediaEntry) iterator.next();
						if ((entry.player != null) && (entry.resumable)
								&& (!entry.player.isPlaying())) {
							entry.player.start();
						}
					}
				}

				return false;
			}
		});
		if (volumeControlMode == VOLUME_CONTROL_BY_DEVICE) {
			applyVolume(70);
		}
	}

	/**
	 * Inverse of applyVolume on the 0 to 100 scale, truncated. Example: with maximum 15, setting
	 * 70 stores level 10, which reads back as 66.
	 */
	public static int getVolume() {
		float level = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		return (int) (level / volumeScale);
	}

	public static HashMap getPlayers() {
		return players;
	}

	public static void setMuted(boolean muted) {
		if (muted) {
			mutedVolume = getVolume();
			setVolume(0);
		} else if (mutedVolume != 0) {
			setVolume(mutedVolume);
		}
	}

	protected static void onDestroy() {
		Iterator iterator = players.values().iterator();
		while (iterator.hasNext()) {
			MediaEntry entry = (MediaEntry) iterator.next();
			if (entry.player != null) {
				entry.player.release();
			}
			entry.player = null;
		}
		players.clear();
		applyVolume(savedVolume);
	}

	/**
	 * resumable marks a player that the pause and resume handling may pause and restart; it starts
	 * false and is cleared on reuse.
	 */
	public final class MediaEntry {
		public MediaPlayer player;
		public String name;
		public String type;
		public int savedVolume;
		public String filePath;
		public boolean resumable;
		public boolean stopped;

		public MediaEntry() {
		}
	}
}
