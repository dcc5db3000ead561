package com.midavo.mobile.bams;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.midavo.mobile.bams.branding.BrandingSettings;
import com.midavo.mobile.bams.security.SecurityUtils;
import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.device2.AppProperties;
import com.midavo.mobile.bams.device2.ErrorCode;
import com.midavo.mobile.bams.device2.DeviceUtils;

import java.io.FileOutputStream;

/**
 * Android Class for Create Application PIN.
 */
public class CreatePinActivity extends AbstractActivity implements
		View.OnClickListener, View.OnKeyListener {
	/**
	 * Support phone number from the branding settings.
	 */
	final String serviceNumber = BrandingSettings.getInstance()
			.getServiceNumber();

	/** The progress dialog. */
	private Dialog progressDialog;

	/** The ok listener. */
	private final DialogInterface.OnClickListener okListener = new CreatePinGoToWelcomeListener(
			this);

	/** The pin confirm field. */
	private EditText pinConfirmField = null;

	/** The certificate. */
	String privateKey, certificate;

	/**
	 * Show alert dialog.
	 *
	 * @param title the title
	 * @param message the message
	 * @param listener the listener
	 */
	private void showAlertDialog(String title, String message,
			DialogInterface.OnClickListener listener) {
		// The progress dialog is dismissed after the alert is shown, so the alert ends up on top.
		showAlertMessage(this, title, message, new int[] { DialogInterface.BUTTON_NEUTRAL }, new String[] { getString(R.string.OK) }, new DialogInterface.OnClickListener[] { listener }, null);
		dismissProgressDialog();
	}

	/** 
	 * Dismisses the progress dialog.
	 */
	final void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * stores the certificate in the application internal data location.
	 *
	 * @param pin - four digit pin
	 * @param privateKey the private key
	 * @param certificate the certificate
	 * @return true if the certificate is stored successfully
	 */
	boolean storeCertificate(String pin, String privateKey,
			String certificate) {
		// Writes clientcert.p12 to private storage, protected by the PIN. It runs on a worker
		// thread, and only success leads to the SUCCESS dialog with PinSaveClickListener.
		boolean success = false;

		try {
			// The file is opened and truncated before the export. A failed export can therefore
			// leave an empty or partial p12 in place, and the stream is never closed here.
			FileOutputStream fos = getApplicationContext().openFileOutput(
					"clientcert.p12", Context.MODE_PRIVATE);
			final String p12Password = SecurityUtils.generatePassword(
					"PRIVATE_KEY",
					8);

			success = SecurityUtils.exportP12Certificate(certificate,
					p12Password,
					privateKey, "MidavoCertAlias", fos, pin);

			// if success
			AppLogger.info("WalletClient",
					"storeCertificate-- P12 STORE SUCCESS = " + success);
		} catch (Exception e) {


			AppLogger.error("WalletClient",
					"storeCertificate--" + e.getMessage(), e);
		}

		if (success) {
			try {
				AppProperties appProp = AppProperties.getInstance();
				// The lockout counters are reset, so a fresh certificate starts with no failed
				// sign-in history.
				appProp.setProperty("Locked Date", "0");
				appProp.setProperty("signin attempts", "0");
				appProp.setProperty("signin attempts for permanent lock",
						"0");

				// set the flags - Software is active
				appProp.setProperty("Software Active",
						"Y");
				appProp.setProperty("AlreadyActivated", "Y");
				appProp.setProperty("Certificate Expiration", "N");
				appProp.setProperty("ForgotPasswordFlag",
						"N");
				// Called from the worker thread, while the failure path below posts to the UI
				// thread.
				showAlertDialog(getString(R.string.SUCCESS),
						getString(R.string.activation_success),
						new PinSaveClickListener(this, pin));
			} catch (Exception e2) {


				AppLogger.error("WalletClient",
						"storeCertificate-- store p12", e2);
				// A failure while saving properties counts as a storage failure, even though the
				// p12 file was already written.
				success = false;
			}
		}

		if (!success) {
			String displayError = String.format(
					getString(R.string.activate_account_error_message),
					ErrorCode.ERROR_CERTIFICATE_NOT_STORED
							.getCode());
			String finalMessage = displayError + serviceNumber;

			runOnUiThread(new ShowCreatePinErrorDialogRunnable(this, getString(R.string.ERROR),
					finalMessage, okListener));
		}

		dismissProgressDialog();
		return success;
	}

	/*
	 * Called when a view has been clicked.
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.pinenter_clear:
			((EditText) findViewById(R.id.pinenter_pinOne)).setText("");
			((EditText) findViewById(R.id.pinenter_pinTwo)).setText("");
			break;
		case R.id.pinenter_Done:
			submitPin();
			break;
		}
	}

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.pin_create);
		DeviceUtils.setupTitleBar(this);
		((Button) findViewById(R.id.pinenter_clear))
				.setOnClickListener(this);
		((Button) findViewById(R.id.pinenter_Done))
				.setOnClickListener(this);
		EditText pinField = (EditText) findViewById(R.id.pinenter_pinOne);
		pinField.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		pinField.setOnKeyListener(this);

		pinConfirmField = (EditText) findViewById(R.id.pinenter_pinTwo);
		pinConfirmField.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		pinConfirmField.setOnKeyListener(this);

		/** private key created in activation view */
		privateKey = getIntent().getStringExtra("privateKey");
		/** certificate retrived from server */
		certificate = getIntent().getStringExtra("certificate");

		toggleKeyboard();
	}

	/**
	 * Spawns a thread to create p12 certificate encrypted based on the pin
	 * entered by the user.
	 */
	private void submitPin() {
		String startText = ((EditText) findViewById(R.id.pinenter_pinOne))
				.getText().toString();

		String verifyInput = ((EditText) findViewById(R.id.pinenter_pinTwo))
				.getText().toString();

		// PIN is empty.
		if (startText.trim().length() == 0) {
			showAlertDialog(getString(R.string.ERROR),
					getString(R.string.pin_required),
					null);
		}

		// PIN has fewer than 4 digits.
		else if (4 > startText.length()) {
			showAlertDialog(getString(R.string.ERROR),
					getString(R.string.pin_digit_restriction),
					null);
		}

		// PIN has at least 4 digits.
		else {
			if (!startText.equals(verifyInput)) {
				showAlertDialog(getString(R.string.ERROR),
						getString(R.string.pin_unmatch),
						null);
				pinConfirmField.requestFocus();
				pinConfirmField.selectAll();
			} else if (!DeviceUtils.isNumeric(startText)) {
				showAlertMessage(this, getString(R.string.ERROR),
						getString(R.string.pin_numeric_only), null, null,
						null, null);
			} else {
				hideKeyboard(((EditText) findViewById(R.id.pinenter_pinOne))
						.getWindowToken());
				hideKeyboard(((EditText) findViewById(R.id.pinenter_pinTwo))
						.getWindowToken());
				// Not cancelable while the p12 is being written. onBackPressed is also disabled,
				// so this screen can only be left through the dialogs.
				progressDialog = new Dialog(this);
				progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				progressDialog.setContentView(R.layout.cert_store_dialog);
				progressDialog.setCancelable(false);
				progressDialog.setOnKeyListener(keyListener);
				progressDialog.show();
				new Thread(new CreatePinStoreRunnable(this, startText)).start();
			}
		}
	}

	/**
	 * On back pressed.
	 */
	@Override
	public void onBackPressed() {
		// do nothing.
	}

	/*
	 * Called when a hardware key is dispatched to a view.
	 * 
	 * @see android.view.View.OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKey(View view, final int keyCode, final KeyEvent event) {
		boolean result = false;

		// Enter moves focus from the first PIN field to the second, and submits from the second.
		// Only ACTION_DOWN is handled, so a single press never submits twice.
		if (KeyEvent.KEYCODE_ENTER == keyCode
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (view.getId()) {
			case R.id.pinenter_pinOne:
				findViewById(R.id.pinenter_pinTwo).requestFocus();
				result = true;
				break;
			
			case R.id.pinenter_pinTwo:
				submitPin();
				result = true;
				break;
			}
		}

		return result;
	}

}
