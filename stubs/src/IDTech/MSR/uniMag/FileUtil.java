/*
 * Stand-in for the UniMag SDK's file helper (the vendor jar is not served by any registry): only
 * the check that a settings XML path can be read.
 */
package IDTech.MSR.uniMag;

import java.io.File;

public final class FileUtil {

	/**
	 * @return true when the path names an existing, readable file
	 */
	public static boolean isValidFile(String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		File file = new File(path);
		return file.isFile() && file.canRead();
	}
}
