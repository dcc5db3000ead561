package com.midavo.mobile.bams;

/**
 * Retries saving the PIN with the activity's current certificate and private key.
 */
final class CreatePinRetryRunnable implements Runnable {
    final CreatePinActivity activity;
    final String pin;

    CreatePinRetryRunnable(final CreatePinActivity activity, final String pin) {
        super();
        this.activity = activity;
        this.pin = pin;
    }

    @Override
    public final void run() {
        // Reads certificate and privateKey when the runnable runs, not when it is built.
        activity.doServiceRequest(pin, activity.privateKey, activity.certificate);
    }
}
