package com.midavo.mobile.bams;

import com.midavo.mobile.bams.device.DeviceManager;
import com.midavo.mobile.bams.device2.AppLogger;

/**
 * Reads the device settings out of the web page into receiptInjector through the script interface
 * and then picks a setup path.
 */
final class DeviceSetupThread extends Thread {
	final LiveCreditSaleActivity activity;

	DeviceSetupThread(final LiveCreditSaleActivity creditSaleActivity) {
		activity = creditSaleActivity;
	}

	/**
	 * Sets the Javascript results into Java.
	 */
	@Override
	public final void run() {
		// The injector is cleared first so that values from an earlier page cannot leak into this
		// decision.
		activity.receiptInjector.reset();
		try {
			// Every loadUrl call below is followed by a 100 ms pause, because the script reports
			// its value back to Java asynchronously; without the pause, later reads could see
			// values that are not set yet.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			// An interrupt is only logged, and the next steps still run.
			AppLogger.error("MidavoPay", "InterruptedException - while sleep mode for device", e);
		}

		// Enable signature required
		activity.webView.loadUrl("javascript:window.SCRIPT_INTERFACE.setSignatureRequired(getSignatureRequired());");
		// Sleep to allow pull of the signature required.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			AppLogger.error("MidavoPay", "InterruptedException - while sleep mode for SignatureRequired", e);
		}

		// Get ReceiptID
		activity.webView.loadUrl("javascript:window.SCRIPT_INTERFACE.setReceiptID(document.getElementById('ReceiptID').value);");
		// Sleep to allow pull of the ReceiptID.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			AppLogger.error("MidavoPay", "InterruptedException - while sleep mode for ReceiptID", e);
		}

		// Get Device
		activity.webView
				.loadUrl("javascript:window.SCRIPT_INTERFACE.setDevice(document.getElementsByTagName('activatedevice')[0].getAttribute('device'));");
		// Sleep to allow pull of the device.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			AppLogger.error("MidavoPay", "InterruptedException - while sleep mode for device", e);
		}

		// Get ErrorMethod
		activity.webView
				.loadUrl("javascript:window.SCRIPT_INTERFACE.setErrormethod(document.getElementsByTagName('activatedevice')[0].getAttribute('errormethod'));");
		// Sleep to allow pull of the ErrorMethod.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			AppLogger.error("MidavoPay", "InterruptedException - while sleep mode for errormethod", e);
		}

		// Get SharedBufferFieldID
		activity.webView
				.loadUrl("javascript:window.SCRIPT_INTERFACE.setSharedBufferFieldID(document.getElementsByTagName('activatedevice')[0].getAttribute('sharedBufferFieldID'));");
		// Sleep to allow pull of the 'sharedBufferFieldID'.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			AppLogger.error("MidavoPay", "InterruptedException - while sleep mode for sharedBufferFieldID", e);
		}

		// Get SetBufferMethod
		activity.webView
				.loadUrl("javascript:window.SCRIPT_INTERFACE.setSetBufferMethod(document.getElementsByTagName('activatedevice')[0].getAttribute('setBufferMethod'));");
		// Sleep to allow pull of the 'setBufferMethod'.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			AppLogger.error("MidavoPay", "InterruptedException - while sleep mode for setBufferMethod", e);
		}

		// The order of checks matters: an exact MSR match wins first, then a device containing
		// SignatureCapture, then a device containing Printer.
		if (DeviceSetupThread.MSR
				.equals(activity.receiptInjector.getDevice())) {
			activity.runOnUiThread((new DeviceSetupMsrTask(this)));
		} else if (activity.receiptInjector.getDevice() != null
				&& activity.receiptInjector.getDevice().contains(
						DeviceSetupThread.SIGNATURE_CAPTURE)) {
			activity.runOnUiThread((new DeviceSetupSignatureTask(this)));
		} else if (activity.receiptInjector.getDevice() != null
				&& activity.receiptInjector.getDevice().contains(
						DeviceSetupThread.PRINTER)) {
			// Without a printer, progress is shown and the session is marked active
			// without posting any message.
			if (DeviceManager.getInstance().getPrinter() != null) {
				activity.runOnUiThread((new DeviceSetupPrinterTask(this)));
			} else {
				activity.showProgress(true);
				activity.sessionActive = true;
			}
		} else {
			activity.sessionActive = false;
			activity.showProgress(true);
		}
	}

	private static final String MSR = "MSR"; // NOPMD
	private static final String PRINTER = "Printer"; // NOPMD
	private static final String SIGNATURE_CAPTURE = "SignatureCapture"; // NOPMD
}
