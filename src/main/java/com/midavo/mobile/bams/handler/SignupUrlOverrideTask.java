/*
 * Replays a redirect target through the client's shouldOverrideUrlLoading on the UI thread, so it
 * is fetched just like a clicked link.
 */
package com.midavo.mobile.bams.handler;

final class SignupUrlOverrideTask implements Runnable {

    final PaymentWebClient owner;
    final String url;

    SignupUrlOverrideTask(PaymentWebClient owner, final String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void run() {
        owner.shouldOverrideUrlLoading(owner.webView, url);
    }
}
