/*
 * Runnable posted to the UI thread by PageLoadTask that loads the prepared HTML into the task's
 * web view. It skips the load if url, data or baseUrl is null, and discards any exception.
 */
package com.midavo.mobile.bams.handler;

import java.net.URL;

final class PageDataLoadTask implements Runnable {
	final URL url;
	final String data;
	final URL baseUrl;
	final PageLoadTask owner;

	PageDataLoadTask(final PageLoadTask owner, final URL url, final String data, final URL baseUrl) {
		this.owner = owner;
		this.url = url;
		this.data = data;
		this.baseUrl = baseUrl;
	}

	@Override
	public final void run() {
		if ((url != null) && (data != null) && (baseUrl != null)) {
			try {
				owner.view.loadDataWithBaseURL(url.toExternalForm(), data, null, "UTF-8", baseUrl.toExternalForm());
			} catch (final Throwable t) {
			}
		}
	}
}
