/*
 * Handles both buttons of the certificate error dialog. The Call button opens the dialer with the
 * branded service number filled in. Every button then exits the app.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.midavo.mobile.bams.branding.BrandingSettings;

final class CallSupportExitListener
    implements DialogInterface.OnClickListener
{

    public final void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
        case DialogInterface.BUTTON_NEUTRAL:
            // ACTION_DIAL only fills in the number; the user still has to place the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + BrandingSettings.getInstance().getServiceNumber()));
            AbstractActivity.currentActivity.startActivity(callIntent);
            break;
        }
        // This is outside the switch, so it runs for every button, including after the dialer is
        // opened.
        AbstractActivity.currentActivity.exitApp();
    }
}
