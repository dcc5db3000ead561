/*
 * Runnable that loads the HTML string into the owner's web view, with url as base URL, baseUrl as
 * history URL and UTF-8 encoding. Both URLs must be non-null.
 */
package com.midavo.mobile.bams.handler;

import java.net.URL;

final class DataLoadTask implements Runnable {
	final URL url;
	final String data;
	final URL baseUrl;
	final PaymentWebViewClient owner;

	DataLoadTask(final PaymentWebViewClient owner, final URL url, final String data, final URL baseUrl) {
		this.owner = owner;
		this.url = url;
		this.data = data;
		this.baseUrl = baseUrl;
	}

	@Override
	public final void run() {
		owner.webView.loadDataWithBaseURL(url.toExternalForm(), data, null, "UTF-8", baseUrl.toExternalForm());
	}
}
