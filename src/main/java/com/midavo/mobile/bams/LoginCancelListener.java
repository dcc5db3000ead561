package com.midavo.mobile.bams;

import android.content.DialogInterface;

/**
 * Listener for cancel clicks on a certain dialog instance.
 */
final class LoginCancelListener implements DialogInterface.OnCancelListener {
	final LoginActivity activity;

	LoginCancelListener(final LoginActivity loginActivity) {
		activity = loginActivity;
	}

	/**
	 * Cancelling this dialog, for example with the back key, exits the app.
	 */
	public final void onCancel(final DialogInterface dialog) {
		activity.exitApp();
	}
}
