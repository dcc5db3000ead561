package com.midavo.mobile.bams;

import android.view.View;

final class PeripheralTestSecondListener implements View.OnClickListener {
	final PeripheralTestActivity activity;

	PeripheralTestSecondListener(
			final PeripheralTestActivity peripheralTestActivity) {
		activity = peripheralTestActivity;
	}

	/**
	 * Prints a plain text receipt.
	 */
	public final void onClick(final View v) {
		activity.printPlainTextReceipt();
	}
}
