/*
 * Run on the UI thread when the device names signature capture. The first run of a session posts
 * message 9 and marks the session active. Later runs only show progress.
 */
package com.midavo.mobile.bams;

final class DeviceSetupSignatureTask implements Runnable {
	final DeviceSetupThread deviceSetupThread;

	DeviceSetupSignatureTask(final DeviceSetupThread setupThread) {
		deviceSetupThread = setupThread;
	}

	public final void run() {
		if (!deviceSetupThread.activity.sessionActive) {
			deviceSetupThread.activity.messageHandler.obtainMessage(
					9).sendToTarget();
			deviceSetupThread.activity.sessionActive = true;
		} else {
			deviceSetupThread.activity.showProgress(true);
		}
	}
}
