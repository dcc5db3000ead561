package com.midavo.mobile.bams;

import android.view.View;

/**
 * Whichever view is clicked, each click prints one test receipt through the activity.
 */
final class PeripheralTestPrintListener implements View.OnClickListener {
	final PeripheralTestActivity activity;

	PeripheralTestPrintListener(
			final PeripheralTestActivity peripheralTestActivity) {
		activity = peripheralTestActivity;
	}

	/**
	 * Prints the test receipt.
	 */
	public final void onClick(final View v) {
		PeripheralTestActivity.printTestReceipt(activity);
	}
}
