/*
 * Passes the click listener's number to the static AbstractActivity.postToUiThread;
 * StartThreadClickListener runs it on a new thread.
 */
package com.midavo.mobile.bams;

final class RunActivationTask implements Runnable {
    final StartThreadClickListener listener;

    RunActivationTask(final StartThreadClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        AbstractActivity.postToUiThread(listener.number);
    }
}
