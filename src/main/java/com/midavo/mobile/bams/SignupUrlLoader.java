/*
 * On its thread, loads the signup URL given by CertificateSources into the signup WebView. The URL
 * object is turned into its string form for loadUrl.
 */
package com.midavo.mobile.bams;

import com.midavo.mobile.bams.device2.CertificateSources;

final class SignupUrlLoader implements Runnable
{
    final SignupActivity activity;

    SignupUrlLoader(SignupActivity activity)
    {
        this.activity = activity;
    }

    public final void run()
    {
        activity.webView.loadUrl(CertificateSources.getSignupUrl().toExternalForm());
    }
}
