/*
 * Run on the UI thread when the page's device attribute is exactly MSR; it marks no session as
 * active and posts message 12 to the activity's handler.
 */
package com.midavo.mobile.bams;

/**
 * Runs a task in the UI thread.
 */
final class DeviceSetupMsrTask implements Runnable {
	final DeviceSetupThread deviceSetupThread;

	DeviceSetupMsrTask(final DeviceSetupThread setupThread) {
		deviceSetupThread = setupThread;
	}

	public final void run() {
		deviceSetupThread.activity.sessionActive = false;
		deviceSetupThread.activity.messageHandler.obtainMessage(
				12).sendToTarget();
	}
}
