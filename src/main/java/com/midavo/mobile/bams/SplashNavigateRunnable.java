/*
 * Picks the splash screen's next screen from a flag string and then finishes the splash. Only "Y",
 * after trimming, leads to LoginActivity. For example " Y " opens login, while "y", "N" or null
 * opens WelcomeActivity.
 */
package com.midavo.mobile.bams;

import android.content.Intent;

final class SplashNavigateRunnable implements Runnable
{
    final Splash splash;
    final String url;

    SplashNavigateRunnable(Splash splash, String url)
    {
        this.splash = splash;
        this.url = url;
    }

    public final void run()
    {
        Intent activity;
        if (url != null && url.trim().equals("Y"))
            activity = new Intent(splash.getApplication(), LoginActivity.class);
        else
            activity = new Intent(splash.getApplication(), WelcomeActivity.class);
        splash.startActivity(activity);
        splash.finish();
    }
}
