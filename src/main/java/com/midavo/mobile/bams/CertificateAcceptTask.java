package com.midavo.mobile.bams;

/**
 * Runnable that accepts the certificate for the dialog's url. This task is
 * run in its own thread.
 */
final class CertificateAcceptTask implements Runnable {
	final CertificateDialogListener certificateListener;

	/**
	 * Constructs a new <code>CertificateAcceptTask</code> object for the
	 * listener provided.
	 * 
	 * @param dialogListener
	 *            the dialog listener holding the url.
	 */
	CertificateAcceptTask(final CertificateDialogListener dialogListener) {
		certificateListener = dialogListener;
	}

	/**
	 * Runs the certificate accept task.
	 */
	public final void run() {
		// When the accept result is not handled, the shared network error path runs.
		if (!AbstractActivity.currentActivity
				.handleResult(certificateListener.url, true)) {
			AbstractActivity.acceptServerRootCertificate();
		}
	}
}
