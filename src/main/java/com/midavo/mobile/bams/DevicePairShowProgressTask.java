package com.midavo.mobile.bams;

/**
 * Simple runnable task that shows the device sync progress dialog and then
 * posts a message to the pairing activity's handler.
 */
final class DevicePairShowProgressTask implements Runnable {
	final DevicePairDismissListener holder;

	/**
	 * Constructs a new <code>DevicePairShowProgressTask</code> object for the
	 * listener passed.
	 * 
	 * @param activity
	 *            the listener holding the pairing activity.
	 */
	DevicePairShowProgressTask(final DevicePairDismissListener activity) {
		holder = activity;
	}

	/**
	 * Shows the device sync progress dialog when run.
	 */
	@Override
	public final void run() {
		// The progress dialog is prepared before show() is called on it.
		holder.activity.showProgressDialog(true);
		holder.activity.progressDialog.show();
		// Message code 1 is posted only after the dialog is shown, so the handler sees the dialog
		// already on screen.
		holder.activity.messageHandler
				.obtainMessage(1).sendToTarget();
	}
}
