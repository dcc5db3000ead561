/*
 * Shows a text message as a toast for the activity.
 */
package com.midavo.mobile.bams;

import android.widget.Toast;

final class ToastRunnable implements Runnable
{
    final AbstractActivity activity;
    final String text;
    final int duration;

    ToastRunnable(AbstractActivity activity, String text, int duration)
    {
        this.activity = activity;
        this.text = text;
        this.duration = duration;
    }

    public final void run()
    {
        // Without a stored toast, a new one is made each time with the given duration. A stored
        // toast is reused with only its text replaced, so the duration field is ignored in that
        // case.
        if (activity.toast == null)
            Toast.makeText(activity, text, duration).show();
        else
        {
            activity.toast.setText(text);
            activity.toast.show();
        }
    }
}
