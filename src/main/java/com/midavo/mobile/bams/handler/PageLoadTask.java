package com.midavo.mobile.bams.handler;

import android.webkit.WebView;

import com.midavo.mobile.bams.device2.CertificateSources;

import java.net.URL;

final class PageLoadTask implements Runnable {
	final URL url;
	final PaymentWebViewClient owner;
	final WebView view;

	PageLoadTask(final PaymentWebViewClient owner, final URL url, final WebView view) {
		this.owner = owner;
		this.url = url;
		this.view = view;
	}

	/**
	 * Runs off the UI thread, because makeRequest does the fetching. Only a two-element
	 * result of [URL, String] with non-null content reaches the WebView.
	 */
	@Override
	public final void run() {
		final URL purl = CertificateSources.toLiveUrl(url);
		final Object[] baseUrlAndData = owner.makeRequest(purl);
		if ((baseUrlAndData != null) && (baseUrlAndData.length == 2)) {
			final URL baseUrl = CertificateSources.toSignupUrl((URL) baseUrlAndData[0]);
			final String html = (String) baseUrlAndData[1];
			if (html != null) {
				final String htmlContent = PaymentWebViewClient.injectPostScript(html);
				// Argument order matters: the signup base URL becomes the load's base URL and purl
				// becomes the history URL.
				owner.activity.runOnUiThread(new PageDataLoadTask(this, baseUrl, htmlContent, purl));
			}
		}
	}
}
