/*
 * Wraps the MediaManager entry built from a stream and content type in a Player, and turns a null
 * entry into a MediaException.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import unnamed.MediaManager;

/**
 * Creates players over MediaManager's cached temp files.
 */
public final class Manager {
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		MediaManager.MediaEntry entry = MediaManager.createPlayer(null, stream, type);
		if (entry == null)
			throw new MediaException("No player for " + type);
		return new Player(entry);
	}
}
