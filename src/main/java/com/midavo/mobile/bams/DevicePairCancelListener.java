package com.midavo.mobile.bams;

import android.content.DialogInterface;

/**
 * Simple listener that dismisses the pairing dialog as requested.
 */
final class DevicePairCancelListener implements DialogInterface.OnClickListener {
	/**
	 * This is the activity whose dialog is dismissed on cancel.
	 */
	final DevicePairActivity activity;

	/**
	 * Constructs a new <code>DevicePairCancelListener</code> object for the
	 * activity that created it.
	 * 
	 * @param devicePairActivity
	 *            the activity that pairs the device.
	 */
	DevicePairCancelListener(final DevicePairActivity devicePairActivity) {
		activity = devicePairActivity;
	}

	/**
	 * Called when the user hits cancel on the device sync dialog.
	 * 
	 * @param dialog
	 *            the dialog that caused the event.
	 * @param which
	 *            the button for which was triggered.
	 */
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.returnPairedDevice();
	}
}
