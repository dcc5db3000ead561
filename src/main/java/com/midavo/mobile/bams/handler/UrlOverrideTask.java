/*
 * Runnable that passes the stored URL and the owner's web view to the owner's
 * shouldOverrideUrlLoading when run.
 */
package com.midavo.mobile.bams.handler;

final class UrlOverrideTask implements Runnable {
	final String url;
	final PaymentWebViewClient owner;

	UrlOverrideTask(final PaymentWebViewClient owner, final String url) {
		this.owner = owner;
		this.url = url;
	}

	@Override
	public final void run() {
		owner.shouldOverrideUrlLoading(owner.webView, url);
	}
}
