package com.midavo.mobile.bams;

import android.view.View;

final class PeripheralTestCallListener implements View.OnClickListener {
	final PeripheralTestActivity activity;

	PeripheralTestCallListener(
			final PeripheralTestActivity peripheralTestActivity) {
		activity = peripheralTestActivity;
	}

	/**
	 * Turns off the card reader.
	 */
	public final void onClick(final View v) {
		activity.disableCardReader();
	}
}
