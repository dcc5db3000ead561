package com.midavo.mobile.bams;

import android.view.View;

final class PeripheralTestFifthListener implements View.OnClickListener {
	final PeripheralTestActivity activity;

	PeripheralTestFifthListener(
			final PeripheralTestActivity peripheralTestActivity) {
		activity = peripheralTestActivity;
	}

	/**
	 * Runs the HTTPS GET test.
	 */
	public final void onClick(final View v) {
		activity.sendHttpsGetAuthTest();
	}
}
