/*
 * Dialog click listener that retries the page after an error. It clears the shared web client's
 * error, then either replays the pending url through the client or reloads the WebView.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;

import com.midavo.mobile.bams.handler.PaymentWebViewClient;

/**
 * Listener for the reload action.
 */
final class LiveCreditSaleReloadListener implements DialogInterface.OnClickListener {
	final LiveCreditSaleActivity activity;

	LiveCreditSaleReloadListener(
			final LiveCreditSaleActivity creditSaleActivity) {
		activity = creditSaleActivity;
	}

	public final void onClick(final DialogInterface dialog, final int which) {
		LiveCreditSaleActivity.liveWebClient.clearError();
		// Outside demo mode, a client that needs a user agent override gets the pending url
		// through shouldOverrideUrlLoading instead of a plain reload.
		if (PaymentWebViewClient.needsUserAgentOverride && !activity.demoMode) {
			LiveCreditSaleActivity.liveWebClient.shouldOverrideUrlLoading(
					activity.webView,
					LiveCreditSaleActivity.liveWebClient.pendingUrl);
		} else {
			activity.webView.reload();
		}
	}
}
