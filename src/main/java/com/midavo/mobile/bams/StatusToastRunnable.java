package com.midavo.mobile.bams;

import com.midavo.mobile.bams.device2.TimedToast;

/**
 * Creates the timed toast on the thread that runs it, so it should be posted to the UI thread; it
 * replaces any earlier activity.statusToast.
 */
final class StatusToastRunnable implements Runnable
{
    /**
     * All arguments are copied when the runnable is built, so the toast uses the values from
     * posting time, not from when it runs.
     */
    final AbstractActivity activity;
    final int layoutId;
    final int containerViewId;
    final int textViewId;
    final int messageId;
    final long duration;

    StatusToastRunnable(AbstractActivity activity, int layoutId, int containerViewId, int textViewId, int messageId, long duration)
    {
        this.activity = activity;
        this.layoutId = layoutId;
        this.containerViewId = containerViewId;
        this.textViewId = textViewId;
        this.messageId = messageId;
        this.duration = duration;
    }

    public final void run()
    {
        // Only the newest toast stays referenced by the activity.
        activity.statusToast = new TimedToast(activity, layoutId, containerViewId, textViewId, messageId, duration);
    }
}
