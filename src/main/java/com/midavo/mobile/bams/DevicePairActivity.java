package com.midavo.mobile.bams;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.midavo.mobile.bams.branding.Company;
import com.midavo.mobile.bams.trust.PeripheralPairRequest;
import com.midavo.mobile.bams.trust.PeripheralPairResponse;
import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.device2.DeviceUtils;
import com.midavo.mobile.bams.device2.CertificateSources;

import java.util.Set;

public class DevicePairActivity extends AbstractActivity implements View.OnClickListener {

	protected String					deviceModel;
	protected String					deviceSerial;
	protected String					btAddress;
	protected String					btName;

	/**
	 * Dialog to show while processing pairing request.
	 */
	Dialog								progressDialog;

	/** Holder for the model spinner. */
	protected Spinner					modelSpinner			= null;

	int									resultCode				= Activity.RESULT_CANCELED;

	/**
	 * Message handler for the pairing steps.
	 */
	protected final Handler				messageHandler			= new DevicePairHandler(this);

	/**
	 * On success click handler.
	 */
	private final DialogInterface.OnClickListener		successListener			= new DevicePairCancelListener(this);

	/**
	 * On failure click handler.
	 */
	private final DialogInterface.OnClickListener		failureListener			= new DevicePairNoOpListener(this);

	/**
	 * Shows a pin required dialog and sets a positive click listener.
	 * 
	 * @param resp
	 *            The response from Aprivapay including the pin to be displayed.
	 */
	protected final void showPinRequiredDialog(final PeripheralPairResponse resp) {
		// This local listener shadows the field of the same name; the pin dialog's OK uses the
		// dismiss listener, not the success one.
		DialogInterface.OnClickListener successListener = new DevicePairDismissListener(this);

		showAlertMessage
		(
			this, getString(com.midavo.mobile.bams.R.string.settings_device_pair_pin_require_notification_area_title,
			resp.getPin()),
			String.format(getString(com.midavo.mobile.bams.R.string.settings_device_pair_pin_require_notification_area)),
			new int[] {Dialog.BUTTON3}, new String[] {getString(com.midavo.mobile.bams.R.string.OK)}, new DialogInterface.OnClickListener[] {successListener},
			null
		);
	}

	/**
	 * Overrides default method to close out the pairing response before handling the error.
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 */
	@Override
	public final boolean handleError(String errorSource, String errorDetails) {
		boolean handled;

		// a "BRANDING_THREAD" error is passed on without closing out the pairing response
		if ("BRANDING_THREAD".equals(errorSource)) {
			handled = super.handleError(errorSource, errorDetails);
		} else {
			// A null response makes onResponse show the "unable to pair device" alert and dismiss
			// the progress dialog before the parent's error handling runs.
			onResponse(null);
			handled = super.handleError(errorSource, errorDetails);
		}

		return handled;
	}

