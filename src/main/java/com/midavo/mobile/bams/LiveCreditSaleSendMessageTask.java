package com.midavo.mobile.bams;

/**
 * Pushes a message to the live credit sale handler loop.
 */
final class LiveCreditSaleSendMessageTask implements Runnable {
	final LiveCreditSaleActivity activity;

	LiveCreditSaleSendMessageTask(
			final LiveCreditSaleActivity creditSaleActivity) {
		activity = creditSaleActivity;
	}

	/**
	 * Message code 6 is posted to messageHandler, which runs it on that handler's own thread.
	 */
	public final void run() {
		activity.messageHandler
				.obtainMessage(6)
				.sendToTarget();
	}
}
