/*
 * Bridge object for receipt page JavaScript. Its @JavascriptInterface setters let the script store
 * device, error method, JSON data, buffer method, buffer field ID, signature flag and receipt ID
 * as strings, which Java reads back through getters that the script cannot call. reset blanks all
 * seven values. doPost hands a script array to a background ReceiptScriptTask and schedules a
 * ReceiptLayoutRefresher on the live activity's UI thread.
 */
package com.midavo.mobile.bams.handler;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.midavo.mobile.bams.LiveCreditSaleActivity;
import com.midavo.mobile.bams.device2.AppLogger;

public class MidavoWebViewReceiptScriptInjector {

	private Context context;
	private String device;
	private String errormethod;
	private String jsonData;
	private String setBufferMethod;
	private String sharedBufferFieldID;
	private String signatureRequired;
	private String receiptID;

	public MidavoWebViewReceiptScriptInjector(Context context) {
		this.context = context;
	}

	public String getSignatureRequired() {
		return signatureRequired;
	}

	@JavascriptInterface
	public void setSignatureRequired(String signatureRequired) {
		this.signatureRequired = signatureRequired;
	}

	@JavascriptInterface
	public void setDevice(String device) {
		this.device = device;
	}

	public String getDevice() {
		return device;
	}

	@JavascriptInterface
	public void setErrormethod(String emethod) {
		this.errormethod = emethod;
	}

	public String getErrormethod() {
		return errormethod;
	}

	@JavascriptInterface
	public void setJsonData(String json) {
		this.jsonData = json;
	}

	public String getJsonData() {
		return jsonData;
	}

	@JavascriptInterface
	public void setSetBufferMethod(String setBuffer) {
		this.setBufferMethod = setBuffer;
	}

	public String getSetBufferMethod() {
		return setBufferMethod;
	}

	@JavascriptInterface
	public void setSharedBufferFieldID(String sharedBuffer) {
		this.sharedBufferFieldID = sharedBuffer;
	}

	public String getSharedBufferFieldID() {
		return sharedBufferFieldID;
	}

	@JavascriptInterface
	public void setReceiptID(String recid) {
		this.receiptID = recid;
	}

	public String getReceiptID() {
		return receiptID;
	}

	/**
	 * Each value becomes an empty string rather than null, so the getters return empty text after
	 * a reset.
	 */
	public final void reset() {
		setDevice("");
		setErrormethod("");
		setJsonData("");
		setSetBufferMethod("");
		setSharedBufferFieldID("");
		setSignatureRequired("");
		setReceiptID("");
	}

	@JavascriptInterface
	public void doPost(String[] stringArray) {

		try {

			final String MidavoPayTag = "MidavoPay";
			AppLogger.debug(MidavoPayTag, "doPost called");

			if (stringArray != null) {
				if (stringArray instanceof String[]) {
					// The background task and the redraw are not ordered against each other, so
					// the redraw may run before the live client's doPost finishes. The redraw is
					// posted through runOnUiThread because JavaScript interface calls arrive off
					// the UI thread.
					new Thread(new ReceiptScriptTask(this, stringArray)).start();
					LiveCreditSaleActivity.liveWebClient.activity
							.runOnUiThread(new ReceiptLayoutRefresher(this));
				} else
					AppLogger.debug(MidavoPayTag,
							"doPost failed because we didnt get a string array: "
									+ stringArray.getClass().getName());
			} else
				AppLogger.debug(MidavoPayTag,
						"doPost failed because stringArray is null");
		} catch (final Throwable t) {
			// Concatenating the array logs its type and identity hash, not its elements.
			AppLogger.debug("MidavoPay", "doPost failed: " + stringArray + " "
					+ t.getMessage());
		}
	}

}
