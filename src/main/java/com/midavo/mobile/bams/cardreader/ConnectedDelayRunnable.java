/*
 * Runs on the UI thread once the reader connects, and posts a ReadyCallbackRunnable to run two
 * seconds later.
 */
package com.midavo.mobile.bams.cardreader;

import android.os.Handler;

final class ConnectedDelayRunnable implements Runnable {

    final UniMagCardReader owner;

    ConnectedDelayRunnable(UniMagCardReader uniMagCardReader) {
        this.owner = uniMagCardReader;
    }

    public final void run() {
        (new Handler()).postDelayed(new ReadyCallbackRunnable(this), 2000L);
    }
}
