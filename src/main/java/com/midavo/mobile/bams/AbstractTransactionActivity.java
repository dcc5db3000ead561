package com.midavo.mobile.bams;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.midavo.mobile.bams.device.DeviceManager;
import com.midavo.mobile.bams.device.DeviceState;
import com.midavo.mobile.bams.device.callback.ReceiptCallback;
import com.midavo.mobile.bams.device.reader.CardReader;
import com.midavo.mobile.bams.device.reader.CardReaderListener;
import com.midavo.mobile.bams.device2.AppProperties;
import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.device2.DeviceUtils;
import com.midavo.mobile.bams.handler.MidavoWebViewReceiptScriptInjector;
import com.midavo.mobile.bams.handler.WebChromeHandler;
import com.midavo.mobile.bams.peripherals.util.CardDataSink;

import java.util.List;

/**
 * The base class for any BAMS activity that processes a card transaction.
 * 
 */
public abstract class AbstractTransactionActivity extends AbstractWebActivity implements CardDataSink {
	/**
	 * Wait for a swipe if a card reader is still attached.
	 */
	@Override
	public final void onCardReaderReadyForReading() {
		// A null reader means the user cancelled while it was still initializing, so there is
		// nothing to wait on.
		if (cardReader != null)
			waitForSwipe();
		else
			AppLogger.debug("MidavoPay", "User cancelled card reader during initialization");
	}

	// Device variables
	protected CardReader cardReader = null;

	// User interface handlers
	protected Dialog dialog;
	protected AlertDialog alertDialog;
	protected PrintJobThread printJob;
	protected WebView webView;
	protected ReceiptCallback printer = null;
	protected MidavoWebViewReceiptScriptInjector receiptInjector = new MidavoWebViewReceiptScriptInjector(this);
	protected String shownMessage = "";
	protected boolean sessionActive = false;

	/**
	 * Music-stream volume saved before a card read raised it to the maximum. It is restored on
	 * shutdown or failure; -1 until a card read has saved it.
	 */
	protected int savedVolume = -1;
	private final View.OnClickListener menuClickListener = new TransactionMenuListener(this);
	private final View.OnClickListener exitClickListener = new TransactionCancelListener(this);
	protected final Handler uiHandler = new TransactionHandler(this);

