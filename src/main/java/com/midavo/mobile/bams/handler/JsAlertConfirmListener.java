/*
 * Button handler for a JavaScript alert dialog: any click, whatever button sent it, confirms the
 * stored JsResult and so releases the page waiting on the alert.
 */
package com.midavo.mobile.bams.handler;

import android.content.DialogInterface;
import android.webkit.JsResult;

final class JsAlertConfirmListener implements DialogInterface.OnClickListener {

	final JsResult result;
	final WebChromeHandler owner;
	
	JsAlertConfirmListener(WebChromeHandler webChromeHandler, JsResult jsresult){
		super();
		this.owner = webChromeHandler;
		this.result = jsresult;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		result.confirm();
	}
}
