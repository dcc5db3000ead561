/*
 * View click listener that tells the peripheral test activity to disable the card reader; the
 * clicked view is ignored.
 */
package com.midavo.mobile.bams;

import android.view.View;

final class PeripheralTestDisableReaderListener implements View.OnClickListener {
	final PeripheralTestActivity activity;

	PeripheralTestDisableReaderListener(
			final PeripheralTestActivity peripheralTestActivity) {
		activity = peripheralTestActivity;
	}

	public final void onClick(final View v) {
		activity.disableCardReader();
	}
}
