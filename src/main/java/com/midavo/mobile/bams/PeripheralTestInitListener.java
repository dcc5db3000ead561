package com.midavo.mobile.bams;

import android.view.View;

/**
 * Click listener that hands its activity to PeripheralTestActivity's static initPeripherals
 * method.
 */
final class PeripheralTestInitListener implements View.OnClickListener {
	final PeripheralTestActivity activity;

	PeripheralTestInitListener(
			final PeripheralTestActivity peripheralTestActivity) {
		activity = peripheralTestActivity;
	}

	/**
	 * Sets up the printer and the card reader at the entered address.
	 */
	public final void onClick(final View v) {
		PeripheralTestActivity.initPeripherals(activity);
	}
}
