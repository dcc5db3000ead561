package com.midavo.mobile.bams;

import android.view.View;

final class PeripheralTestFirstListener implements View.OnClickListener {
	final PeripheralTestActivity activity;

	PeripheralTestFirstListener(
			final PeripheralTestActivity peripheralTestActivity) {
		activity = peripheralTestActivity;
	}

	/**
	 * Switches the receipt printer on or off.
	 */
	public final void onClick(final View v) {
		activity.toggleReceiptPrinter();
	}
}
