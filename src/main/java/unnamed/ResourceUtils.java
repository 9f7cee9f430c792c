/*
 * Turns resource names into Android resource ids and decodes drawables into bitmaps, caching each
 * bitmap under the exact name it was requested with. Names become ids by reflection over the
 * static int fields of the generated R.drawable and R.raw classes, and any lookup or decode
 * failure surfaces as IOException. Also parses comma-separated rectangle strings and splits paths
 * at the platform file separator.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import com.androidbox.g4mhsg2stjcn.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public final class ResourceUtils {
	public static final String LOG_TAG = ResourceUtils.class.getSimpleName();
	/**
	 * Shared process-wide cache with no removal; loadBitmap stores entries under the untrimmed
	 * name, so " a" and "a" are cached separately even though both decode the same drawable.
	 */
	private static final HashMap bitmapCache = new HashMap();

	public static final String getResourcePath(String name) {
		return "abresource" + File.separator + name;
	}

	private static int getDrawableId(String name) throws IOException {
		try {
			return getResourceId(R.drawable.class, name);
		} catch (Exception e) {
			throw new IOException("Fail to get resource id:" + name);
		}
	}

	public static int getRawId(String name) throws IOException {
		try {
			return getResourceId(R.raw.class, name);
		} catch (Exception e) {
			throw new IOException("Fail to get raw id:" + name);
		}
	}

	public static Rect parseRect(String s) {
		Rect rect = null;
		if (s == null) {
			Log.w(LOG_TAG, "Rect string couldn't be null.");
		} else {
			String[] args = s.split(",");
			// Any count other than four parts throws, and a part that is not an integer throws
			// NumberFormatException.
			if (args.length == 4) {
				int l = Integer.parseInt(args[0].trim());
				int t = Integer.parseInt(args[1].trim());
				int w = Integer.parseInt(args[2].trim());
				int h = Integer.parseInt(args[3].trim());
				// The parts are left, top, width, height, so "10, 20, 30, 40" gives Rect(10, 20,
				// 40, 60).
				rect = new Rect(l, t, l + w, t + h);
			} else {
				throw new IllegalArgumentException("Invalid rect string:" + s);
			}
		}
		return rect;
	}

	public static Bitmap loadBitmap(String name) throws IOException {
		Bitmap bitmap = null;
		if (name == null) {
			Log.e(LOG_TAG, "Bitmap string couldn't be null.");
		} else if(name.trim().length() == 0){
		} else if (bitmapCache.containsKey(name)) {
			bitmap = (Bitmap)bitmapCache.get(name);
		} else {
			// Needs SystemManager to hold an activity already, since its resources decode the
			// bitmap.
			Resources resources = SystemManager.getActivity().getResources();
			try {
				bitmap = BitmapFactory.decodeResource(resources, ResourceUtils.getDrawableId(name.trim()));
				bitmapCache.put(name, bitmap);
			} catch (Exception e) {
				throw new IOException("Fail to load bitmap " + name+":"+e.toString());
			}
		}
		return bitmap;
	}

	public static Bitmap[] loadBitmaps(String s) throws IOException {
		Bitmap[] bitmaps = null;
		if (s == null) {
			Log.e(LOG_TAG, "Bitmap string couldn't be null.");
		} else {
			String[] names = s.split(",");
			if (names.length > 0) {
				bitmaps = new Bitmap[names.length];
				for (int i = 0; i < names.length; i++) {
					// A failure on any name throws out of the loop, and the bitmaps already loaded
					// for this call are not returned.
					bitmaps[i] = loadBitmap(names[i].trim());
				}
			}
		}
		return bitmaps;
	}

	public static final String getParentPath(String s) {
		int idx = s.lastIndexOf(File.separator);
		if (idx == -1) {
			return "";
		}
		// Keeps the trailing separator, so "a/b/c.png" gives "a/b/" while getFileName gives
		// "c.png".
		return s.substring(0, idx + 1);
	}

	public static final String getFileName(String s) {
		int idx = s.lastIndexOf(File.separator);
		if (idx == -1) {
			return s;
		}
		return s.substring(idx + 1);
	}

	private static int getResourceId(Class c, String name) throws IllegalAccessException, NoSuchFieldException {
		// getInt(null) reads a static field; an unknown name throws NoSuchFieldException, which
		// the callers turn into IOException.
		return c.getField(name).getInt(null);
	}
}
