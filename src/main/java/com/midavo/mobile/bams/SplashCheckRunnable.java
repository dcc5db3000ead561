/*
 * Sends the app's service request from the splash screen by calling
 * AbstractActivity.sendServiceRequest.
 */
package com.midavo.mobile.bams;

final class SplashCheckRunnable implements Runnable
{
    final Splash splash;

    SplashCheckRunnable(Splash splash)
    {
        this.splash = splash;
    }

    public final void run()
    {
        AbstractActivity.sendServiceRequest();
    }
}
