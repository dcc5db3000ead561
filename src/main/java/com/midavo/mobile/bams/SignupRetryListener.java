package com.midavo.mobile.bams;

import android.content.DialogInterface;

import com.midavo.mobile.bams.handler.PaymentWebViewClient;

/**
 * Clears the error first, then either replays the stored pendingUrl through the client or simply
 * reloads the current page.
 */
final class SignupRetryListener implements DialogInterface.OnClickListener
{
    final SignupActivity activity;

    SignupRetryListener(SignupActivity activity)
    {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        SignupActivity.webViewClient.clearError();
        // When the override flag is set, pendingUrl is replayed because a plain reload would not
        // go through the client's override path.
        if (PaymentWebViewClient.needsUserAgentOverride)
            SignupActivity.webViewClient.shouldOverrideUrlLoading(activity.webView, SignupActivity.webViewClient.currentUrl);
        else
            activity.webView.reload();
    }
}
