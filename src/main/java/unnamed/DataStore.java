/*
 * Keeps named data as private app files ending in ".dat", with path separators in the name
 * replaced by underscores. fileExists lists the activity's files, keeps those with the suffix that
 * contain the name, strips the suffix and then needs an exact match; openDataFile opens that same
 * file.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

public final class DataStore {
	private static final String LOG_TAG = "DataManager";
	private static final String DATA_STORE_FILE = ".dat";

	public static String sanitizeName(String name) {
		return name.replace(File.separator, "_");
	}

	public static boolean fileExists(String name) {
		String sanitizedName = sanitizeName(name);
		String fixedName = sanitizeName(sanitizedName);
		String[] fileNames = SystemManager.getActivity().fileList();
		ArrayList<String> names = new ArrayList<String>();
		if ((fileNames != null) && (fileNames.length > 0))
			for (int i = 0; i < fileNames.length; i++)
				if ((fileNames[i].endsWith(DATA_STORE_FILE))
						&& (((fixedName == null) || (fileNames[i].indexOf(fixedName) != -1)) || (fixedName == null))) {
					// Stripping the suffix turns "a_b.dat" into "a_b", which equals the sanitized
					// form of "a/b".
					names.add(fileNames[i].substring(0, fileNames[i].length() - DATA_STORE_FILE.length()));
				}
		for (String str : names) {
			if (str.equals(sanitizedName))
				return true;

		}
		return false;
	}

	public static InputStream openDataFile(String name) throws FileNotFoundException {
		String fileName = sanitizeName(name);
		return SystemManager.getActivity().openFileInput(fileName + DATA_STORE_FILE);
	}
}
