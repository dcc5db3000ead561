/*
 * Run on the UI thread for a printer device, and only when a printer exists; it shows progress and
 * posts message 6 at most once per session.
 */
package com.midavo.mobile.bams;

final class DeviceSetupPrinterTask implements Runnable {
	final DeviceSetupThread deviceSetupThread;

	DeviceSetupPrinterTask(final DeviceSetupThread setupThread) {
		deviceSetupThread = setupThread;
	}

	public final void run() {
		deviceSetupThread.activity.showProgress(true);
		// The flag is set right after posting, so a later run in the same session only shows
		// progress.
		if (!deviceSetupThread.activity.sessionActive) {
			deviceSetupThread.activity.messageHandler.obtainMessage(
					6)
					.sendToTarget();
			deviceSetupThread.activity.sessionActive = true;
		}
	}
}
