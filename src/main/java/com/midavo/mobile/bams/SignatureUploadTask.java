package com.midavo.mobile.bams;

import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.trust.SignatureCaptureResponse;

/**
 * Task for uploading signature.
 */
final class SignatureUploadTask implements Runnable {
	final LiveCreditSaleActivity activity;
	final String signatureData;

	/**
	 * Instantiate a new <code>SignatureUploadTask</code> object for the activity
	 * and signature data provided.
	 * 
	 * @param creditSaleActivity
	 *            the credit sale activity the signature is uploaded to.
	 * @param data
	 *            the signature data to upload.
	 */
	SignatureUploadTask(final LiveCreditSaleActivity creditSaleActivity,
			final String data) {
		activity = creditSaleActivity;
		signatureData = data;
	}

	/**
	 * Uploads the signature and logs whether it succeeded.
	 */
	public final void run() {
		// This call blocks, so the task must run off the UI thread.
		final String res = activity.uploadSignature(signatureData);
		// A null parse result counts as a failed upload; either way the outcome is only logged and
		// the caller is told nothing.
		final SignatureCaptureResponse sigCapRes = SignatureCaptureResponse.parse(res);
		if (sigCapRes != null) {
			AppLogger.debug("MidavoPay", "Signature was uploaded successfully");
		} else {
			AppLogger.debug("MidavoPay",
					"Signature was NOT uploaded successfully");
		}
	}
}
