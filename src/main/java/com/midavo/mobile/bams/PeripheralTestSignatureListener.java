/*
 * View click listener that opens the signature capture screen from the application context and
 * waits for its result.
 */
package com.midavo.mobile.bams;

import android.content.Intent;
import android.view.View;

/**
 * Listener that opens the signature capture test.
 */
final class PeripheralTestSignatureListener implements View.OnClickListener {
	final PeripheralTestActivity activity;

	PeripheralTestSignatureListener(final PeripheralTestActivity peripheralTestActivity) {
		activity = peripheralTestActivity;
	}

	public final void onClick(final View v) {
		final Intent intent = new Intent(activity.getApplication(),
				SignatureCaptureActivity.class);
		// Request code 1 is what the peripheral test activity receives back along with the
		// signature screen's result.
		activity.startActivityForResult(intent, 1);
	}
}
