/*
 * Shows the page returned by a form post in the client's WebView on the UI thread, using the final
 * URL as both the base and the history URL.
 */
package com.midavo.mobile.bams.handler;

import java.net.URL;

final class PostResultLoadTask implements Runnable {

    final PaymentWebClient owner;
    final URL url;
    final String html;

    PostResultLoadTask(PaymentWebClient owner, final URL url, final String html) {
        this.owner = owner;
        this.url = url;
        this.html = html;
    }

    @Override
    public final void run() {
        owner.webView.loadDataWithBaseURL(url.toExternalForm(), html, null, "UTF-8", url.toExternalForm());
    }
}
