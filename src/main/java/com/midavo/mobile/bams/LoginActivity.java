/*
 * Checks a numeric PIN against a PKCS12 client certificate kept in app-private storage, then
 * either opens the live credit-sale screen or shows dialogs for certificate expiry, a wrong PIN, a
 * lock or reactivation. onCreate first reads persisted counters from AppProperties in a fixed
 * order: 15 or more failed sign-ins show the permanent lock screen, a lock time under 15 minutes
 * old shows the reactivate dialog, a pending new version shows an update prompt, and otherwise
 * initViews builds the PIN form. submitPin, reached from the sign-in button or the Enter key,
 * opens the keystore with a hash of the PIN, which is the PIN check itself, and updates two
 * failure counters. startLiveSale relies on the certificate field set by that load. Dialog button
 * actions go to listener objects built with this activity.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.midavo.mobile.bams.branding.BrandingSettings;
import com.midavo.mobile.bams.device2.AppProperties;
import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.device2.DeviceUtils;
import com.midavo.mobile.bams.device2.ObjectCache;
import com.midavo.mobile.bams.security.SecurityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * This Activity is used to validate the user on subsequent sign-ins or to
 * activate in case the sign in is after a re-install
 */

public class LoginActivity extends AbstractActivity implements View.OnClickListener,
		View.OnKeyListener {
	/**
	 * Shared property store for the failure counters, the lock time and the flags that onCreate
	 * reads and submitPin writes.
	 */
	AppProperties preferences = AppProperties.getInstance();
	/**
	 * Set only by loadClientCertificate; it stays null until then, and isCertificateExpired treats
	 * null as expired.
	 */
	private X509Certificate certificate;
	final DialogInterface.OnClickListener callListener = new LoginDialNumberListener(
			this);

	private final DialogInterface.OnCancelListener cancelListener = new LoginCancelListener(
			this);
	private final DialogInterface.OnClickListener demoModeListener = new LoginOpenCreditSaleListener(
			this);

	/**
	 * Builds a new listener on each call, carrying the short-term failure count at that moment.
	 */
	private DialogInterface.OnClickListener createRetryListener(
			final int count) {
		return new LoginReactivateListener(this, count);
	}

	/**
	 * The reactivate screen passes true; both certificate expiry dialogs pass false.
	 */
	DialogInterface.OnClickListener createAcceptListener(
			final boolean isForgotPassword) {
		return new LoginActivationListener(this, isForgotPassword);
	}

	private final DialogInterface.OnClickListener okListener = new LoginExitListener(
			this);

	/**
	 * Returns true only when the keystore opens with the SHA-256 hex of the PIN as its password. A
	 * wrong PIN makes load throw, and the resulting false is what submitPin counts as a failed
	 * attempt. Each caught exception is logged and also gives false.
	 */
	private boolean loadClientCertificate(final String pin) {
		boolean certFound = false;
		InputStream input = null;
		try {
				final KeyStore localKeyStore = KeyStore.getInstance("PKCS12");
				input = getApplicationContext().openFileInput(
						"clientcert.p12");
				final String hashedPin = SecurityUtils.sha256Hex(pin);
				localKeyStore.load(input,
						hashedPin.toCharArray());
				// If the alias is missing, getCertificate returns null and certFound is still set
				// true; isCertificateExpired then reports the certificate as expired.
				certificate = (X509Certificate) localKeyStore
						.getCertificate("MidavoCertAlias");
				certFound = true;
			}
	
		catch (final IOException e1) {
			AppLogger.error("MidavoPay", "IO Exception ", e1);
		} catch (final NoSuchAlgorithmException e2) {
			AppLogger.error("MidavoPay", "Algorithm exception", e2);
		} catch (final CertificateException e) {
			AppLogger.error("MidavoPay", "Certificate exception", e);
		} catch (final KeyStoreException e) {
			AppLogger.error("MidavoPay", "KeyStore Exception", e);
		} finally {
			// Done in finally so the file is closed whether loading succeeded or threw.
			if (null != input) {
				try {
					input.close();
				} catch (final Throwable ignore) {
					// nothing to do about an error while closing a stream
				}
			}

		}
		return certFound;
	}

	/**
	 * Reads the value after the marker "radiomac -" in the certificate subject and compares it,
	 * ignoring case, with DeviceUtils.getPhoneIMEI. For example, "OU=radiomac - AB12, O=x" gives
	 * start just after the marker, end at the next comma, and " AB12" trimmed to "AB12". If the
	 * marker is absent, matched stays false. The certificate must already be loaded.
	 */
	final void startLiveSale(final String pin) {
		final String actualPhoneIMEI = DeviceUtils.getPhoneIMEI(this);
		final String deviceMacAddress = certificate.getSubjectX500Principal()
				.toString();
		final int index = deviceMacAddress.indexOf("radiomac -");
		boolean matched = false;
		if (-1 != index) {
			final int start = index + "radiomac -".length();
			int end = deviceMacAddress.indexOf(',', start);
			// With no comma after the marker, the value is the last component, so it runs to the
			// end of the string.
			if (-1 == end) {
				end = deviceMacAddress.length();
			}
			final String macAddress = deviceMacAddress.substring(start, end)
					.trim();
			matched = actualPhoneIMEI.equalsIgnoreCase(macAddress);
		}
		if (matched) {
			// The PIN is cached for the live-sale screen, and finish drops the login screen from
			// the back stack.
			ObjectCache.getInstance()
					.put("SIGN_IN_PIN_FOR_LIVE", pin);
			final Intent liveCreditSaleIntent = new Intent(getApplication(),
					LiveCreditSaleActivity.class);
			liveCreditSaleIntent.putExtra("isDemo", false);
			startActivity(liveCreditSaleIntent);
			finish();
		} else {
			showAlertMessage(this, getString(R.string.ERROR),
					getString(R.string.login_device_not_authenticated),
					new int[] { DialogInterface.BUTTON_POSITIVE },
					new String[] { getString(R.string.OK) },
					new DialogInterface.OnClickListener[] { okListener }, null);
		}
	}

	/**
	 * Validates that user has entered the PIN before clicking on the login
	 * button.
	 */
	private void submitPin() {
		final EditText pin = (EditText) findViewById(R.id.pin_login);
		final String pinEntered = pin.getText().toString();

		// A blank or whitespace-only entry is rejected before any counter changes.
		if (pinEntered == null || pinEntered.trim().length() == 0) { // make
																		// sure
																		// something
																		// was
																		// entered
			showAlertMessage(this, getString(R.string.ERROR),
					getString(R.string.login_blank_pin_error),
					new int[] { DialogInterface.BUTTON_NEUTRAL },
					new String[] { getString(R.string.OK) },
					new DialogInterface.OnClickListener[] { null }, null);
		} else {
			// A non-numeric PIN is refused before the keystore is touched, so it never counts as a
			// failed attempt.
			if (!DeviceUtils.isNumeric(pinEntered)) {
				showAlertMessage(this, getString(R.string.ERROR),
						getString(R.string.pin_numeric_only), null, null, null,
						null);
			} else {
				if (loadClientCertificate(pinEntered)) {
					// A correct PIN resets both the permanent and the short-term failure counters.
					preferences.setProperty(
							"signin attempts for permanent lock", "0");

					/*
					 * reset the number of attempts when the user enters the
					 * correct pin
					 */
					preferences.setProperty("signin attempts", "0");
					// A missing, expired or not-yet-valid certificate goes to the else branch.
					if (!isCertificateExpired()) {

						// get the number of days before certificate expires
						final int daysLeft = getDaysUntilCertExpiry();
						// daysLeft is truncated, so 29 days and 20 hours gives 29 and a warning,
						// while 30 days and 1 hour gives 30 and goes straight to the sale.
						if (daysLeft < 30) {
							/*
							 * notification to be prompted when fewer than 30
							 * days are left to expiry
							 */

							final DialogInterface.OnClickListener continueListener = new LoginRetryListener(
									this, pinEntered);
							// NO, on the neutral button, continues with the entered PIN; YES, on
							// the negative button, starts activation.
							final DialogInterface.OnClickListener yesListener = createAcceptListener(false);
							showAlertMessage(
									this,
									null,
									String.format(
											getString(R.string.certificate_message_expiry_days_left),
											daysLeft),
									new int[] {
											DialogInterface.BUTTON_NEUTRAL,
											DialogInterface.BUTTON_NEGATIVE },
									new String[] { getString(R.string.NO),
											getString(R.string.YES) },
									new DialogInterface.OnClickListener[] { continueListener,
											yesListener }, null);

						} else { // if at least 30 days are left,
									// dont notify user
							startLiveSale(pinEntered);
						}

					} else {
						// Both flags are saved before the dialog, whose OK button starts
						// activation.
						preferences.setProperty(
								"Certificate Expiration", "Y");
						preferences.setProperty("ForgotPasswordFlag",
								"N");
						final DialogInterface.OnClickListener yesListener = createAcceptListener(false);

						showAlertMessage(
								this,
								null,
								getString(R.string.certificate_message_expiration),
								new int[] { DialogInterface.BUTTON_POSITIVE },
								new String[] { getString(R.string.OK) },
								new DialogInterface.OnClickListener[] { yesListener }, null);
					}
				} else {
					// At 15 the lock screen appears and the counter is not raised again.
					final String lockAttempts = preferences
							.getProperty("signin attempts for permanent lock");
					int attempts = Integer.parseInt(lockAttempts);
					if (attempts >= 15) {
						showLockedScreen();
					} else {
						attempts += 1;
						preferences.setProperty(
								"signin attempts for permanent lock",
								String.valueOf(attempts));

						String number;
						// A missing short-term counter is read as 0.
						number = preferences.getProperty("signin attempts");
						int num = 0;
						if (number == null) {
							num = 0;
						} else {
							num = Integer.parseInt(number);
						}

						/*
						 * in case this is the third time that the user has
						 * entered the wrong PIN, lock the device for 15 mins
						 */
						if (num >= 2) {
							// num counts earlier failures, so the first wrong PIN moves it 0 to 1,
							// the second 1 to 2, and the third finds 2 and locks. The counter goes
							// back to 0, and the lock time saved here is what onCreate compares
							// with its 15-minute window.
							preferences.setProperty("signin attempts",
									"0");
							// record the time of locking
							preferences.setProperty("Locked Date",
									String.valueOf(new Date().getTime()));
							// Offers forgot-PIN, demo mode and call; cancelling goes to
							// cancelListener.
							final DialogInterface.OnClickListener reactivateListener = createRetryListener(num);

							showAlertMessage(
									this,
									getString(R.string.merchantOrDevice_authentication_failed),
									String.format(
											getString(R.string.message_when_app_lock),
											BrandingSettings.getInstance()
													.getServiceNumber()),
									new int[] {
											DialogInterface.BUTTON_POSITIVE,
											DialogInterface.BUTTON_NEUTRAL,
											DialogInterface.BUTTON_NEGATIVE },
									new String[] {
											getString(R.string.FORGOT_PIN),
											getString(R.string.DEMO_MODE),
											getString(R.string.CALL) },
									new DialogInterface.OnClickListener[] {
											reactivateListener,
											demoModeListener, callListener },
									cancelListener);
						} else {

							// Fewer than three failures: the counter is raised, and OK just closes
							// the dialog.
							preferences.setProperty("signin attempts",
									String.valueOf(num + 1));
							final DialogInterface.OnClickListener reactivateListener = createRetryListener(num);
							showAlertMessage(
									this,
									getString(R.string.invalid_pin_text),
									getString(R.string.incorrect_pin_error_message),
									new int[] {
											DialogInterface.BUTTON_POSITIVE,
											DialogInterface.BUTTON_NEGATIVE },
									new String[] {
											getString(R.string.FORGOT_PIN),
											getString(R.string.OK) },
									new DialogInterface.OnClickListener[] { reactivateListener,
											null }, null);

						}
					}
				}
				// Cleared after every numeric attempt, right or wrong; the blank and non-numeric
				// branches leave the text as it is.
				pin.setText("");
			}
		}

	}

	// set up the views for login page
	final void initViews() {
		// Show the custom title
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// Comes after requestWindowFeature, because a window feature has to be requested before
		// the content view is set.
		setContentView(R.layout.login);
		DeviceUtils.setupTitleBar(this);

		final EditText pin = (EditText) findViewById(R.id.pin_login);
		pin.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		// Enter on the PIN field is routed through onKey to submitPin.
		pin.setOnKeyListener(this);

		final Button demomode = (Button) findViewById(R.id.demo_login);
		demomode.setOnClickListener(this);

		final Button signinButton = (Button) findViewById(R.id.done_login);
		signinButton.setOnClickListener(this);
		toggleKeyboard();

	}

	/**
	 * Check whether the certificate is missing or has expired
	 */
	private boolean isCertificateExpired() {
		// Starts as true, so a null certificate or either validity exception reports expired.
		boolean expired = true;

		try {
			if (null == certificate) {
				expired = true;
			} else {
				certificate.checkValidity();
				expired = false;
			}

		} catch (final CertificateNotYetValidException e) {
			expired = true;

		} catch (final CertificateExpiredException e) {
			expired = true;
		}
		return expired;
	}

	/**
	 * Calculate the number of days left before certificate expires
	 */
	private int getDaysUntilCertExpiry() {
		// If reading the certificate fails, the fallback of 30 is not below the warning threshold,
		// so no expiry warning is shown.
		long diff = 30l;
		try {
			diff = certificate.getNotAfter().getTime()
					- new Date().getTime();
			// 1000*60*60*24 = 86,400,000 ms per day. Long division truncates, so 10 days and 5
			// hours gives 10.
			diff = (diff / (1000 * 60 * 60 * 24));
		} catch (final Exception e) {
			AppLogger.error("MidavoPay", "Certificate not found ", e);
		}
		return (int) diff;

	}

	/**
	 * show the reactivate screen after pin entry for total 3 times
	 */
	final void showReactivateScreen() {
		// A blank layout stays behind the dialog. Reactivate builds the accept listener with
		// isForgotPassword true.
		setContentView(R.layout.blankscreen);

		showAlertMessage(
				this,
				null,
				getString(R.string.application_lock)
						+ BrandingSettings.getInstance().getServiceNumber(),
				new int[] { DialogInterface.BUTTON_POSITIVE,
						DialogInterface.BUTTON_NEUTRAL,
						DialogInterface.BUTTON_NEGATIVE },
				new String[] { getString(R.string.REACTIVATE),
						getString(R.string.DEMO_MODE), getString(R.string.CALL) },
				new DialogInterface.OnClickListener[] { createAcceptListener(true),
						demoModeListener, callListener }, cancelListener);

	}

	/**
	 * 
	 * show the locked screen after 15 consecutive wrong attempts
	 */
	private void showLockedScreen() {
		// Offers only a call button and no PIN form, so the lock can't be got past from here.
		setContentView(R.layout.blankscreen);

		showAlertMessage(
				this,
				null,
				getString(R.string.application_lock)
						+ BrandingSettings.getInstance().getServiceNumber(),
				new int[] { DialogInterface.BUTTON_NEUTRAL },
				new String[] { getString(R.string.CALL) },
				new DialogInterface.OnClickListener[] { callListener }, cancelListener);

	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		// Opens the sale screen without the isDemo extra that startLiveSale sets to false.
		case R.id.demo_login: { // demo
			final Intent liveCreditSaleIntent = new Intent(getApplication(),
					LiveCreditSaleActivity.class);
			startActivity(liveCreditSaleIntent);
			finish();
		}
			break;
		case R.id.done_login: { // login
			submitPin();
		}
			break;
		default:
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkBluetooth();

		// The order matters: permanent lock, then the timed lock, then the update prompt, then the
		// form.
		if (preferences != null) {
			final String lockattemptsForLock = preferences
					.getProperty("signin attempts for permanent lock");
			final Integer lockattempts = Integer.parseInt(lockattemptsForLock);

			// get current device time in milliseconds
			final Date now = new Date();
			final long ms = now.getTime();

			if (lockattempts >= 15) {

				showLockedScreen();

			} else {
				String sLockDate = preferences
						.getProperty("Locked Date");
				// A missing or blank lock time counts as 0, which makes the difference far larger
				// than the window, so there is no timed lock.
				if (null == sLockDate || sLockDate.trim().length() == 0) {
					sLockDate = "0";
				}
				final long lockDate = Long.parseLong(sLockDate);
				final long difference = ms - lockDate;

				// 15*60*1000 = 900,000 ms. A lock saved 10 minutes ago gives 600,000, which is
				// inside the window, so the reactivate dialog shows.
				if (difference < (15 * 60 * 1000)) {
					showReactivateScreen();
				} else {
					if ("Y".equalsIgnoreCase(preferences
							.getProperty("new version available"))) {
						setContentView(R.layout.blankscreen);
						// Both buttons share the same market listener.
						final DialogInterface.OnClickListener marketListener = new LoginMarketListener(
								this);
						showAlertMessage(
								this,
								getString(R.string.new_version_alert_title),
								getString(R.string.new_version_availability),
								new int[] { DialogInterface.BUTTON_POSITIVE,
										DialogInterface.BUTTON_NEGATIVE },
								new String[] {
										getString(R.string.GET_LATEST),
										getString(R.string.OK) },
								new DialogInterface.OnClickListener[] { marketListener,
										marketListener }, null);
					} else {
						initViews();
					}

				}
			}
		}
	}

	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		boolean retval = false;
		// Only an Enter key-down is handled. Key-up and other keys return false, so default
		// handling goes on.
		if ((KeyEvent.KEYCODE_ENTER == keyCode)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			switch (v.getId()) {
			case R.id.pin_login:
				submitPin();
				retval = true;
				break;
			default:
				retval = false;
				break;
			}
		}
		return retval;
	}

}
