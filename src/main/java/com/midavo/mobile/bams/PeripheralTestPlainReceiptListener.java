/*
 * View click listener that tells the peripheral test activity to print a plain text receipt; the
 * clicked view is ignored.
 */
package com.midavo.mobile.bams;

import android.view.View;

final class PeripheralTestPlainReceiptListener implements View.OnClickListener {
	final PeripheralTestActivity activity;

	PeripheralTestPlainReceiptListener(
			final PeripheralTestActivity peripheralTestActivity) {
		activity = peripheralTestActivity;
	}

	public final void onClick(final View v) {
		activity.printPlainTextReceipt();
	}
}
