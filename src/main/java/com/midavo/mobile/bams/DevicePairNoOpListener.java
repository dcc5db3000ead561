package com.midavo.mobile.bams;

import android.content.DialogInterface;

/**
 * Listener that does nothing when a button is pressed.
 */
final class DevicePairNoOpListener implements DialogInterface.OnClickListener {
	/**
	 * The activity is stored but never read by this listener.
	 */
	final DevicePairActivity activity;

	DevicePairNoOpListener(final DevicePairActivity devicePairActivity) {
		activity = devicePairActivity;
	}

	/**
	 * Does nothing.
	 * 
	 * @param dialog
	 *            the dialog that was clicked.
	 * @param which
	 *            the ID of the button that was clicked.
	 */
	public final void onClick(final DialogInterface dialog, final int which) {
	}
}
