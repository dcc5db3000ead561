package com.midavo.mobile.bams;

import android.view.View;

/**
 * Click listener that hands its activity to PeripheralTestActivity's static disconnectPrinter.
 */
final class PeripheralTestDisconnectListener implements View.OnClickListener {
	final PeripheralTestActivity activity;

	PeripheralTestDisconnectListener(
			final PeripheralTestActivity peripheralTestActivity) {
		activity = peripheralTestActivity;
	}

	/**
	 * Disconnects the printer.
	 */
	public final void onClick(final View v) {
		PeripheralTestActivity.disconnectPrinter(activity);
	}
}
