package com.midavo.mobile.bams;

import android.os.Handler;
import android.os.Message;

/**
 * Simple handler for handling the web browsing requests and other message sent
 * via this handler.
 */
final class LiveCreditSaleHandler extends Handler {
	/**
	 * Constructs a new <code>LiveCreditSaleHandler</code> that can be used to
	 * handle messages from the UI thread and other parts of the credit sale
	 * activity process.
	 * 
	 * @param creditSaleActivity
	 *            the credit sale activity that produces this handler.
	 */
	LiveCreditSaleHandler(final LiveCreditSaleActivity creditSaleActivity) {
		activity = creditSaleActivity;
	}

	final LiveCreditSaleActivity activity;

	/**
	 * Handles messages passed to this handler.
	 * 
	 * @param msg
	 *            the message handled.
	 */
	public final void handleMessage(final Message msg) {
		// Every message goes to uiHandler first, and only then to the cases below.
		activity.uiHandler.handleMessage(msg);
		switch (msg.what) {
		case 12:
			activity.webView
					.loadUrl("javascript:setSignatureRequired(1);");
			activity.connectCardReader();
			break;
		case 16:
			// The setup thread's run() is called here directly, so its sleeps block this handler's
			// thread for roughly 600 ms.
			final DeviceSetupThread deviceSetupThread = new DeviceSetupThread(
					activity);
			deviceSetupThread.run();
			// The swipe screen is shown only after the device setup has finished.
			activity.updateNavigation(LiveCreditSaleActivity.liveWebClient.currentUrl);
			break;
		case 17:
			activity.shutdownReader();
			break;
		case 18:
			activity.openNextScreen();
			break;
		case 21:
			// The network error is handled before the progress indicator is hidden.
			activity.handleNetworkError(msg);
			activity.showProgress(false);
			break;
		case 22:
			activity.showProgress(false);
			// Stops the thread named LIVE_SECURITY_THREAD once progress is hidden.
			AbstractActivity.interruptThread("LIVE_SECURITY_THREAD");
			break;
		}
	}
}
