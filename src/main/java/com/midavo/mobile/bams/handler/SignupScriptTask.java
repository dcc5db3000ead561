package com.midavo.mobile.bams.handler;

import com.midavo.mobile.bams.SignupActivity;

final class SignupScriptTask implements Runnable {
	final String[] scripts;
	final SignupScriptInjector injector;

	SignupScriptTask(final SignupScriptInjector injector, final String[] scripts) {
		this.injector = injector;
		this.scripts = scripts;
	}

	/**
	 * Background job that passes the scripts to the signup web client's doPost.
	 */
	@Override
	public final void run() {
		SignupActivity.webViewClient.doPost(scripts);
	}
}
