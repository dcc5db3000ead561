/*
 * Dialog click listener that shows a reactivation help alert quoting the branded service number.
 * After two or more attempts, its OK button leads on to the reactivate screen.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;

import com.midavo.mobile.bams.branding.BrandingSettings;

final class LoginReactivateListener implements DialogInterface.OnClickListener {
	final LoginActivity activity;
	final int attemptCount;

	LoginReactivateListener(final LoginActivity loginActivity,
			final int count) {
		activity = loginActivity;
		attemptCount = count;
	}

	public final void onClick(final DialogInterface dialog, final int which) {
		final DialogInterface.OnClickListener acceptListener = activity
				.createAcceptListener(true);
		// For attemptCount 0 or 1 the OK button gets a null listener. From 2 on it gets a
		// LoginSupportListener, which opens the reactivate screen.
		final DialogInterface.OnClickListener changeSupportListener = attemptCount >= 2 ? new LoginSupportListener(
				LoginReactivateListener.this)
				: null;

		final String helpMessage = activity
				.getString(R.string.activation_request_message);
		final String reactivateText = activity.getString(R.string.REACTIVATE);
		final String okText = activity.getString(R.string.OK);
		final String callText = activity.getString(R.string.CALL);

		// keys, names and functions are parallel arrays. Index 0 pairs BUTTON1 with REACTIVATE and
		// the accept listener, index 1 pairs BUTTON3 with OK, and index 2 pairs BUTTON2 with CALL
		// and the activity's call listener.
		final int[] keys = { DialogInterface.BUTTON1, DialogInterface.BUTTON3,
				DialogInterface.BUTTON2 };

		final String[] names = { reactivateText, okText, callText };

		final DialogInterface.OnClickListener[] functions = { acceptListener,
				changeSupportListener, activity.callListener };

		// The help text is a format string whose placeholder is filled with the service number.
		activity.showAlertMessage(activity, null, String.format(helpMessage,
				BrandingSettings.getInstance().getServiceNumber()), keys, names,
				functions, null);
	}
}
