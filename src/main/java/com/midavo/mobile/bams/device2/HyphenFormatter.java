package com.midavo.mobile.bams.device2;

/**
 * Inserts and removes hyphens in text while it is being typed
 */
public final class HyphenFormatter {
	/** Set when a hyphen has to be inserted */
	private boolean formatting = false;
	/** Set when a trailing hyphen has to be removed */
	private boolean deleting = false;

	/**
	 * Applies at most one pending action per call and clears its flag. An exception returns the
	 * text unchanged.
	 */
	public final String formatText(String text) {
		try {
			if (formatting) {
				formatting = false;
				StringBuilder buf = new StringBuilder(text);
				// Remove all existing hyphens
				for (int i = 0; i < buf.length(); i++) {
					if (buf.charAt(i) == '-') {
						buf.deleteCharAt(i);
					}
				}
				// Add a hyphen after every group of three characters
				int hyphensToAdd = buf.length() / 3;
				// Example: "123456" has length 6, so two hyphens go in at 3 and then 7, giving
				// "123-456-".
				int offset = 0;
				for (int i = 0; i < hyphensToAdd; i++) {
					buf.insert(((i + 1) * 3) + offset, '-');
					offset += 1;
				}
				return buf.toString();
			} else if (deleting) {
				deleting = false;
				// Drops the last character, which noteDeletion saw as a hyphen.
				return text.substring(0, text.length() - 1);
			}
		} catch (Exception e) {
		}
		return text;
	}

	/**
	 * @param text
	 * @param start
	 * @param countAfter
	 */
	public final void noteDeletion(String text, int start, int countAfter) {
		// Acts only when start exceeds countAfter and the text has at least two characters.
		if (start > countAfter) {
			int len = text.length();
			if (len > 1) {
				char lastChar = text.charAt(len - 1);
				// If the last character is a hyphen, have it removed by the
				// next formatText() call
				if (lastChar == '-') {
					if (!deleting) {
						deleting = true;
					}
				}
			}
		}
	}

	/**
	 * @param text
	 */
	public final void noteInsertion(String text) {
		// The length must be in the right range
		if (text.length() > 0 && text.charAt(text.length() - 1) != '-'
				&& text.length() <= 10) {
			// The length must be one short of a multiple of 4 (room for the
			// hyphen)
			if (((text.length() + 1) % 4) == 0) {
				// Skip while a hyphen removal is pending
				if (!deleting) {
					// Only lengths 3 and 7 qualify; for example, "123" makes the next formatText()
					// return "123-".
					formatting = true;
				}
			}
		}
	}
}
