package com.midavo.mobile.bams;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Marks the software for reactivation, with a forgot password flag based on
 * the flag provided, and opens the activation key prompt.
 */
final class LoginActivationListener implements DialogInterface.OnClickListener {
	final LoginActivity activity;
	final boolean forgotPasswordFlag;

	/**
	 * Constructs a <code>LoginActivationListener</code> for the forgot
	 * password flag provided.
	 * 
	 * @param loginActivity
	 *            the activity present in the current context.
	 * @param aCancelFlag
	 *            the forgot password flag.
	 */
	LoginActivationListener(final LoginActivity loginActivity,
			final boolean aCancelFlag) {
		activity = loginActivity;
		forgotPasswordFlag = aCancelFlag;
	}

	/**
	 * Stores the activation flags and opens the activation key prompt.
	 * 
	 * @param dialog
	 *            the dialog that triggered this event.
	 * @param which
	 *            the button that caused this request.
	 */
	public final void onClick(final DialogInterface dialog, final int which) {
		// The flags are written as "Y" or "N" strings. Setting "Software Active" to "N" while
		// "AlreadyActivated" is "Y" marks this as a reactivation, not a first activation.
		activity.preferences
				.setProperty("ForgotPasswordFlag",
						forgotPasswordFlag ? "Y" : "N");
		activity.preferences.setProperty("Software Active", "N");
		activity.preferences.setProperty("AlreadyActivated", "Y");
		final Intent newActivationPromptIntent = new Intent(activity,
				ActivationKeyPromptActivity.class);
		// The activation key prompt opens and the login screen closes, so the user cannot go back
		// to log in.
		activity.startActivity(newActivationPromptIntent);
		activity.finish();
	}
}
