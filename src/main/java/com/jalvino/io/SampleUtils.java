/*
 * Static helpers for 16-bit little-endian PCM sample data and debug text. combineBytes joins a
 * byte pair into one short, bytesToShorts applies it across a byte array, drainToShorts
 * concatenates queued short arrays, and the rest format strings, bit sets and bytes.
 */
package com.jalvino.io;

import java.util.BitSet;
import java.util.Queue;

/**
 * The sample utilities.
 */
public final class SampleUtils {
	public static String removeSpaces(final String stringToClean) {
		String result = stringToClean;

		// Only the ASCII space is removed; tabs and other whitespace stay, and null or empty input
		// is returned unchanged.
		if ((stringToClean != null) && (stringToClean.length() > 0) && (stringToClean.indexOf(" ") != -1)) {
			result = stringToClean.replaceAll(" ", "");
		}

		return result;
	}

	public static String bitSetToString(BitSet inBitSet, int bitSetStartIndex, int bitCount) {
		StringBuffer testStringBuffer = new StringBuffer();

		if ((inBitSet == null) || (inBitSet.length() <= 0)) {
			return "";
		}

		// Prints from bit 0 up to length(), which is the highest set bit plus one, with a space
		// every 10 bits and a newline every 40.
		for (int bitSetIndex = 0; bitSetIndex < inBitSet.length(); bitSetIndex++) {
			if ((bitSetIndex != 0) && (bitSetIndex % 40 == 0)) {
				testStringBuffer.append("\n");
			} else if ((bitSetIndex != 0) && (bitSetIndex % 10 == 0)) {
				testStringBuffer.append(" ");
			}

			testStringBuffer.append(inBitSet.get(bitSetIndex) ? "1" : "0");
		}

		return testStringBuffer.toString();
	}

	static public String hexDump(final byte[] inBytes, final int startIndex) {
		final StringBuffer sb = new StringBuffer();
		if (inBytes == null) {
			return "";
		}

		for (int i = 0; i < inBytes.length; i++) {
			if (i % 8 == 0) {
				sb.append("\n").append(String.format("%08d", i + 8)).append(":  ");
			}

			sb.append(String.format("%02X", inBytes[i])).append(" ");
		}

		return sb.toString();
	}

	public static short combineBytes(final byte b1, final byte b2) {
		// b1 is the low byte and b2 the high byte; masking b1 with 0xff stops sign extension, so
		// b1=(byte)0xFF, b2=0 gives 255, and b1=0x34, b2=0x12 gives 0x1234.
		return (short) (((b2 << 8) & 0xff00) | (b1 & 0xff));
	}

	public static byte[] bitSetToBytes(final BitSet inBitSet, final int inBytesCount) {
		byte[] result = new byte[inBytesCount];
		for (int i = 0; (i < (result.length * 8)) && (inBytesCount < inBitSet.size()); i++) {
			if (inBitSet.get(i)) {
				result[i / 8] |= 1 << (7 - (i % 8));
			}
		}

		return result;
	}

	public static short[] drainToShorts(final Queue queue) {
		final short[] result;

		// Extract sample data
		if ((queue != null) && (queue.size() > 0)) {
			// A single queued array is polled and returned as is; several are copied, in queue
			// iteration order, into one new array. A null or empty queue gives null.
			if (queue.size() != 1) {
				final Object[] arrays = queue.toArray();

				int totalSize = 0;
				for (int i = 0; i < arrays.length; i++) {
					totalSize += ((short[]) arrays[i]).length;
				}

				// Concatenate to a single short array
				result = new short[totalSize];
				int currentPos = 0;
				for (int i = 0; i < arrays.length; i++) {
					short[] array = (short[]) arrays[i];

					System.arraycopy(array, 0, result, currentPos, array.length);
					currentPos += array.length;
				}
			} else {
				result = (short[]) queue.poll();
			}
		} else {
			result = null;
		}
		return result;
	}

	public static short[] bytesToShorts(final byte[] inBytes) {
		final short[] result;

		// We have received some sample data - analyse it
		if ((inBytes != null) && (inBytes.length > 0)) {
			// An odd trailing byte is dropped, so 5 input bytes yield 2 shorts; null or empty
			// input gives null.
			result = new short[inBytes.length / 2];

			// Get samples
			for (int i = 0; i < result.length; i++) {
				result[i] = combineBytes(inBytes[i * 2], inBytes[(i * 2) + 1]);
			}
		} else {
			result = null;
		}

		return result;
	}
}
