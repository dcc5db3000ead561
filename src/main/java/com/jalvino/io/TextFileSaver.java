/*
 * Wraps a buffered FileWriter that opens the given path and replaces any existing content; text
 * reaches disk only when the buffer fills or close is called.
 */
package com.jalvino.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import com.dalravik.modem.autoconfig.ConfigException;

/**
 * Saves Sample Data into a CSV file.
 */
public final class TextFileSaver {
	private Writer writer;

	public TextFileSaver(final String filePathName) throws ConfigException, IOException {
		// A null or empty path is reported as ConfigException before any file is touched; open
		// failures are logged and rethrown unchanged.
		if ((filePathName == null) || (filePathName.length() <= 0)) {
			throw new ConfigException("Invalid file name: " + filePathName);
		}

		try {
			File file = new File(filePathName);
			writer = new BufferedWriter(new FileWriter(file));
		} catch (FileNotFoundException fne) {
			AppLog.warn("TextFileSaver", "TextFileSaver: " + fne.getMessage());
			throw fne;
		} catch (IOException ioe) {
			AppLog.warn("TextFileSaver", "TextFileSaver: " + ioe.getMessage());
			throw ioe;
		}
	}

	public void close() throws IOException {
		if (writer != null) {
			writer.close();
		}
	}

	public void write(final String string) throws IOException {
		if ((writer != null) && (string != null)) {
			writer.write(string);
		}
	}
}
