/*
 * Writes a mono 16-bit WAV file in three steps. The constructor opens the file and writes
 * WavHeaderUtils' fixed 44-byte header, and writeSamples appends raw bytes after it while counting
 * them in dataLength. finish then patches the header's size and rate fields with that count and
 * the stored sample rate before closing.
 */
package com.jalvino.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes the Audio samples into a Wave file.
 */
public final class WaveFileWriter {
	private int dataLength = 0;
	private RandomAccessFile file;
	private int sampleRate = 0;

	/**
	 * Invalid arguments and open failures are rethrown unchecked through sneakyThrow, so callers
	 * get the original exception without a throws clause.
	 */
	public WaveFileWriter(final String inFileName, final int inFrequency) {
		try {
			if ((inFileName == null) || (inFileName.length() <= 0)) {
				throw new Exception("Invalid file name: " + inFileName);
			}

			if (inFrequency <= 0) {
				throw new Exception("Invalid frequency: " + inFrequency);
			}

			sampleRate = inFrequency;

			try {
				file = new RandomAccessFile(inFileName, "rw");

				// Write the WAV header
				WavHeaderUtils.writeWavHeader(file);
			} catch (FileNotFoundException e) {
				AppLog.warn("WaveSaver", e.getMessage());

				throw e;
			}
		} catch (final Exception e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Must be called once, after the last writeSamples; until then the header still holds its
	 * placeholder sizes.
	 */
	public void finish() throws IOException {
		if (file != null) {
			WavHeaderUtils.updateWavHeader(file, dataLength, sampleRate);
			file.close();
		}
	}

	public void writeSamples(byte[] samples) throws IOException {
		// Writes the Audio data in the subchunk area sequentially
		if ((file != null) && (samples != null) && (samples.length > 0)) {
			for (int i = 0; i < samples.length; i++) {
				file.write(samples[i]);
			}

			dataLength += samples.length;
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
