/*
 * Base for the app's activities that shares one static current activity between screens and routes
 * their web service calls through it. A worker thread calls sendServiceRequest, and the thread's
 * name acts as the request id and picks the request. The branding thread fetches branding details
 * and stores the service number; any other thread asks the current activity's hook methods for
 * URL, path and body, then hands the reply to onResponse or errors to handleError. Certificate
 * failures that handleError does not take raise a dialog on the UI thread, and
 * acceptServerRootCertificate trusts the server's certificates and repeats the request.
 */
package com.midavo.mobile.bams;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.midavo.mobile.bams.branding.BrandingSettings;
import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.device2.DeviceUtils;
import com.midavo.mobile.bams.device2.ObjectCache;
import com.midavo.mobile.bams.device2.CertificateSources;
import com.midavo.mobile.bams.device2.TimedToast;
import com.midavo.mobile.bams.security.SecurityUtils;
import com.midavo.mobile.bams.trust.BrandingDetailsResponse;
import com.midavo.mobile.bams.trust.HttpPostException;
import com.midavo.mobile.bams.trust.SecureHttpClient;
import com.midavo.mobile.bams.trust.ServerResponseException;
import com.midavo.mobile.bams.trust.TrustStoreManager;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public abstract class AbstractActivity extends Activity {

	/**
	 * One shared listener instance for dialogs; the transaction alert dialog installs it.
	 */
	public static final android.content.DialogInterface.OnKeyListener keyListener = new SearchKeyListener();
	/**
	 * Set in onCreate and onResume, so it points to whichever activity started or resumed last.
	 * Background requests and the certificate dialog use it and assume it is not null.
	 */
	static AbstractActivity currentActivity;

	/**
	 * While false, restartInactivityTimer in the transaction activities schedules nothing.
	 */
	static boolean inactivityEnabled = false;

	/**
	 * Certificate and response-schema failures are logged here and rethrown unchanged so
	 * sendServiceRequest chooses the reaction; IOException passes straight through.
	 */
	private static final String doServiceRequest(final String serverUrl, final String serviceName, final String payload)
			throws HttpPostException, ServerResponseException, IOException {
		String returnValue = null;

		try {
			returnValue = SecureHttpClient.getInstance().post(serverUrl, serviceName, payload);
		} catch (HttpPostException hpe) {
			AppLogger.debug("MidavoPay", "--doServiceRequest--Un-authenticated certificate found");

			throw hpe;
		} catch (ServerResponseException sve) {
			AppLogger.error("MidavoPay", "SchemaValidation error duting doServiceRequest", sve);
			throw sve;
		}
		return returnValue;
	}

	/**
	 * The argument is the id of the failed request, the thread name; the dialog must run on the
	 * current activity's UI thread because callers are worker threads.
	 */
	protected static final void postToUiThread(final String errorValue) {
		CertificateDialogListener dialog = new CertificateDialogListener(errorValue);
		CallSupportExitListener listener = new CallSupportExitListener();
		CertificateErrorRunnable certDialog = new CertificateErrorRunnable(listener, dialog);
		currentActivity.runOnUiThread(certDialog);
	}

	/**
	 * Must run on a worker thread since it blocks on the network, and its thread name decides the
	 * request: a thread named BRANDING_THREAD posts the branding request to the web service URL,
	 * while any other name is taken as a request id and the current activity supplies URL, path
	 * and body.
	 */
	protected static final void sendServiceRequest() {
		String requestId = Thread.currentThread().getName();
		String responseString = null;
		boolean brandingRequest = "BRANDING_THREAD".equals(Thread.currentThread().getName());

		try {
			String serverUrl;
			String serviceName;
			String payload;

			if (brandingRequest) {
				serverUrl = CertificateSources.getWebServiceUrl().toExternalForm();
				serviceName = "BrandingService.svc/GetBrandingDetails";
				payload = BrandingDetailsResponse.buildRequest("BAMS");
			} else {
				serverUrl = currentActivity.getServerUrl();
				serviceName = currentActivity.getServicePath();
				payload = currentActivity.getRequestBody();
			}

			// The default hooks return null, so an activity that overrides neither URL nor body
			// sends nothing and never gets onResponse; the service path is not checked.
			if (serverUrl != null && payload != null) {
				responseString = doServiceRequest(serverUrl, serviceName, payload);
			} else {
				return;
			}
		} catch (HttpPostException hpe) {
			AppLogger.error("MidavoPay",
					"--sendServiceRequest--run-- CERTIFICATE ERROR " + hpe.getMessage(), null);
			// With the default handleError returning false, every certificate failure shows the
			// certificate dialog for this request id.
			if (!currentActivity.handleError(requestId, hpe.getClass().getName())) {
				postToUiThread(requestId);
			}
			return;
		} catch (IOException ioe) {
			// Branding failures are dropped without notice, leaving the previous service number in
			// place.
			if (!brandingRequest) {
				AppLogger.error("MidavoPay", "send service request conneciton IO exception.", ioe);
				currentActivity.handleError(requestId, ioe.getClass().getName());
			}
			return;
		} catch (ServerResponseException sve) {
			if (!brandingRequest) {
				AppLogger.error("MidavoPay", "send service request schema validation exception.",
						sve);
				currentActivity.handleError(requestId, sve.getClass().getName());
			}
			return;
		}

		if (brandingRequest) {
			AppLogger.debug("MidavoPay", "--sendServiceRequest--run--Response---"
					+ responseString);
			// Only a parsed response with a non-null contact number replaces the service number
			// that the About screen shows and dials.
			BrandingDetailsResponse response = BrandingDetailsResponse.parse(responseString);
			if (response != null) {
				String containNumber = response.getContactNumber();
				if (containNumber != null) {
					BrandingSettings.getInstance().setServiceNumber(containNumber);
					AppLogger.debug("MidavoPay", "Branding response--number-" + containNumber);
				}
			}
		} else
			currentActivity.onResponse(responseString);
	}

	/**
	 * Add the server certificate to the keystore and send the pending service
	 * request again.
	 */
	static void acceptServerRootCertificate() {
		X509Certificate[] certificates = TrustStoreManager.getServerCertificates();

		try {
			// Whether or not the certificate was added, the pending request is sent again
			// afterwards. It is saved with the password TrustStoreManager loads it with.
			TrustStoreManager.addTrustedCertificates(certificates, SecurityUtils.generatePassword("SERVER_PUBLIC_KEYS_2", 8));
		} catch (CertificateException ce) {
			AppLogger.error("MidavoPay",
					"--acceptServerRootCertificate--Error adding certificate to keystore.", ce);
		} catch (Exception e) {
			AppLogger.error("MidavoPay",
					"--acceptServerRootCertificate--Error adding certificate to keystore.", e);
		}
		// The retry picks its request from the calling thread's name, so this must run on a thread
		// named like the failed request, or a different request, or none, is sent.
		sendServiceRequest();
	}

	/**
	 * Interrupts the running thread of the given name, such as a certificate accept thread, which
	 * is named after its request id.
	 */
	static void interruptThread(String name) {
		// Every live thread whose name equals the given one is interrupted, so same-named threads
		// are all hit and no match does nothing; the interrupt only takes effect where the thread
		// checks for it or blocks interruptibly.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (name.equals(thread.getName())) {
				thread.interrupt();
			}
		}
	}

	Toast toast;
	TimedToast statusToast;

	/**
	 * Request hooks for sendServiceRequest; a subclass overrides them so its worker threads send a
	 * request on its behalf.
	 */
	protected String getServicePath() {
		return null;
	}

	protected String getRequestBody() {
		return null;
	}

	protected String getServerUrl() {
		return null;
	}

	protected void onResponse(String responseString) {
	}

	/**
	 * Return true when the error was dealt with; for HttpPostException false makes
	 * sendServiceRequest show the certificate dialog, for other errors the result is ignored.
	 */
	public boolean handleError(String requestId, String errorMessage) {
		return false;
	}

	public boolean handleResult(String requestId, boolean isSuccess) {
		return false;
	}

	protected final synchronized void cancelStatusToast() {
		if (statusToast != null) {
			statusToast.cancel();
			statusToast = null;
		}
	}

	/**
	 * Synchronized like cancelStatusToast and posted to the UI thread, so worker threads may call
	 * it.
	 */
	protected final synchronized void showStatus(final int messageId, int layout, int outer, int text,
			long duration) {
		int layoutId = R.layout.enhanced_status;
		int outerId = R.id.enhanced_status_layout;
		int textId = R.id.toast_message;

		runOnUiThread(new StatusToastRunnable(this, layoutId, outerId, textId, messageId, duration));
	}

	/**
	 * Shows nothing unless context and message are set and the three arrays are either all null or
	 * all non-null with equal lengths. Example: two ids, two labels and one listener fail the
	 * length check and no dialog appears.
	 */
	protected final void showAlertMessage(Context context, String title, String message, int[] attribIds,
			String[] buttonLabels, DialogInterface.OnClickListener[] listeners,
			DialogInterface.OnCancelListener cancelListener) {
		if (context == null)
			return;
		if (message == null)
			return;
		if (attribIds != null && (buttonLabels == null || listeners == null))
			return;
		if (buttonLabels != null && (attribIds == null || listeners == null))
			return;
		if (listeners != null && (buttonLabels == null || attribIds == null))
			return;
		if (attribIds != null && buttonLabels != null && listeners != null
				&& (attribIds.length != buttonLabels.length || listeners.length != buttonLabels.length))
			return;

		AppLogger.debug("MidavoPay", "--showAlertMessage--trying to display '" + title + "' : '"
				+ message + "'");

		AlertDialogRunnable dialog = new AlertDialogRunnable(this, context, title, message, attribIds, buttonLabels,
				listeners, cancelListener);
		runOnUiThread(dialog);
	}

	protected final void hideKeyboard(IBinder iBinder) {
		InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		input.hideSoftInputFromWindow(iBinder, 0);
	}

	protected final void showToast(String errorMessage, int titleResource) {
		runOnUiThread(new ToastRunnable(this, errorMessage, titleResource));
	}

	protected final void toggleKeyboard() {
		InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		input.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * Hides the soft keyboard and then kills the app's own process, so no further lifecycle
	 * callbacks such as onDestroy run.
	 */
	public final void exitApp() {
		View currentView = getCurrentFocus();

		hideKeyboard(currentView != null ? currentView.getWindowToken() : null);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/**
	 * The check runs once while the cache holds the flag: it is set even when no peripheral is
	 * connected, so later calls skip the Bluetooth prompt, and whether the user enabled Bluetooth
	 * is not checked.
	 */
	protected final void checkBluetooth() {
		Boolean checked = (Boolean) ObjectCache.getInstance().get("bluetoothChecked");

		if (checked == null || checked.equals(Boolean.FALSE)) {
			if (DeviceUtils.isPeripheralConnected()) {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

				// if Bluetooth is not set up, prompt user to set it up
				if (!adapter.isEnabled()) {
					Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

					startActivity(enableBTIntent);
				}
			}
			ObjectCache.getInstance().put("bluetoothChecked", true);
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Threads started in a subclass's onCreate report to this activity, not the previous one.
		currentActivity = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// Consumes the search key so it never reaches the default handling; every other key is
		// passed on.
		switch (keyCode) {
		// consume the search key
		case KeyEvent.KEYCODE_SEARCH:
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	protected void onPause() {
		// Hides the keyboard before pausing; a null token is passed when nothing has focus.
		View currentView = getCurrentFocus();

		hideKeyboard(currentView != null ? currentView.getWindowToken() : null);
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After returning to this screen the keyboard is reopened when an input field still has
		// focus.
		View currentFocus = getCurrentFocus();

		if (currentFocus instanceof EditText) {
			toggleKeyboard();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentActivity = this;
	}
}
