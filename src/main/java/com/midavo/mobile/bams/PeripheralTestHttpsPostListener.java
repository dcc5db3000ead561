/*
 * View click listener that tells the peripheral test activity to run its HTTPS POST authentication
 * test; the clicked view is ignored.
 */
package com.midavo.mobile.bams;

import android.view.View;

final class PeripheralTestHttpsPostListener implements View.OnClickListener {
	final PeripheralTestActivity activity;

	PeripheralTestHttpsPostListener(
			final PeripheralTestActivity peripheralTestActivity) {
		activity = peripheralTestActivity;
	}

	public final void onClick(final View v) {
		activity.sendHttpsPostAuthTest();
	}
}
