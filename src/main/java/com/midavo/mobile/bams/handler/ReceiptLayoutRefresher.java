/*
 * Runs on the UI thread and makes the live web client's view re-measure and redraw. Any failure,
 * such as an unset static client, is dropped silently.
 */
package com.midavo.mobile.bams.handler;

import com.midavo.mobile.bams.LiveCreditSaleActivity;

final class ReceiptLayoutRefresher implements Runnable {
	final MidavoWebViewReceiptScriptInjector injector;

	ReceiptLayoutRefresher(final MidavoWebViewReceiptScriptInjector injector) {
		this.injector = injector;
	}

	@Override
	public final void run() {
		try {
			LiveCreditSaleActivity.liveWebClient.webView.requestLayout();
			LiveCreditSaleActivity.liveWebClient.webView.invalidate();
		} catch (final Throwable t) {
		}

	}
}
