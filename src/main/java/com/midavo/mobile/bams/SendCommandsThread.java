/*
 * Sends a prepared command list to the activity's shared printer on a background thread, enabling
 * the printer first unless it is Ready. The printer is closed after the send whether or not it
 * succeeded, and a failure also posts message 24 to uiHandler.
 */
package com.midavo.mobile.bams;

import android.os.Message;

import com.midavo.mobile.bams.device.DeviceState;

import java.util.List;

final class SendCommandsThread extends Thread {
    final AbstractTransactionActivity activity;
    private List commands;

    public SendCommandsThread(final AbstractTransactionActivity activity, final List commands) {
        super();
        this.activity = activity;
        this.commands = commands;
    }

    @Override
    public final void run() {
        // Does nothing when no printer is set.
        if(activity.printer != null) {
            // The state is not checked again after enable, unlike in PrintJobThread.
            if(activity.printer.getState() != DeviceState.Ready )
                activity.printer.enable();

            if(!activity.printer.onLines(commands)) {
                activity.printer.close();
                final Message message = activity.uiHandler.obtainMessage(24);
                message.sendToTarget();
            }
            else {
                activity.printer.close();
            }
        }
    }
}
