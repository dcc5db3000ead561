/*
 * Has the splash screen show its rooted-device dialog by calling Splash.showRootedDialog.
 */
package com.midavo.mobile.bams;

final class SplashInitRunnable implements Runnable
{
    final Splash splash;

    SplashInitRunnable(Splash splash)
    {
        this.splash = splash;
    }

    public final void run()
    {
        Splash.showRootedDialog(splash);
    }
}
