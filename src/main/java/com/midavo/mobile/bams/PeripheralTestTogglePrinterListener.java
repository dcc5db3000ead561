/*
 * View click listener that tells the peripheral test activity to toggle the receipt printer; the
 * clicked view is ignored.
 */
package com.midavo.mobile.bams;

import android.view.View;

final class PeripheralTestTogglePrinterListener implements View.OnClickListener {
	final PeripheralTestActivity activity;

	PeripheralTestTogglePrinterListener(
			final PeripheralTestActivity peripheralTestActivity) {
		activity = peripheralTestActivity;
	}

	public final void onClick(final View v) {
		activity.toggleReceiptPrinter();
	}
}
