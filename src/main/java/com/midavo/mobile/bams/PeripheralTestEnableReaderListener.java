package com.midavo.mobile.bams;

import android.view.View;

/**
 * Click listener that hands its activity to PeripheralTestActivity's static enableCardReader
 * method.
 */
final class PeripheralTestEnableReaderListener implements View.OnClickListener {
	final PeripheralTestActivity activity;

	PeripheralTestEnableReaderListener(
			final PeripheralTestActivity peripheralTestActivity) {
		activity = peripheralTestActivity;
	}

	/**
	 * Turns on the card reader and starts a read.
	 */
	public final void onClick(final View v) {
		PeripheralTestActivity.enableCardReader(activity);
	}
}
