package com.midavo.mobile.bams.handler;

import java.net.URL;

/**
 * Runs on the UI thread and shows fetched HTML with the final URL as base, so relative links
 * resolve, and as history URL, which the WebView reports to the client's page callbacks.
 */
final class BaseUrlLoadTask implements Runnable {

    final HtmlLoadTask owner;
    final URL url;
    final String html;

    BaseUrlLoadTask(HtmlLoadTask owner, final URL url, final String html) {
        this.owner = owner;
        this.url = url;
        this.html = html;
    }

    @Override
    public final void run() {
        // Skips the load when either part is missing; load errors are swallowed.
        if (url != null && html != null) {
            try {
                owner.webView.loadDataWithBaseURL(url.toExternalForm(), html, null, "UTF-8", url.toExternalForm());
            } catch (Throwable t) {
            }
        }
    }
}
