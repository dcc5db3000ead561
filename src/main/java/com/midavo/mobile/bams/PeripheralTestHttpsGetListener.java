/*
 * View click listener that tells the peripheral test activity to run its HTTPS GET authentication
 * test; the clicked view is ignored.
 */
package com.midavo.mobile.bams;

import android.view.View;

final class PeripheralTestHttpsGetListener implements View.OnClickListener {
	final PeripheralTestActivity activity;

	PeripheralTestHttpsGetListener(
			final PeripheralTestActivity peripheralTestActivity) {
		activity = peripheralTestActivity;
	}

	public final void onClick(final View v) {
		activity.sendHttpsGetAuthTest();
	}
}
