/*
 * Dialog click listener that starts the live sale with the message captured at construction, then
 * finishes the login activity.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;

final class LoginRetryListener implements DialogInterface.OnClickListener {
	final LoginActivity activity;
	final String message;

	LoginRetryListener(
			final LoginActivity loginActivity, String loginMessage) {
		activity = loginActivity;
		message = loginMessage;
	}

	public final void onClick(final DialogInterface dialog, final int which) {
		activity.startLiveSale(message);
		activity.finish();
	}
}
