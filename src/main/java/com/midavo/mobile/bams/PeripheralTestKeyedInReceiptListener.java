/*
 * View click listener that tells the peripheral test activity to print a keyed-in transaction
 * receipt; the clicked view is ignored.
 */
package com.midavo.mobile.bams;

import android.view.View;

final class PeripheralTestKeyedInReceiptListener implements View.OnClickListener {
	final PeripheralTestActivity activity;

	PeripheralTestKeyedInReceiptListener(
			final PeripheralTestActivity peripheralTestActivity) {
		activity = peripheralTestActivity;
	}

	public final void onClick(final View v) {
		activity.printKeyedInTransaction();
	}
}