	/**
	 * Replace any open alert dialog with a new one. Without button ids a
	 * single OK button is shown.
	 */
	static void showAlert(AbstractTransactionActivity activity, String title, String message, int[] buttonIds,
			String[] buttonLabels, DialogInterface.OnClickListener[] listeners) {
		// Only one alert exists at a time. The old one is dismissed before its reference is
		// replaced.
		if (activity.alertDialog != null) {
			activity.alertDialog.dismiss();
			activity.alertDialog = null;
		}
		activity.alertDialog = new AlertDialog.Builder(activity).create();
		if (title != null) {
			activity.alertDialog.setTitle(title);
		}
		activity.alertDialog.setMessage(message);
		// When button ids are given, the labels and listeners arrays must be at least as long as
		// the ids array.
		if (buttonIds != null) {
			for (int index = 0; index < buttonIds.length; index++) {
				activity.alertDialog.setButton(buttonIds[index], buttonLabels[index], listeners[index]);
			}
		} else {
			activity.alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.OK),
					(DialogInterface.OnClickListener) null);
		}
		activity.alertDialog.setOnKeyListener(keyListener);
		// The alert cannot be dismissed with Back; only its buttons close it. The key listener is
		// installed too.
		activity.alertDialog.setCancelable(false);
		activity.alertDialog.show();
	}

	static void showConfirmation(AbstractTransactionActivity activity, String message, List items) {
		activity.showAlertMessage(activity, null, message,
				new int[] { DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE },
				new String[] { activity.getString(R.string.YES), activity.getString(R.string.NO) },
				new DialogInterface.OnClickListener[] { new ListConfirmListener(activity, items),
						new DeviceDisconnectListener(activity) }, null);
	}

	/**
	 * Restart the inactivity timer of the current activity if it is a
	 * transaction activity.
	 */
	public static void restartCurrentInactivityTimer() {
		// The timer is restarted only when the last resumed activity is a transaction screen.
		// Otherwise nothing happens.
		if (currentActivity != null && currentActivity instanceof AbstractTransactionActivity) {
			((AbstractTransactionActivity) currentActivity).restartInactivityTimer();
		}
	}

	protected abstract void prepare();

	/**
	 * This method returns the start URL for this activity.
	 */
	protected abstract String getStartUrl();

	/**
	 * Load the start page for this activity.
	 */
	protected void loadStartPage() {
		webView.loadUrl(getStartUrl());
	}

	/**
	 * Once initialization is complete, call this method to determine the next
	 * activity to pass control on. A {@link LoginActivity} will be started if
	 * the <code>Software Active</code> flag is set to "Y". Otherwise the
	 * {@link WelcomeActivity} will be started.
	 */
	final void openNextScreen() {
		final String softwareActive = AppProperties.getInstance().getProperty("Software Active");
		final Intent nextActivity;

		// Surrounding whitespace is ignored, so " Y " also counts as active. A missing property
		// leads to the welcome screen.
		if (softwareActive != null && softwareActive.trim().equals("Y")) {
			nextActivity = new Intent(getApplication(), LoginActivity.class);
		} else {
			nextActivity = new Intent(getApplication(), WelcomeActivity.class);
		}

		startActivity(nextActivity);
		finish();
	}

	/**
	 * Connect to the configured card reader. If the reader is not connected
	 * yet, a connection thread is started; otherwise a card read is started
	 * right away.
	 */
	protected final void connectCardReader() {
		cardReader = DeviceManager.getInstance().getReader();

		if (cardReader != null) {
			// When the reader is not connected yet, a connection thread is started and the method
			// returns early. In that case the progress spinner is not shown here.
			if (!cardReader.isRunning()) {
				Thread connectionThread = new Thread(new TransactionThreadRunnable(this));

				connectionThread.start();
				return;
			}
			cardReader.setReceiver(this);
			startCardRead();
		}
		// This line is also reached when no reader is configured, so the spinner appears without a
		// read.
		showProgress(true);
	}

	/**
	 * Shutdown the cardReader.
	 */
	protected final synchronized void shutdownReader() {
		if (cardReader != null) {
			cardReader.close();
			cardReader = null;
		}
		cancelStatusToast();

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// The music volume is restored only once a card read has saved it.
		if (savedVolume >= 0)
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_VIBRATE);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// When the extra is missing the screen defaults to demo mode and shows the demo title bar.
		boolean isDemoRunning = getIntent().getBooleanExtra("isDemo", true);

		// The custom title must be requested before setContentView, and it can be set only after
		// that call.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.webview);

		if (isDemoRunning) {
			this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_demo);
		} else {
			this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		}
		progressBar = (ProgressBar) (this.getWindow().findViewById(R.id.ProgressBar));
		menuButton = (Button) getWindow().findViewById(R.id.BtnMenu);
		if (menuButton != null)
			menuButton.setOnClickListener(menuClickListener);
		exitButton = (Button) getWindow().findViewById(R.id.BtnExitDemo);
		if (exitButton != null)
			exitButton.setOnClickListener(exitClickListener);

		webView = (WebView) findViewById(R.id.webView);

		final WebSettings webSettings = webView.getSettings();

		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// The cache is cleared only when DeviceUtils reports it is due. Otherwise pages may load
		// from cache before the network.
		webView.clearCache(DeviceUtils.isCacheClearDue());

		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setSaveFormData(false);
		webView.setVerticalScrollbarOverlay(true);

		// Page JavaScript reaches the receipt injector under the name "SCRIPT_INTERFACE".
		// JavaScript is enabled just above for this reason.
		webView.addJavascriptInterface(receiptInjector, "SCRIPT_INTERFACE");

		webView.setWebChromeClient(new WebChromeHandler(this));
		webView.setScrollbarFadingEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	}

	/**
	 * Inflate the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final int menuId = R.layout.options_menu;
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(menuId, menu);

		return true;
	}

	@Override
	protected void onDestroy() {
		cancelInactivityTimer();
		shutdownReader();
		cancelStatusToast();
		super.onDestroy();
	}

	/**
	 * Interpet key down for the menu button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		switch (keyCode) {
		// consume the menu key while the web view is hidden
		case KeyEvent.KEYCODE_MENU:
			// Falls through to the default case while the web view is visible, so the menu key
			// then behaves normally.
			if (View.INVISIBLE == webView.getVisibility())
				return true;
		default:
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Handle options selection. (see
	 * {@link #onCreateOptionsMenu(Menu)}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// Any menu use counts as user activity and postpones the inactivity timeout.
		restartInactivityTimer();

		switch (item.getItemId()) {
		case R.id.menu_settings:
			startActivityForResult(new Intent(this, SettingsActivity.class), 7);
			result = true;
			break;
		case R.id.menu_about:
			startActivityForResult(new Intent(this, AboutActivity.class), 8);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	protected void onStop() {
		super.onStop();
		cancelStatusToast();
	}

	private void cardReaderFailed() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_VIBRATE);
		cancelStatusToast();
		String tag = "MidavoPay";
		AppLogger.warn(tag, "Failed to start the card reader. Is it turned on?");
		showStatus(R.string.webview_toast_card_reader_init_error, R.layout.enhanced_status,
				R.id.enhanced_status_layout, R.id.toast_message, 4000);
	}

	/**
	 * Turn the music stream up to full volume, show the initiating status and
	 * start the card reader.
	 */
	final synchronized void startCardRead() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The stream is raised to its maximum before the reader is initialized. The previous level
		// is saved first so it can be restored.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				AudioManager.FLAG_VIBRATE);

		showStatus(R.string.webview_toast_initiating_card_read, R.layout.enhanced_status, R.id.enhanced_status_layout,
				R.id.toast_message, 15000);

		cardReader.enable();
	}

	/**
	 * If the reader is ready, start a read with the configured timeout and
	 * prompt for a swipe; otherwise report the failure.
	 */
	final synchronized void waitForSwipe() {
		if (cardReader.getState() == DeviceState.Ready) {
			cardReader.setListener(readerListener);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MidavoPay.getInstance()
					.getApplicationContext());
			String deviceTimeout = prefs.getString("settings_card_reader_timeout",
					getString(R.string.settings_card_reader_timeout_default));

			// The timeout setting is parsed as an int. A value that is not a number throws
			// NumberFormatException here.
			if (cardReader.startTimeout(Integer.parseInt(deviceTimeout))) {
				showStatus(R.string.webview_toast_swipe_now, R.layout.enhanced_status, R.id.enhanced_status_layout,
						R.id.toast_message, 4000);
			} else {
				cardReaderFailed();
			}
		} else
			cardReaderFailed();
	}

	/**
	 * Update the status display with the progress spinner
	 * 
	 * @param visible
	 *            True to show the spinner.
	 */
	protected final void showProgress(boolean visible) {
		runOnUiThread(new WebViewVisibilityRunnable(this, visible));
	}

	/**
	 * The argument is ignored. The dialog is always created with false.
	 */
	final void showFailure(boolean inactivityFailure) {
		runOnUiThread(new InactivityDialogRunnable(this, false));
	}

	/**
	 * Start or restart the inactivity task.
	 */
	final void restartInactivityTimer() {
		if (inactivityEnabled) {
			Context context = AbstractTransactionActivity.this;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String timeoutId = "settings_inactvity_timeout";
			String defaultValue = getString(R.string.settings_inactivity_default);
			String timeout = prefs.getString(timeoutId, defaultValue);
			// The setting is in minutes. For example, a value of "5" gives 60 × 1000 × 5 = 300000
			// ms.
			long timeoutMins = Integer.parseInt(timeout);
			long timeoutMillis = 60L * 1000L * timeoutMins;
	
			// Any pending timeout is removed first, so only one timeout is ever queued.
			inactivityHandler.removeCallbacks(inactivityTimeout);
			inactivityHandler.postDelayed(inactivityTimeout, timeoutMillis);
		}
	}

	final void cancelInactivityTimer() {
		inactivityHandler.removeCallbacks(inactivityTimeout);
	}

	/**
	 * Listens to card reader events.
	 */
	private final CardReaderListener readerListener = new DeviceCallback(this);

	private Handler inactivityHandler = new Handler();
	private Runnable inactivityTimeout = new TimeoutRunnable(this);
}