	/**
	 * Evaluates the pair response and displays an alert for any error occurred during processing.
	 * 
	 * @param response
	 *            The response from MidavoPay execute process.
	 */
	@Override
	protected final void onResponse(String response) {
		AppLogger.debug("MidavoPay", "Peripheral pair response... " + response); //$NON-NLS-1$ //$NON-NLS-2$

		boolean showPin = false;

		// Null and whitespace-only bodies are both treated as "no reply" and name the model and
		// serial that were sent.
		if ((response == null) || (response.trim().length() == 0)) {
			String msgStr = String.format
			(
				getString(com.midavo.mobile.bams.R.string.settings_device_pair_unable_device_detail),
				deviceModel, deviceSerial
			);

			showAlertMessage(this, null, msgStr, null, null, null, null);
		} else {
			PeripheralPairResponse resp = PeripheralPairResponse.parse(response);

			if (resp == null) {
				showAlertMessage(this, null, getString(com.midavo.mobile.bams.R.string.cardreader_pair_unable_get_device_details), null, null, null, null);
			} else if ((resp.getResultCodeIntValue() != null) && (!resp.getResultCodeIntValue().equals("0"))) {
				String msgStr = getString(com.midavo.mobile.bams.R.string.device_pair_error_description, Company.getInstance().getCompanyName());
				showAlertMessage(this, getString(com.midavo.mobile.bams.R.string.device_pair_error_title), msgStr, null, null, null, null);

				AppLogger.warn(getLocalClassName(), resp.getResultMessage());
			} else if ((resp.getBluetoothNumber() == null) || (resp.getBluetoothNumber().trim().length() == 0)) {
				showAlertMessage(this, null, getString(com.midavo.mobile.bams.R.string.cardreader_pair_unable_get_bt_address), null, null, null, null);

			} else if ((resp.getPin() == null) || (resp.getPin().trim().length() == 0)) {
				showAlertMessage(this, null, getString(com.midavo.mobile.bams.R.string.cardreader_pair_unable_get_pin), null, null, null, null);

			} else {
				// The pin dialog is shown only when the result code passes and both a Bluetooth
				// address and a pin are non-blank.
				showPin = true;
			}

			if (showPin) {
				// Posted to the UI thread because this method can be reached from the pairing
				// worker thread.
				runOnUiThread(new PairPinRunnable(this, resp));
			}
		}

		// Dismissed on every path, so progressDialog must have been created by showProgressDialog
		// before a response or error arrives.
		progressDialog.dismiss();
	}

