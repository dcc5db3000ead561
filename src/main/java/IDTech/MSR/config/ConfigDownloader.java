/*
 * Fetches two files over plain HTTP from a fixed base URL, with file names built from the caller's
 * version numbers. One is a configuration XML that is saved to a local path. The other is a text
 * file holding one integer, which is returned through an array slot. Both methods read the whole
 * response into memory and return true only when every step succeeds.
 */
package IDTech.MSR.config;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public final class ConfigDownloader {
	public static boolean downloadConfigXml(final int major, final int minor, final int xmlVersion, final String path) {
		final String urlBase = "http://sdk.reader-vendor.example/sdk_x_m_l_file/";
		// For example, major 3, minor 1 and xmlVersion 5 give a name that ends in 3.1.5.xml.
		final String versionName = "IDT_uniMagCfg_" + major + "." + minor + "." + xmlVersion + ".xml";
		boolean result = false;
		try {
			final URL url = new URL(urlBase + versionName);
			final URLConnection ucon = url.openConnection();
			final InputStream is = ucon.getInputStream();
			final BufferedInputStream bis = new BufferedInputStream(is);
			final ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current;
			while ((current = bis.read()) != -1) {
				baf.append((byte)current);
			}
			bis.close();
			// The file is opened only after the whole body has been read, so a download that fails
			// leaves any existing file at path as it was.
			final File file = new File(path);
			final FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(baf.toByteArray());
			}
			finally {
				out.close();
			}
			result = true;
		}
		catch (IOException e) {
		}
		return result;
	}
	
	public static boolean downloadSdkInfo(final int major, final int minor, final int[] sdkInfos) {
		final String urlBase = "http://sdk.reader-vendor.example/sdk_x_m_l_file/";
		final String versionName = "uniMagAndroidSDKInfoForXML" + major + "." + minor + ".txt";
		boolean result = false;
		try {
			final URL url = new URL(urlBase + versionName);
			final URLConnection ucon = url.openConnection();
			final InputStream is = ucon.getInputStream();
			final BufferedInputStream bis = new BufferedInputStream(is);
			final ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current;
			while ((current = bis.read()) != -1) {
				baf.append((byte)current);
			}
			bis.close();
			// The whole body must be a bare decimal integer. A trailing newline makes parseInt
			// throw NumberFormatException, which the IOException handler does not catch. sdkInfos
			// needs at least one slot.
			sdkInfos[0] = Integer.parseInt(new String(baf.toByteArray()));
			result = true;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}
