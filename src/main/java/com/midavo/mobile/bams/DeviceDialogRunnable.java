package com.midavo.mobile.bams;

import com.midavo.mobile.bams.device2.TimedToast;

/**
 * Creates the timed toast on the thread that runs it, so it should be posted to the UI thread; it
 * replaces any earlier activity.cardReader.
 */
final class DeviceDialogRunnable implements Runnable
{
    final AbstractActivity activity;
    final int x;
    final int y;
    final int width;
    final int height;
    final long timeout;

    DeviceDialogRunnable(AbstractActivity activity, int x, int y, int width, int height, long timeout)
    {
        this.activity = activity;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.timeout = timeout;
    }

    public final void run()
    {
        activity.cardReader = new TimedToast(activity, x, y, width, height, timeout);
    }
}
