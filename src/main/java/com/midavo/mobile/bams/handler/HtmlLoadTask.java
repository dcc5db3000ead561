/*
 * Fetches a page on a background thread through the client's getHtml, injects the post script, and
 * posts the final URL and HTML to the UI thread for display; when the fetch yields nothing it only
 * clears the client's loading flag.
 */
package com.midavo.mobile.bams.handler;

import android.webkit.WebView;

import java.net.URL;

final class HtmlLoadTask implements Runnable {

    final PaymentWebClient owner;
    final String urlString;
    final WebView webView;

    HtmlLoadTask(PaymentWebClient owner, final String urlString, final WebView webView) {
        this.owner = owner;
        this.urlString = urlString;
        this.webView = webView;
    }

    @Override
    public final void run() {
        // A malformed URL turns into null here, and getHtml then returns null.
        Object[] ret = owner.getHtml(PaymentWebClient.toUrl(urlString));
        if (ret != null) {
            String responseHTML = PaymentWebClient.injectPostScript((String) ret[1]);
            URL finalURL = (URL) ret[0];
            owner.activity.runOnUiThread(new BaseUrlLoadTask(this, finalURL, responseHTML));
        } else {
            owner.setLoading(false);
        }
    }
}
