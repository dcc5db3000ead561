/*
 * Shows a prompt receipt line as a confirmation on the print job's activity; PrintJobThread queues
 * it only when isPrompt is true, and the cast expects a PromptLine in that case.
 */
package com.midavo.mobile.bams;

import com.midavo.mobile.bams.device.receipt.PromptLine;
import com.midavo.mobile.bams.device.receipt.ReceiptLine;

final class ResultRunnable implements Runnable {
    final PrintJobThread parent;
    final ReceiptLine result;

    ResultRunnable(final PrintJobThread parent, final ReceiptLine result) {
        this.parent = parent;
        this.result = result;
    }

    @Override
    public final void run() {
        final PromptLine prompt = (PromptLine) result;

        if (prompt != null) {
            AbstractTransactionActivity.showConfirmation(parent.activity, prompt.getText(), prompt.getLines());
        }
    }
}