	/**
	 * Indicates if the device is previously paired.
	 * 
	 * @param btAddress
	 *            The bluetooth address to match.
	 * @return <code>true</code> if a paired bluetooth device matching the <code>btAddress</code>.
	 */
	final boolean findBondedDevice(String btAddress) {
		boolean foundMatch = false;
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

		if (btAdapter != null) {
			Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
			// No adapter or no bonded devices both yield false, and btName is left unchanged.
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					// The match is exact and case-sensitive against the address the adapter
					// reports; on a match btName is also filled for returnPairedDevice.
					if (device.getAddress().equals(btAddress)) {
						foundMatch = true;
						this.btName = device.getName();
						break;
					}
				}
			}
		}

		return foundMatch;
	}

	/**
	 * Provides the server url to segue with the device pairing service.
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 * 
	 * @return the server url.
	 */
	@Override
	protected final String getServerUrl() {
		return CertificateSources.getWebServiceUrl().toExternalForm();
	}

	/**
	 * Provides the supported (by this app) execute path.
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 * 
	 * @return the peripheral pair service path.
	 */
	@Override
	protected final String getServicePath() {
		return "PeripheralService.svc/PeripheralPair"; //$NON-NLS-1$
	}

	/**
	 * Provides the supported (by this app) execute request body as XML.
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 * 
	 * @return the <code>pair request body</code>.
	 */
	@Override
	protected final String getRequestBody() {
		PeripheralPairRequest req = new PeripheralPairRequest();

		req.setType(deviceModel);
		req.setSerialNumber(deviceSerial);

		return req.toXml();
	}

	/**
	 * Displays the pairing successful message.
	 */
	protected final void onPairSuccess() {
		showAlertMessage(this, getString(com.midavo.mobile.bams.R.string.SUCCESS), getString(com.midavo.mobile.bams.R.string.settings_device_pair_successful), new int[] { Dialog.BUTTON3 },
			new String[] { getString(com.midavo.mobile.bams.R.string.OK) }, new DialogInterface.OnClickListener[] { this.successListener }, null);
	}

	/**
	 * Cancels the result and displays pairing failed message.
	 */
	protected final void onPairFailure() {
		// Set before the alert so the caller sees a cancel even if the dialog is dismissed without
		// OK.
		setResult(Activity.RESULT_CANCELED);

		showAlertMessage(this, getString(com.midavo.mobile.bams.R.string.ERROR), getString(com.midavo.mobile.bams.R.string.settings_device_pair_unsuccessful), new int[] { Dialog.BUTTON3 },
			new String[] { getString(com.midavo.mobile.bams.R.string.OK) }, new DialogInterface.OnClickListener[] { this.failureListener }, null);
	}

	/**
	 * Creates the progress dialog to show while waiting for a response.
	 * 
	 * @param transparent
	 *            <code>true</code> to use the pairing progress layout; otherwise <code>false</code>
	 */
	void showProgressDialog(boolean transparent) {
		progressDialog = new Dialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setCancelable(false);

		// Not cancelable, so keyListener is the only key handling while pairing runs.
		progressDialog.setOnKeyListener(keyListener);

		if (transparent) {
			progressDialog.setContentView(com.midavo.mobile.bams.R.layout.pair_progress_dialog);
		} else {
			progressDialog.setContentView(com.midavo.mobile.bams.R.layout.progress_dialog);
		}
	}

	/**
	 * Returns the paired bluetooth address and name to the calling activity and closes this one.
	 */
	void returnPairedDevice() {
		Intent intent = new Intent();
		// The caller reads these two extras; btName is whatever findBondedDevice last stored and
		// may be null.
		intent.putExtra("result_bt_address", btAddress);
		intent.putExtra("result_bt_name", btName);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Handles result from the request to make the device discoverable.
	 * 
	 * @param resultCode
	 *            <code>RESULT_CANCELED</code> if user elects not to pair.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// user rejected the discoverability request
		if (resultCode == RESULT_CANCELED) {
			showAlertMessage
			(
				this, "Error", "You must make the device discoverable.", new int[] {Dialog.BUTTON3},
				new String[] {getString(com.midavo.mobile.bams.R.string.OK)}, new DialogInterface.OnClickListener[] {new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						onPairFailure();
					}
				}},	null
			);

		} else {
			// The connection test runs before discovery verification, which message 2 starts one
			// second later.
			DeviceUtils.testBluetoothConnection(btAddress);

			// start verification delayed to allow time for discovery
			Message msg = messageHandler.obtainMessage(2);
			messageHandler.sendMessageDelayed(msg, 1000);

		}
	}

	/**
	 * Handles initial UI action selection from the user.
	 * 
	 * @param v
	 *            The <code>View</code> to respond to.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case com.midavo.mobile.bams.R.id.pair_start:
				hideKeyboard(((EditText) findViewById(com.midavo.mobile.bams.R.id.pair_device_serial_txt)).getWindowToken());

				String deviceModel = (String) modelSpinner.getSelectedItem();
				String deviceSerial = ((EditText) findViewById(com.midavo.mobile.bams.R.id.pair_device_serial_txt)).getText().toString();

				// getText().toString() is never null here, so only a blank or whitespace-only
				// serial is rejected.
				if ((deviceSerial != null) && ("".equals(deviceSerial.trim()))) {
					showAlertMessage(this, null, getString(com.midavo.mobile.bams.R.string.settings_device_serial_number_required), null, null, null, null);

				} else if (!DeviceUtils.isNetworkAvailable(this)) {
					showAlertMessage(this, getString(com.midavo.mobile.bams.R.string.NETWORK_UNAVAILABLE), getString(com.midavo.mobile.bams.R.string.check_network_connection), null, null, null, null);
				}

				else {
					// The fields are set only after validation, so getRequestBody always sends the
					// values the worker thread was started for.
					this.deviceModel = deviceModel;
					this.deviceSerial = deviceSerial;

					showProgressDialog(false);
					// The dialog must exist before the thread starts, because onResponse dismisses
					// it.
					progressDialog.show();

					Thread thread = new Thread(new DevicePairRequestRunnable(this));
					thread.setName("PAIRING");
					thread.start();
				}
				break;
		}
	}

	/**
	 * Initializes this activity and registers for UI notifications.
	 * 
	 * @param savedInstanceState
	 *            The <code>Bundle</code> this <code>Activity</code> most recently stored.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(com.midavo.mobile.bams.R.layout.secure_pair);
		DeviceUtils.setupTitleBar(this);

       Button btnStartPairing = (Button) this.findViewById(com.midavo.mobile.bams.R.id.pair_start);
		btnStartPairing.setOnClickListener(this);
        // The spinner must be bound before any click, since onClick reads its selected item.
        modelSpinner = (Spinner) findViewById(R.id.pair_model_txt);
        toggleKeyboard();
	}

}
