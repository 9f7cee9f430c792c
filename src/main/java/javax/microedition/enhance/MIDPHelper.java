package javax.microedition.enhance;

import java.io.IOException;
import java.io.InputStream;

import unnamed.SystemManager;

/**
 * Resource access for the game: a JAR path such as "/item.dat" is the asset "item.dat".
 */
public final class MIDPHelper {
	public static InputStream getResourceAsStream(String path) throws IOException {
		// Only one leading slash is dropped. A path without one is passed on unchanged.
		return SystemManager.openAsset(path.startsWith("/") ? path.substring(1) : path);
	}
}
