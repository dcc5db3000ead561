/*
 * Waits 5 seconds, then asks the splash to show the software status if no license has been found
 * by then.
 */
package com.midavo.mobile.bams;

final class SplashTimerRunnable implements Runnable
{
    final Splash splash;

    SplashTimerRunnable(Splash splash)
    {
        this.splash = splash;
    }

    public final void run()
    {
        try
        {
            // An interrupt ends the wait early; licenseFound is still checked after it.
            Thread.sleep(5000L);
        }
        catch (InterruptedException e)
        {
        }
        if (!splash.licenseFound)
            splash.showSoftwareStatus();
    }
}
