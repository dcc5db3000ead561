package com.midavo.mobile.bams;

/**
 * Sends a service request when pairing stops.
 */
final class DevicePairStopRunnable implements Runnable {
    final DevicePairActivity activity;

    DevicePairStopRunnable(final DevicePairActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AbstractActivity.sendServiceRequest();
    }
}
