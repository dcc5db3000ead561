package com.midavo.mobile.bams.handler;

import android.content.Context;

import com.midavo.mobile.bams.SignupActivity;
import com.midavo.mobile.bams.device2.MidavoLog;

public class SignupScriptInjector {

	
	
	public SignupScriptInjector(Context context) {
		this.context = context;
	}
	
	protected Context context;

	/**
	 * Runs the scripts on a new thread, then immediately requests a relayout of the signup view
	 * from the calling thread.
	 */
	public void doPost(String[] stringArray) {

		try {
			final String MidavoPayTag = "MidavoPay";		
			MidavoLog.debug(MidavoPayTag, "doPost called");

			if (stringArray != null) {
				if (stringArray instanceof String[]) {
					new Thread(new SignupScriptTask(this, stringArray)).start();
					SignupActivity.webViewClient.signupView.requestLayout();
					SignupActivity.webViewClient.signupView.invalidate();					
				} else
					MidavoLog.debug(MidavoPayTag, "doPost failed because we didnt get a string array: " + stringArray.getClass().getName());
			} else
				MidavoLog.debug(MidavoPayTag, "doPost failed because stringArray is null");
		} catch (Throwable t) {
			// Failures are swallowed after logging. Only the array reference is logged, not the
			// exception.
			MidavoLog.debug("MidavoPay", "doPost failed: " + stringArray);
		}
	}

}
