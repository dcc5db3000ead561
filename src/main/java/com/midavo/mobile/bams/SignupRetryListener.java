package com.midavo.mobile.bams;

import android.content.DialogInterface;

/**
 * Clears the error first, then replays the client's current URL through the client.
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
        // The URL is replayed through the client's own fetch; a plain reload would only reload
        // the placeholder page.
        SignupActivity.webViewClient.shouldOverrideUrlLoading(activity.webView, SignupActivity.webViewClient.currentUrl);
    }
}
