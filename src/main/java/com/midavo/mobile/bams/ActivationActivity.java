package com.midavo.mobile.bams;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.midavo.mobile.bams.branding.BrandingSettings;
import com.midavo.mobile.bams.security.SecurityUtils;
import com.midavo.mobile.bams.trust.ActivationRequest;
import com.midavo.mobile.bams.trust.ActivationResponse;
import com.midavo.mobile.bams.trust.HttpPostException;
import com.midavo.mobile.bams.trust.ServerResponseException;
import com.midavo.mobile.bams.trust.TrustStoreManager;
import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.device2.AppProperties;
import com.midavo.mobile.bams.device2.ErrorCode;
import com.midavo.mobile.bams.device2.ConnectionError;
import com.midavo.mobile.bams.device2.DeviceUtils;
import com.midavo.mobile.bams.device2.CertificateSources;
import com.midavo.mobile.common.crypto.OpenSslData;

import java.io.File;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Drives device activation: onCreate reads device identity and flags, then run() builds a signed
 * CSR request on a worker thread and sends it. The server reply arrives in onResponse, and on
 * success the private key and certificate are handed to CreatePinActivity.
 */
public class ActivationActivity extends AbstractActivity implements
		Runnable {
	/** The activation key. */
	private String activationKey;
	/** The activation request. */
	private String activationRequest;

	/**
	 * Support phone number from the branding settings.
	 */
	final String serviceNumber = BrandingSettings.getInstance()
			.getServiceNumber();
	/** The ok listener. */
	private final DialogInterface.OnClickListener okListener = new GoToWelcomeListener(this);
	/** The phone number. */
	private String phoneNumber;
	/** The imei. */
	private String imei;

	/** The private key. */
	private String privateKey;

	/**
	 * Activation Dialog.
	 */
	Dialog dialog;
	
	/** The is reactivate. */
	private boolean isReactivate;

	/** The is forgot password. */
	private boolean isForgotPassword;

	/**
	 * Show alert dialog.
	 *
	 * @param title the title
	 * @param message the message
	 * @param listener the listener
	 */
	private void showAlertDialog(String title, String message,
			final DialogInterface.OnClickListener listener) {
		// The dialog is posted to the UI thread because handleError and onResponse may be reached
		// from the worker thread started in onCreate.
		runOnUiThread(new ShowActivationDialogRunnable(this, title, message,
				listener));
	}

	/**
	 * Show error dialog.
	 *
	 * @param title the title
	 * @param message the message
	 * @param listener the listener
	 */
	private void showErrorDialog(String title, String message,
			DialogInterface.OnClickListener listener) {
		// The progress dialog is not cancelable, so it has to be dismissed here or it would stay
		// over the error alert.
		dismissProgressDialog();
		showAlertMessage(this, title, message, new int[] { DialogInterface.BUTTON_NEUTRAL }, new String[] { getString(R.string.OK) }, new DialogInterface.OnClickListener[] { listener }, null);
	}

	/**
	 * Show network error.
	 */
	private void showNetworkError() {
		showErrorDialog(getString(R.string.NETWORK_UNAVAILABLE),
				getString(R.string.check_network_connection), okListener);
	}

	/**
	 * Dismisses the activation progress dialog.
	 */
	final void dismissProgressDialog() {
		// dialog is null when onCreate returned early for a missing network, so this guard stops a
		// NullPointerException on that path.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Creates the activation progress dialog.
	 */
	final void createProgressDialog() {
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.activate_dialog);
		// Not cancelable, so the user cannot back out while the key pair and request are being
		// generated and sent.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(keyListener);
	}

	/**
	 * Handles error messages for each type of error response from the
	 * server.
	 *
	 * @param error the error
	 * @param errorMessage the error message
	 * @return true if the error was handled
	 */
	@Override
	public final boolean handleError(final String error,
			final String errorMessage) {
		boolean result = false;

		// errorMessage carries an exception class name and is compared by exact string. A null
		// errorMessage throws here, and a subclass name falls through to the final generic branch.
		if (errorMessage.equals(HttpPostException.class.getName())) {
			dismissProgressDialog();
			result = super.handleError(error, errorMessage);
		} else if (errorMessage.equals(UnknownHostException.class.getName())
				|| errorMessage.equals(SocketException.class.getName())
				|| errorMessage.equals(SocketTimeoutException.class.getName())
				|| errorMessage
						.equals("org.apache.http.conn.ConnectTimeoutException")
				|| errorMessage
						.equals(InterruptedIOException.class.getName())) {
			// Each of these socket-level failures is reported as one network error, and the user
			// is sent back through okListener.
			showNetworkError();
			result = true;
		} else if (errorMessage.equals(ServerResponseException.class.getName())) {
			// The server-side error code is formatted into the message and the brand service
			// number is appended. If the format string has no placeholder, only the brand suffix
			// changes the text.
			String finalMessage = String.format(
					getString(R.string.activate_account_error_message),
					ConnectionError.HTTP_SCHEMA_VALIDATION_EXCEPTION.getCode())
					+ serviceNumber;
			showAlertDialog(getString(R.string.ERROR), finalMessage,
					this.okListener);
			result = true;
		} else {
			String finalMessage = String.format(
					getString(R.string.activate_account_error_message),
					ConnectionError.HTTP_REQUEST_EXCEPTION.getCode())
					+ serviceNumber;
			showAlertDialog(getString(R.string.ERROR), finalMessage,
					this.okListener);
			result = true;
		}

		return result;

	}

	/* (non-Javadoc)
	 * @see com.midavo.mobile.bams.AbstractActivity#handleResult(java.lang.String, boolean)
	 */
	@Override
	public final boolean handleResult(String error, boolean isValidCertificate) {
		boolean result = false;

		// An invalid certificate leads to a prompt whose listener, StartThreadClickListener, keeps
		// the error. It returns true so the caller treats the case as handled.
		if (!isValidCertificate) {
			final DialogInterface.OnClickListener listener = new StartThreadClickListener(
					this, error);
			showErrorDialog(null,
					getString(R.string.accept_certificate_Compulsary), listener);
			result = true;
		} else {
			runOnUiThread(new ShowDialogRunnable(this));
		}

		return result;
	}

	/**
	 * Parse response parses the service response directly from the server Display appropriate message based on  errors.
	 *
	 * @param responseVal the response val
	 */
	@Override
	protected final void onResponse(String responseVal) {
		// This logs the full server response at debug level, which includes the issued
		// certificate.
		AppLogger.debug("WalletClient",
				"--parseServiceResponse--RESPONSE ==> " + responseVal);

		try {
			String result = responseVal;
			String activationcode = null;
			if (result == null) {
				throw new Exception("Response not found from server");
			}

			// Parse the response
			ActivationResponse activationResponseObj = ActivationResponse
					.parse(result);

			// Defaults to a failure code, so a response that does not parse never counts as
			// success.
			int resultCode = ErrorCode.ACTIVATE_FAILED.getCode();

			if (activationResponseObj != null) {
				activationcode = activationResponseObj.getResultCode();
				// A non-numeric or null result code throws NumberFormatException here, which the
				// catch below reports as a certificate parse failure.
				resultCode = Integer.valueOf(activationcode);
			}

			// Only zero means success. For example, a code of 12 is shown to the user as error 12
			// followed by the brand number.
			if (resultCode != 0) {
				String displayError = String.format(
						getString(R.string.activate_account_error_message),
						resultCode);
				String finalMessage = displayError + serviceNumber;

				showAlertDialog(getString(R.string.ERROR), finalMessage,
						this.okListener);
			} else {
				dismissProgressDialog();
				Intent cerificateIntent = new Intent(getBaseContext(),
						CreatePinActivity.class);
				// The private key travels to CreatePinActivity in the Intent extras and is
				// persisted there only after a PIN is chosen.
				cerificateIntent.putExtra("privateKey", privateKey);
				cerificateIntent.putExtra("certificate",
						activationResponseObj.getCertificate());
				startActivity(cerificateIntent);
				AppProperties appProp = AppProperties.getInstance();
				// The key is stored upper-cased, so later comparisons should also be
				// case-insensitive. activationKey is null when the prompt was skipped.
				if (activationKey != null) {
					appProp.setProperty("activation_key",
							activationKey.toUpperCase());
				}
				finish();
			}

		} catch (Exception e) {
			AppLogger.error("WalletClient",
					"--parseServiceResponse-- data parse error "
							+ e.getMessage(), e);

			String displayError = String.format(
					getString(R.string.activate_account_error_message),
					ErrorCode.ERROR_CERTIFICATE_PARSE_FAILED);
			String finalMessage = displayError + serviceNumber;
			showAlertDialog(getString(R.string.ERROR), finalMessage,
					this.okListener);
		}
	}

	/**
	 * Returns the configured web service URL.
	 *
	 * @return String
	 */
	@Override
	protected final String getServerUrl() {
		return CertificateSources.getWebServiceUrl().toExternalForm();
	}

	/**
	 * Returns services path for activation.
	 * 
	 * @return String
	 */
	@Override
	protected final String getServicePath() {
		// A device already marked activated goes to the Reactivate endpoint, and run() also clears
		// its stored trust material first.
		return isReactivate ? "ActivateService.svc/Reactivate"
				: "ActivateService.svc/Activate";
	}

	/**
	 * Returns request body prepared for activation.
	 * 
	 * @return String
	 */
	@Override
	protected final String getRequestBody() {
		// This stays null until run() has built it, and also when CSR generation returned no data.
		return activationRequest;
	}

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.activation);

		DeviceUtils.setupTitleBar(this);

		// Without a network the method returns before the progress dialog is created or the worker
		// thread starts, so dialog stays null.
		if (!DeviceUtils.isNetworkAvailable(this)) {
			showNetworkError();
			return;
		}

		try {
			imei = DeviceUtils.getPhoneIMEI(this);
			AppLogger.info("WalletClient",
					"onCreate--device IMEI number " + imei);

			phoneNumber = DeviceUtils.getPhoneNumber(this);
			AppLogger.info("WalletClient",
					"onCreate--device  number " + phoneNumber);

			AppProperties appProper = AppProperties.getInstance();

			// The key is null when no extras were passed (the Welcome path).
			activationKey = getIntent().getStringExtra(
					"com.midavo.mobile.bams.activationKey");
			AppLogger.info("WalletClient",
					"onCreate--activation key present: "
							+ (activationKey != null && activationKey.length() > 0));

			// check if software is already active
			if ("Y".equals(appProper
					.getProperty("AlreadyActivated"))) {
				isReactivate = true;
			}

			// check if the forgot password flag is set
			if ("Y".equals(appProper
					.getProperty("ForgotPasswordFlag"))) {
				isForgotPassword = true;
			}

			// a first activation always sets the forgot password flag
			if (!isReactivate) {
				isForgotPassword = true;
			}
			AppLogger
					.debug("WalletClient",
							"--onCreate-- isReactivate=" + isReactivate
									+ ", isForgetPassword=" + isForgotPassword);

		} catch (Exception e) {


			AppLogger.error("WalletClient",
					"onCreate--error getting number " + e.getMessage(), e);
		}

		createProgressDialog();
		
		// Shown before the thread starts, so every response path has a dialog to dismiss.
		this.dialog.show();
		
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Builds the activation request, if not built yet, and sends it to the
	 * server.
	 */
	@Override
	public void run() {
		try {
			// The request is built only once per instance. A retry that calls run() again reuses
			// the same CSR and the privateKey that goes with it.
			boolean activateRequestNull = this.activationRequest == null;

			if (activateRequestNull) {

				if (isReactivate) {
					AppLogger.info("WalletClient",
							"--run--DELETE TRUSTED SERVER CERTIFICATE STORE - START");
					// On reactivation the trusted server certificates and the old client p12 are
					// both removed, so neither survives alongside the new key pair.
					TrustStoreManager.deleteTrustCertificates();
					// delete existing client certificate also - to sure it gets
					// regenerated.
					File clientCertFile = getFileStreamPath("clientcert.p12");
					if (clientCertFile != null && clientCertFile.exists()) {
						DeviceUtils.deleteFileSecurely(clientCertFile);
					} else {
						AppLogger.info("WalletClient",
								"--run--P12 NOT AVAILABLE");
					}
					AppLogger.info("WalletClient",
							"--run--DELETE TRUSTED SERVER CERTIFICATE STORE - END");
				}

				// This password only protects the CSR key material during generation. The request
				// itself uses a 2048-bit key tied to the IMEI.
				String passw = SecurityUtils.generatePassword(
						"CSR_PASSWORD",
						16);

				OpenSslData data = null;

				// generate the CSR and private key
				data = SecurityUtils
						.generateCsrAndPrivateKey(2048, imei, passw);

				if (data != null) {
					this.privateKey = new String(data.PrivateKeyData);

					// create activation request object
					ActivationRequest request = new ActivationRequest();

					// set the CSR
					request.setCertificate(new String(data.CsrData));

					// always pads
					request.setDeviceGuid( DeviceUtils.buildPaddedMessage(this.imei) );

					// An activation key, if given, takes precedence over the phone number. Exactly
					// one of the two fields is set, and the other is null.
					if (this.activationKey != null
							&& !this.activationKey.equals("")) {
						request.setActivationKey(this.activationKey);
						request.setDevicePhoneNumber(null);
					} else {
						request.setDevicePhoneNumber(this.phoneNumber == null ? ""
								: this.phoneNumber);
						request.setActivationKey(null);
					}

					request.setDeviceType("Android");

					// Get wifi mac address if available
					String wifiMacAddress = DeviceUtils
							.getWifiMacAddress(this);
					// A blank MAC is sent as null, not as an empty string. A null result from
					// getWifiMacAddress would throw here.
					wifiMacAddress = wifiMacAddress.trim().length() > 0 ? wifiMacAddress
							: null;
					request.setDeviceWifiMac(wifiMacAddress);

					// Send the phone identifier.
					request.setPhoneIdentifier(imei);

					// check if createpin is from forgot pin
					request.setForgotPinReactivation(this.isForgotPassword);

					// If data was null, the else below reports the failure and nothing is sent.
					this.activationRequest = request.toXml();
					AppLogger.debug("WalletClient",
							"run--Activation request generated.");
				} else {
					AppLogger
							.warn("WalletClient",
									"OpenSSL data block is null. Cannot send activation request.");
					throw new IllegalStateException("OpenSSL data block is null");
				}
			}

			AppLogger.debug("WalletClient", "run--ACTIVATION REQUEST available: "
					+ (this.activationRequest != null));

			// send the request to server
			sendServiceRequest();
		} catch (Exception ex) {

			AppLogger.error("WalletClient",
					"run -- " + ex.getMessage(), ex);
			handleError(Thread.currentThread().getName(), ex.getClass().getName());
		}
	}
}
