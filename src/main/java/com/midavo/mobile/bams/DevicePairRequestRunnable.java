/*
 * Runnable that calls the static AbstractActivity.sendServiceRequest; the stored activity plays no
 * part in the call.
 */
package com.midavo.mobile.bams;

/**
 * Sends the device pairing service request.
 */
final class DevicePairRequestRunnable implements Runnable {
    final DevicePairActivity activity;

    DevicePairRequestRunnable(final DevicePairActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AbstractActivity.sendServiceRequest();
    }
}
