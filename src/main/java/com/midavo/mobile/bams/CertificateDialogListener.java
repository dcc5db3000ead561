package com.midavo.mobile.bams;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Listener for the certificate acceptance dialog. Either accepts the
 * certificate for the url in a new thread, or declines it.
 */
final class CertificateDialogListener implements DialogInterface.OnClickListener {
	final String url;

	/**
	 * Constructs a new <code>CertificateDialogListener</code> for the url
	 * provided.
	 * 
	 * @param requestUrl
	 *            the url whose certificate is accepted or declined.
	 */
	CertificateDialogListener(final String requestUrl) {
		url = requestUrl;
	}

	/**
	 * Called when a button on this dialog is clicked.
	 * 
	 * @param dialog
	 *            the dialog that triggered this event.
	 * @param which
	 *            the button that triggered the event.
	 */
	public final void onClick(final DialogInterface dialog, final int which) {
		// BUTTON2 declines the certificate and BUTTON1 accepts it; any other button does nothing.
		switch (which) {
		case DialogInterface.BUTTON2:
			// When the decline result is not handled, an error dialog tells the user the
			// certificate could not be accepted.
			if (!AbstractActivity.currentActivity.handleResult(url, false)) {
				final AlertDialog error = new AlertDialog.Builder(
						AbstractActivity.currentActivity).create();
				error.setTitle(AbstractActivity.currentActivity
						.getString(R.string.ERROR));
				error.setMessage(AbstractActivity.currentActivity
						.getString(R.string.unable_accept_certificate_message));
				error.setButton(
						DialogInterface.BUTTON3,
						AbstractActivity.currentActivity
								.getString(R.string.OK),
						new ExitAppClickListener(CertificateDialogListener.this));
				error.setOnCancelListener(new ExitAppCancelListener(
						CertificateDialogListener.this));
				// The shared key listener is attached so this dialog handles keys the same way as
				// the other dialogs.
				error.setOnKeyListener(AbstractActivity.keyListener);
				error.show();
			}
			break;
		case DialogInterface.BUTTON1:
			// Acceptance runs on its own thread so that the click handler returns at once.
			final Thread security = new Thread(new CertificateAcceptTask(
					CertificateDialogListener.this));
			// The thread is named after the url, which lets it be found by that name later.
			security.setName(url);
			security.start();
			break;
		}
	}
}
