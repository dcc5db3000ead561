package com.midavo.mobile.bams;

import android.content.DialogInterface;

/**
 * OK button of the rooted-device dialog: the app does not run on a rooted device, so it exits.
 */
final class RootedOkListener implements DialogInterface.OnClickListener
{
    final Splash splash;

    RootedOkListener(Splash splash)
    {
        this.splash = splash;
    }

    /**
     * The button index is not checked, so any button routed here exits the app.
     */
    public final void onClick(DialogInterface dialog, int which)
    {
        splash.exitApp();
    }
}
