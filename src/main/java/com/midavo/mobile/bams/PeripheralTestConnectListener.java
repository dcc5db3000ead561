package com.midavo.mobile.bams;

import android.view.View;

/**
 * Click listener that hands its activity to PeripheralTestActivity's static connectPrinter.
 */
final class PeripheralTestConnectListener implements View.OnClickListener {
	final PeripheralTestActivity activity;

	PeripheralTestConnectListener(
			final PeripheralTestActivity peripheralTestActivity) {
		activity = peripheralTestActivity;
	}

	/**
	 * Connects the printer.
	 */
	public final void onClick(final View v) {
		PeripheralTestActivity.connectPrinter(activity);
	}
}
