/*
 * Test screen for the Bluetooth receipt printer, the card reader and an HTTPS request, driven by
 * buttons that onCreate wires to listener objects which each receive this activity.
 * initPeripherals registers new plugin instances with the DeviceManager singleton and keeps the
 * printer and reader it hands back in the fields. The print, connect and reader helpers act on
 * those fields, so Init has to run first, and printTestReceipt calls the printer without checking
 * it. A signature returned from the capture screen is kept in receiptSignature and appended to
 * every later demo receipt. Card reader events arrive through the CardReaderListener callbacks and
 * are logged, and a cancel also closes the reader.
 */
package com.midavo.mobile.bams;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.midavo.mobile.bams.device.DeviceManager;
import com.midavo.mobile.bams.device.DeviceState;
import com.midavo.mobile.bams.device.callback.ReceiptCallback;
import com.midavo.mobile.bams.device.reader.CardReader;
import com.midavo.mobile.bams.device.reader.CardReaderListener;
import com.midavo.mobile.bams.device.reader.EncryptedCardPayload;
import com.midavo.mobile.bams.device.printer.ReportParser;
import com.midavo.mobile.bams.device.receipt.SignatureLine;
import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.device2.CertificateSources;
import com.midavo.mobile.bams.device2.DeviceUtils;
import com.midavo.mobile.bams.peripherals.plugin.CardReaderPlugin;
import com.midavo.mobile.bams.peripherals.plugin.PrinterPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class PeripheralTestActivity extends Activity
	implements CardReaderListener
{
	/**
	 * Rows of packed pixel bits from the signature capture screen, one byte array per row; null
	 * until onActivityResult receives one, then kept for all later receipts until a new signature
	 * replaces it.
	 */
	List receiptSignature = null;
	/**
	 * Printer handed back by DeviceManager in initPeripherals; null before Init, which
	 * connectPrinter and disconnectPrinter check for.
	 */
	ReceiptCallback printer = null;
	/**
	 * Reader handed back by DeviceManager in initPeripherals; null before Init, which
	 * disableCardReader and enableCardReader check for.
	 */
	CardReader cardReader = null;

	static void printTestReceipt(PeripheralTestActivity activity) {
		// Default label for the Entry row of the receipt.
		printTestReceipt(activity, "ENTRY MODE");
	}

	/**
	 * Print a demo receipt, with the captured signature if there is one.
	 */
	static void printTestReceipt(PeripheralTestActivity activity, String entryMode) {
		// Raw list because both the parsed report lines and a SignatureLine go into it.
		List list = new ArrayList();
		try {
			// The report text uses single-quoted JSON, and entryMode is spliced verbatim into the
			// Entry row's right column, for example "Manual (Keyed)" from printKeyedInTransaction.
			list.addAll(ReportParser.parseReportLines("{'Report':{'ReportLine':[{'CenterColumn':'SAMPLE STORE - SALES RECEIPT (DEMO)'},"
					+ "{'CenterColumn':'100 Example Ave'},{'CenterColumn':'Suite 100'},{'CenterColumn':'Springfield, ST 00000'},"
					+ "{'CenterColumn':'Phone: 1.555.010.0100'},{'LineFeed':{'@numLines':'2'}},"
					+ "{'LeftColumn':{'@bold':'1','#text':'SALE'}},{'LineFeed':{'@numLines':'1'}},{'LeftColumn':'CURDATE'},"
					+ "{'LineFeed':{'@numLines':'1'}},{'LeftColumn':{'@bold':'1','#text':'Stan:'},'RightColumn':'150'},"
					+ "{'LeftColumn':{'@bold':'1','#text':'Card Type:'},'RightColumn':'Visa'},"
					+ "{'LeftColumn':{'@bold':'1','#text':'Entry'},'RightColumn':'" + entryMode + "'},{'LineFeed':{'@numLines':'1'}},"
					+ "{'LeftColumn':{'@bold':'1','#text':'Amount:'},'RightColumn':'$AMOUNT'},"
					+ "{'LeftColumn':{'@bold':'1','#text':'Tip:'},'RightColumn':'$AMNT'},"
					+ "{'LeftColumn':{'@bold':'1','#text':'Total:'},'RightColumn':'$TIP'},{'LineFeed':{'@numLines':'1'}},"
					+ "{'LeftColumn':{'@bold':'1','#text':'Auth ID:'},'RightColumn':'3446773944'},{'LineFeed':{'@numLines':'1'}},"
					+ "{'LeftColumn':{'@bold':'1','#text':'Host Response:'}},{'LeftColumn':{'@bold':'1','#text':'Success'}},"
					+ "{'LeftColumn':{'@bold':'1','#text':'AVS Response:'}},{'LeftColumn':{'@bold':'1','#text':'No Match'}},"
					+ "{'LeftColumn':{'@bold':'1','#text':'CVV Response:'}},{'LeftColumn':{'@bold':'1','#text':'Unsupported'}},"
					+ "{'LineFeed':{'@numLines':'1'}},{'LeftColumn':{'@bold':'1','#text':'Invoice #:'},'RightColumn':'INVNUM'},"
					+ "{'LineFeed':{'@numLines':'1'}},{'CenterColumn':'Questions or Comments?'},"
					+ "{'CenterColumn':'Please visit www.store.example'},{'CenterColumn':'or call 1-555-010-0101'},"
					+ "{'LineFeed':{'@numLines':'1'}},"
					+ "{'CenterColumn':'I AGREE TO PAY ABOVE TOTAL AMOUNT ACCORDING TO CARD ISSUER AGREEMENT (MERCHANT AGREEMENT IF CREDIT VOUCHER)'},"
					+ "{'LineFeed':{'@numLines':'1'}},{'CenterColumn':{'@bold':'1','#text':'Merchant Copy'}},"
					+ "{'Prompt':'Print customer copy?'},{'TearLine':null},"
					+ "{'LeftColumn':{'@bold':'1','#text':'Auth ID:'},'RightColumn':'3446773944'},{'LineFeed':{'@numLines':'1'}}]}}"));
		} catch (Exception e) {
			// A parse failure is only logged; printing still goes ahead with an empty list, plus
			// the signature if there is one.
			AppLogger.error("MidavoPay", "Jason parser error", e);
		}
		// The signature goes last, after the merchant copy lines.
		if (activity.receiptSignature != null) {
			list.add(new SignatureLine(activity.receiptSignature));
		}
		// Precondition: initPeripherals must already have set printer, since it is used here
		// without a null check.
		activity.printer.onLines(list);
	}

	final void printKeyedInTransaction() {
		printTestReceipt(this, "Manual (Keyed)");
	}

	/**
	 * A few plain lines: no bold, no columns side by side, no signature.
	 */
	final void printPlainTextReceipt() {
		// Unlike printTestReceipt, this parse is not wrapped in try, so a parse exception
		// propagates to the caller.
		printer.onLines(ReportParser.parseReportLines("{'Report':{'ReportLine':[{'CenterColumn':'SAMPLE STORE'},"
				+ "{'CenterColumn':'Plain text receipt'},{'LeftColumn':'Thank you'},{'LineFeed':{'@numLines':'2'}}]}}"));
	}

	/**
	 * Register the peripheral plugins and initialize the printer and the card
	 * reader with the entered Bluetooth address.
	 */
	static void initPeripherals(PeripheralTestActivity activity) {
		// Each Init click passes freshly created plugin instances to DeviceManager.
		PrinterPlugin printerPlugin = new PrinterPlugin();
		DeviceManager.getInstance().setPrinter(printerPlugin);
		CardReaderPlugin cardReaderPlugin = new CardReaderPlugin();
		DeviceManager.getInstance().setReader(cardReaderPlugin);
		// The fields take what DeviceManager returns rather than holding the plugin objects
		// directly.
		activity.printer = DeviceManager.getInstance().getPrinter();
		try {
			// Printer and reader are given the same Bluetooth address text from the edit field,
			// and the separate try blocks let the reader still initialize when the printer throws.
			activity.printer.initialize(false, ((EditText) activity.findViewById(R.id.BluetoothAddressEditText)).getText().toString(),
					"----");
		} catch (Exception e) {
			AppLogger.error("MidavoPay", "Init printer plugin exception", e);
		}
		activity.cardReader = DeviceManager.getInstance().getReader();
		try {
			activity.cardReader.initialize(false, ((EditText) activity.findViewById(R.id.BluetoothAddressEditText)).getText().toString(),
					"----");
		} catch (Exception e) {
			AppLogger.error("MidavoPay", "Init card reader plugin exception", e);
		}
	}

	/**
	 * Disable the card reader if it is ready.
	 */
	final void disableCardReader() {
		// A reader that is not yet created, or in any state other than Ready, is left as it is.
		if(cardReader != null && cardReader.getState() == DeviceState.Ready) {
			AppLogger.debug("MidavoPay", "Disabling card reader.");
			cardReader.close();
		}
	}

	static void connectPrinter(PeripheralTestActivity activity) {
		if (activity.printer != null) {
			activity.printer.enable();
		}
	}

	static void disconnectPrinter(PeripheralTestActivity activity) {
		if (activity.printer != null) {
			activity.printer.close();
		}
	}

	/**
	 * Disconnects the printer if it is connected, else connects it; does nothing until Init has set
	 * the printer.
	 */
	final void toggleReceiptPrinter() {
		// Any state other than Ready takes the connect branch.
		if (printer != null && printer.getState() == DeviceState.Ready) {
			disconnectPrinter(this);
		} else {
			connectPrinter(this);
		}
	}

	final void sendHttpsPostAuthTest() {
		sendHttpsAuthTest(this, "POST");
	}

	final void sendHttpsGetAuthTest() {
		sendHttpsAuthTest(this, "GET");
	}

	/**
	 * One request to the live site on a worker thread, with the default socket factory that the sale
	 * screen's web client sets (its client certificate); a toast shows the status code or the error.
	 */
	static void sendHttpsAuthTest(PeripheralTestActivity activity, String method) {
		// The request runs on a new thread because Android does not allow network calls on the
		// main thread.
		new Thread(() -> {
			String result;
			try {
				HttpsURLConnection connection = (HttpsURLConnection) CertificateSources.getLiveUrl().openConnection();
				connection.setRequestMethod(method);
				// For POST, enabling output and closing the stream straight away sends an empty
				// request body.
				if (method.equals("POST")) {
					connection.setDoOutput(true);
					connection.getOutputStream().close();
				}
				// getResponseCode sends the request if it has not gone yet and waits for the
				// status line.
				result = "HTTPS " + method + ": " + connection.getResponseCode();
			} catch (Exception e) {
				result = "HTTPS " + method + " failed: " + e.getMessage();
			}
			// Copied into a new local because result is assigned in both try and catch, so it is
			// not effectively final and the lambda cannot capture it.
			String text = result;
			// Toasts have to be shown from the UI thread, hence runOnUiThread.
			activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
		}).start();
	}

	/**
	 * Enable the card reader and start a read with a timeout of 5 once it is ready.
	 */
	static void enableCardReader(PeripheralTestActivity activity) {
		if (activity.cardReader != null) {
			// The listener is set before enable so that the reader's callbacks reach this
			// activity.
			activity.cardReader.setListener(activity);
			activity.cardReader.enable();
			// The state is checked right after enable; if the reader is not Ready at that moment,
			// this call starts no timed read.
			if (activity.cardReader.getState() == DeviceState.Ready) {
				activity.cardReader.startTimeout(5);
			}
		}
	}

	/**
	 * Called when reading the card failed.
	 */
	@Override
	public final void onTimeout()
	{
		AppLogger.info("MidavoPay", "onCardReadErrorEvent");
	}
	
	@Override
	public final void onCardData(EncryptedCardPayload cardData)
	{
		AppLogger.info("MidavoPay", "onCardReadEvent: " + cardData.getTrack1() + " " + cardData.getTrack2());
	}
	
	@Override
	public final void onError(String s) {
		AppLogger.info("MidavoPay", "onCardProgress");
	}
	
	/**
	 * Called when the read attempt times out.
	 */
	@Override
	public final void onCancelled()
	{
		AppLogger.info("MidavoPay", "onCardReadTimoutEvent");
		// A cancelled read also closes the reader, through the Ready check in disableCardReader.
		disableCardReader();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		// Results other than RESULT_OK and request codes other than 1 are ignored, so an earlier
		// signature stays in place.
		if(resCode == Activity.RESULT_OK) {
			switch(reqCode) {
			case 1:
				if(data != null) {
					Bundle b = data.getExtras();
					if(b != null) {
						// The key matches the extra that SignatureCaptureActivity sets on submit,
						// an ArrayList of byte arrays built by getBitmapRows; the cast is
						// unchecked.
						ArrayList<byte[]> sig = (ArrayList<byte[]>)b.getSerializable("result_signature_bitmap");
						if(sig != null) {
							this.receiptSignature = sig;
						}
					}
				}
				break;
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back opens the Splash activity and finishes this one instead of returning to whatever
		// opened it.
		Intent i = new Intent(getApplication(), Splash.class);
		startActivity(i);
		finish();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * Configure the window and enable the custom title bar.
		 */
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// setContentView comes after requestWindowFeature because window features have to be
		// requested before any content is added.
		setContentView(R.layout.peripheral_test);
		DeviceUtils.setupTitleBar(this);

		/* Set up the print button */
		Button button = (Button) findViewById(R.id.PrintButton);
		button.setOnClickListener(new PeripheralTestPrintListener(this));
		
		Button connectButton = (Button) findViewById(R.id.ConnectButton);
		Button disconnectButton = (Button) findViewById(R.id.DisconnectButton);
		Button enableCRButton = (Button) findViewById(R.id.EnableCardReaderButton);
		Button disableCRButton = (Button) findViewById(R.id.DisableCardReaderButton);
		Button InitButton = (Button) findViewById(R.id.InitButton);
		Button SignButton = (Button) findViewById(R.id.SignButton);
		Button toggleButton = (Button) findViewById(R.id.TogglePrinterButton);
		Button plainButton = (Button) findViewById(R.id.PlainReceiptButton);
		Button keyedInButton = (Button) findViewById(R.id.KeyedInReceiptButton);
		Button postButton = (Button) findViewById(R.id.HttpsPostButton);
		Button getButton = (Button) findViewById(R.id.HttpsGetButton);
		
		SignButton.setOnClickListener(new PeripheralTestSignatureListener(this));
		
		InitButton.setOnClickListener(new PeripheralTestInitListener(this));
		connectButton.setOnClickListener(new PeripheralTestConnectListener(this));
		disconnectButton.setOnClickListener(new PeripheralTestDisconnectListener(this));
		enableCRButton.setOnClickListener(new PeripheralTestEnableReaderListener(this));
		disableCRButton.setOnClickListener(new PeripheralTestDisableReaderListener(this));
		toggleButton.setOnClickListener(new PeripheralTestTogglePrinterListener(this));
		plainButton.setOnClickListener(new PeripheralTestPlainReceiptListener(this));
		keyedInButton.setOnClickListener(new PeripheralTestKeyedInReceiptListener(this));
		postButton.setOnClickListener(new PeripheralTestHttpsPostListener(this));
		getButton.setOnClickListener(new PeripheralTestHttpsGetListener(this));
	}
}
