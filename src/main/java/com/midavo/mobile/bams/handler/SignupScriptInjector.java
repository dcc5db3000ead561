/*
 * Bridge object whose doPost lets signup page JavaScript pass a string array to SignupActivity's
 * web client. The array goes to a background SignupScriptTask, and the client's web view is asked
 * to re-layout and redraw.
 */
package com.midavo.mobile.bams.handler;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.midavo.mobile.bams.SignupActivity;
import com.midavo.mobile.bams.device2.AppLogger;

public class SignupScriptInjector {

	
	
	public SignupScriptInjector(Context context) {
		this.context = context;
	}
	
	protected Context context;

	@JavascriptInterface
	public void doPost(String[] stringArray) {

		try {
			final String MidavoPayTag = "MidavoPay";		
			AppLogger.debug(MidavoPayTag, "doPost called");

			if (stringArray != null) {
				if (stringArray instanceof String[]) {
					new Thread(new SignupScriptTask(this, stringArray)).start();
					// These calls run on the thread that invoked doPost and don't wait for the
					// started task, so the redraw may come before the scripts are handled.
					SignupActivity.webViewClient.webView.requestLayout();
					SignupActivity.webViewClient.webView.invalidate();					
				} else
					AppLogger.debug(MidavoPayTag, "doPost failed because we didnt get a string array: " + stringArray.getClass().getName());
			} else
				AppLogger.debug(MidavoPayTag, "doPost failed because stringArray is null");
		} catch (Throwable t) {
			// Failures are swallowed after logging the array reference and the exception.
			AppLogger.debug("MidavoPay", "doPost failed: " + stringArray, t);
		}
	}

}
