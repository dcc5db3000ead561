/*
 * Second half of the connection delay: two seconds after ConnectedDelayRunnable posts it, this
 * logs and tells the owning reader's CardDataSink that the reader is ready for reading.
 */
package com.midavo.mobile.bams.cardreader;

import com.midavo.mobile.bams.device2.AppLogger;

final class ReadyCallbackRunnable implements Runnable {

    private static final String TAG = "MidavoPay";

    final ConnectedDelayRunnable connected;

    ReadyCallbackRunnable(ConnectedDelayRunnable connectedDelayRunnable) {
        this.connected = connectedDelayRunnable;
    }

    public final void run() {
        // The 2000 ms in this message is written by hand and must match the delay in
        // ConnectedDelayRunnable.
        AppLogger.debug(TAG,
                "Calling callback.onCardReaderReadyForReading() from [onReceiveMsgConnected], waited: 2000 ms");
        connected.owner.context.onCardReaderReadyForReading();
    }
}
