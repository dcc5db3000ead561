package com.jalvino.io;

import android.os.Environment;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * WAV header related utility methods.
 */
public final class WavHeaderUtils {
	/**
	 * Template for a 44-byte mono 16-bit PCM header; the size fields and rate are patched later by
	 * updateWavHeader.
	 */
	public static final byte[] wavHeader = new byte[] { 'R', 'I', 'F', 'F', // RIFF
									48, 0, 0, 0, // RIFF chunk size
									'W', 'A', 'V', 'E', // Format
									'f', 'm', 't', ' ', // Format chunk descriptor
									16, 0, 0, 0, // Subchunk size
									1, 0, // Audio format
									1, 0, // Channels
									(byte) 0x80, (byte) 0xbb, 0, 0, // Sample rate 48000 (0xbb80), little endian
									0, 119, 1, 0, // Byte rate 96000 (0x017700), little endian
									2, 0, // Block align
									16, 0, // Bits per sample
									'd', 'a', 't', 'a', // data subchunk
									0, 0, 0, 0 // data size
	};

	public static String formatTimestamp(final Date inDate) {
		return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(inDate);
	}

	public static void writeWavHeader(final RandomAccessFile inFile) {
		try {
			inFile.write(wavHeader);
		} catch (final IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Offsets follow the header template: 4 RIFF size, 24 sample rate, 28 byte rate, 40 data size.
	 * Example: 1000 payload bytes give a RIFF size of 44 + 1000 - 8 = 1036.
	 */
	public static void updateWavHeader(final RandomAccessFile inFile, final int payloadLength, final int sampleRate)
					throws IOException {
		// RIFF chunk size
		inFile.seek(4);

		long riffChunkSize = wavHeader.length + payloadLength - 8;

		byte[] buffer = new byte[4];

		buffer[0] = (byte) (riffChunkSize & 0xFF);
		buffer[1] = (byte) ((riffChunkSize >> 8) & 0xFF);
		buffer[2] = (byte) ((riffChunkSize >> 16) & 0xFF);
		buffer[3] = (byte) ((riffChunkSize >> 24) & 0xFF);

		inFile.write(buffer);

		// Recording sampling frequency
		inFile.seek(24);
		buffer[0] = (byte) (sampleRate & 0xFF);
		buffer[1] = (byte) ((sampleRate >> 8) & 0xFF);
		buffer[2] = (byte) ((sampleRate >> 16) & 0xFF);
		buffer[3] = (byte) ((sampleRate >> 24) & 0xFF);

		inFile.write(buffer);

		// Recording Byte rate
		int byteRate = sampleRate * 1 * 16 / 8;
		inFile.seek(28);
		buffer[0] = (byte) (byteRate & 0xFF);
		buffer[1] = (byte) ((byteRate >> 8) & 0xFF);
		buffer[2] = (byte) ((byteRate >> 16) & 0xFF);
		buffer[3] = (byte) ((byteRate >> 24) & 0xFF);

		inFile.write(buffer);

		// Data chunk size
		inFile.seek(40);
		buffer[0] = (byte) (payloadLength & 0xFF);
		buffer[1] = (byte) ((payloadLength >> 8) & 0xFF);
		buffer[2] = (byte) ((payloadLength >> 16) & 0xFF);
		buffer[3] = (byte) ((payloadLength >> 24) & 0xFF);

		inFile.write(buffer);
	}

	public static boolean isSdcardMounted() {
		return Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState());
	}

	public static String getSdcardDirectory() {
		return "/sdcard";
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
