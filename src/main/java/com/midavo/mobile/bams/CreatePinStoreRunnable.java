package com.midavo.mobile.bams;

/**
 * Stores the certificate under the PIN, with the activity's current certificate and private key.
 */
final class CreatePinStoreRunnable implements Runnable {
    /**
     * The pin is fixed when the runnable is built, unlike the key and certificate.
     */
    final CreatePinActivity activity;
    final String pin;

    CreatePinStoreRunnable(final CreatePinActivity activity, final String pin) {
        super();
        this.activity = activity;
        this.pin = pin;
    }

    @Override
    public final void run() {
        // Reads certificate and privateKey when the runnable runs, not when it is built.
        activity.storeCertificate(pin, activity.privateKey, activity.certificate);
    }
}
