/*
 * Shows or hides the transaction WebView on the UI thread.
 */
package com.midavo.mobile.bams;

import android.view.View;

final class WebViewVisibilityRunnable implements Runnable
{
    final AbstractTransactionActivity activity;
    final boolean visible;

    WebViewVisibilityRunnable(AbstractTransactionActivity activity, boolean visible)
    {
        this.activity = activity;
        this.visible = visible;
    }

    public final void run()
    {
        if (visible)
        {
            // When shown, the WebView is made focusable and a document click is run in the page
            // before the view appears. When hidden, only its visibility changes.
            activity.webView.setFocusable(true);
            activity.webView.setFocusableInTouchMode(true);
            activity.webView.loadUrl("javascript:document.click();");
            activity.webView.setVisibility(View.VISIBLE);
        } else
        {
            activity.webView.setVisibility(View.INVISIBLE);
        }
        // Clickability always follows the flag, in both branches.
        activity.webView.setClickable(visible);
    }
}
