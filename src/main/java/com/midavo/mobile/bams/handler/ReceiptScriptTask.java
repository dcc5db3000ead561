package com.midavo.mobile.bams.handler;

import com.midavo.mobile.bams.LiveCreditSaleActivity;

/**
 * Background job that hands the scripts to the live web client's doPost. The injector is stored
 * but not used.
 */
final class ReceiptScriptTask implements Runnable {
	final String[] scripts;
	final MidavoWebViewReceiptScriptInjector injector;

	ReceiptScriptTask(final MidavoWebViewReceiptScriptInjector injector, final String[] scripts) {
		this.injector = injector;
		this.scripts = scripts;
	}

	@Override
	public final void run() {
		LiveCreditSaleActivity.liveWebClient.doPost(scripts);
	}
}
