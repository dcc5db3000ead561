package com.midavo.mobile.bams;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebViewClient;

import com.midavo.mobile.bams.branding.Company;
import com.midavo.mobile.bams.device.DeviceManager;
import com.midavo.mobile.bams.handler.PaymentWebViewClient;
import com.midavo.mobile.bams.security.SecurityUtils;
import com.midavo.mobile.bams.trust.SecureHttpClient;
import com.midavo.mobile.bams.trust.SignatureCaptureRequest;
import com.midavo.mobile.bams.trust.TrustStoreManager;
import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.device2.ErrorCode;
import com.midavo.mobile.bams.device2.DeviceUtils;
import com.midavo.mobile.bams.device2.ObjectCache;
import com.midavo.mobile.bams.device2.CertificateSources;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Displays the live merchant home page from the gateway.
 */
public class LiveCreditSaleActivity extends AbstractTransactionActivity {

	/**
	 * A simplified <code>WebViewClient</code> to override URL loading and direct the user to different part of the application.
	 */
	public static PaymentWebViewClient	liveWebClient;

	/**
	 * The current start url for the merchant.
	 */
	private String						startUrl			= null;

	/**
	 * Value indicating if this activity should run using demo specific configurations.
	 * 
	 * @see PaymentWebViewClient
	 */
	boolean								demoMode			= false;

	/**
	 * Confirmation listener that re-starts the application after a network unavailable event.
	 */
	private final DialogInterface.OnClickListener		networkErrorListener	= new LiveCreditSaleRestartListener(this);

	/**
	 * Message handler to handle communications with the web view thread.
	 * 
	 * @see PaymentWebViewClient
	 */
	final Handler						messageHandler				= new LiveCreditSaleHandler(this);

	/**
	 * The title bar's Menu and Exit Demo buttons, shown by {@link #updateNavigation(String)}.
	 */
	View navigationView, demoView;

	/**
	 * Uploads the captured signature for the receipt and returns the server response.
	 */
	static String uploadSignature(String receiptID) {
		String retval = "";

		try {
			SignatureCaptureRequest signatureCaptureRequest = new SignatureCaptureRequest();
			signatureCaptureRequest.setReceiptId(receiptID);
			signatureCaptureRequest.setDataType(1);
			signatureCaptureRequest.setUserName("Foo");
			signatureCaptureRequest.setImageExt("png");
			// Whatever bytes were last cached under this key are sent; nothing here checks that
			// they belong to this receipt.
			byte[] signatureBytes = (byte[]) ObjectCache.getInstance().get("CAPTURED_SIGNATURE_IMAGE_BYTES");
			signatureCaptureRequest.setSignatureData(signatureBytes);

			// Send it to server for upload
			retval = SecureHttpClient.getInstance().post(CertificateSources.getWebServiceUrl().toExternalForm(),
			                                             "SignatureCaptureService.svc/UploadSignatureCapture", signatureCaptureRequest.toXml());

		} catch (Exception e) {
			AppLogger.error("MidavoPay", "--getSignatureCaptureServiceResponse(Exception)--" + e.getMessage(), e);
		}

		// Any failure is logged and an empty string is returned, so callers cannot tell a failure
		// from an empty reply.
		return retval;
	}

	/**
	 * Shows errors using a specific retry.
	 * 
	 * @param retryListener
	 *            The <code>retryListener</code> to respond with.
	 * @param exitListener
	 *            The <code>exitListener</code> to respond with.
	 * @param title
	 *            The alert title.
	 * @param errorMsg
	 *            The alert message to display.
	 */
	private void showRetryDialog(DialogInterface.OnClickListener retryListener, DialogInterface.OnClickListener exitListener, String title, String errorMsg) {
		// Button order matters: BUTTON2 is paired with Exit and BUTTON3 with Retry, each taking
		// the listener at the same index.
		showAlertMessage(this, title, errorMsg, new int[] { Dialog.BUTTON2, Dialog.BUTTON3 }, new String[] { getString(R.string.EXIT), getString(R.string.RETRY) }, new DialogInterface.OnClickListener[] {
			exitListener, retryListener }, null);
	}

	/**
	 * Displays an <code>Ok</code> prompt with a specific listener.
	 * 
	 * @param okListener
	 *            The listener to respond.
	 * @param title
	 *            The dialog title.
	 * @param msgStr
	 *            The message to display.
	 */
	private void showOkDialog(DialogInterface.OnClickListener okListener, String title, String msgStr) {
		showAlertMessage(this, title, msgStr, new int[] { Dialog.BUTTON3 }, new String[] { getString(R.string.OK) }, new DialogInterface.OnClickListener[] { okListener }, null);
	}

	/**
	 * Shows the navigation view on inner pages; on the start pages it is hidden and, in demo mode, the demo view is shown.
	 * 
	 * @param url
	 *            The url of the current page.
	 */
	void updateNavigation(String url) {
		String lastPathSegment = Uri.parse(url).getLastPathSegment();

		// A null last segment, as for a bare host, counts as a start page and hides the navigation
		// view.
		if ((lastPathSegment != null) && !lastPathSegment.equalsIgnoreCase("Default.aspx")
		    && !lastPathSegment.equalsIgnoreCase("/") && !lastPathSegment.equalsIgnoreCase("ConfirmEula.aspx")
		    && !lastPathSegment.equalsIgnoreCase("default.htm")) {
			navigationView.setVisibility(View.VISIBLE);
		} else {
			navigationView.setVisibility(View.INVISIBLE);

			if (demoMode) {
				demoView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Handles a network error from the web view.
	 * 
	 * @param message
	 *            The network error message to display.
	 */
	protected final void handleNetworkError(Message message) {
		String errorMsg = ""; //$NON-NLS-1$

		if (message != null) {
			AppLogger.debug("MidavoPay", "Live site handling network error: " + message.arg1); //$NON-NLS-1$ //$NON-NLS-2$
			Bundle data = message.getData();
			errorMsg = data.getString("ERROR_STRING"); //$NON-NLS-1$
		}

		DialogInterface.OnClickListener exitListener = new LiveCreditSaleStartPageListener(this);
		DialogInterface.OnClickListener retryListener = new LiveCreditSaleReloadListener(this);

		showProgress(false);

		if (DeviceUtils.isNetworkAvailable(this)) {
			// RETRY gets the reload listener, which clears the error and fetches the failed page
			// again; EXIT gets the one that loads the start page.
			showRetryDialog(retryListener, exitListener, getString(R.string.ERROR), errorMsg);
		} else {

			// Here message is dereferenced without the null check used above, so a null message
			// reaching this branch throws.
			switch (message.arg1) {

				// An authentication error with no network is reported as a merchant-not-authorized
				// certificate error, with only an OK button.
				case WebViewClient.ERROR_AUTHENTICATION:
					ErrorCode certError = ErrorCode.ERROR_MERCHANT_NOT_AUTHORIZED;
					String msgStr = String.format(getString(R.string.client_certificate_error), certError.getCode(), Company.getInstance().getCompanyName());
					showOkDialog(exitListener, getString(R.string.ERROR), msgStr);
					break;

				default:
					showRetryDialog(retryListener, exitListener, getString(R.string.NETWORK_UNAVAILABLE), errorMsg);
					break;
			}
		}

	}

	/**
	 * Overrides the default implementation to allow for specific handling.
	 * 
	 * @param threadName
	 *            The name of the thread to handle.
	 * @param isAuthenticated postback results to the branding thread.
	 */
	@Override
	public final boolean handleResult(String threadName, boolean isAuthenticated) {
		boolean handled = false;

		if ("LIVE_SECURITY_THREAD".equals(threadName)) {
			if (isAuthenticated) {
				showProgress(false);

				// The chain must be marked validated before the live URL is reloaded.
				LiveCreditSaleActivity.liveWebClient.markChainValidated(true);

				webView.loadUrl(CertificateSources.getLiveUrl().toExternalForm());
			} else {
				// Failed authentication sends the user back to login and closes this activity.
				startActivity(new Intent(this, LoginActivity.class));
				finish();
			}
			handled = true;
		}

		return handled;

	}

	/**
	 * Addresses the <code>abstract</code> method from the parent class.
	 * 
	 * @return Returns the current start page for the merchant.
	 */
	@Override
	protected final String getStartUrl() {
		return startUrl;
	}

	/**
	 * Loads the start page for the merchant, through the web client when the user agent needs overriding.
	 */
	@Override
	protected final void loadStartPage() {
		liveWebClient.clearError();

		// Must stay consistent with the same override check in onCreate so both load paths behave
		// alike.
		if (PaymentWebViewClient.needsUserAgentOverride && !demoMode) {
			liveWebClient.shouldOverrideUrlLoading(webView, startUrl);
		} else {
			webView.loadUrl(startUrl);
		}

	}

	/**
	 * Implements the <code>abstract</code> method to handle any pre-loading actions required. Here it starts the
	 * signature capture.
	 * 
	 **/
	@Override
	protected final void prepare() {

		restartInactivityTimer();

		// prompts for signature
		Intent intent = new Intent();
		intent.putExtra("isDemo", false);
		intent.setClass(getApplicationContext(), SignatureCaptureActivity.class);

		// Request code 1 is the signature capture, matched in onActivityResult.
		startActivityForResult(intent, 1);
	}

	/**
	 * Handles the signature capture result.
	 * 
	 * @see <code>Activity#onActivityResult(int, int, Intent)</code>
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		switch (requestCode) {
			case 1:
				if ((resultCode == RESULT_OK) && (data != null)) {
					Bundle extras = data.getExtras();

					if (extras != null) {
						final ArrayList<?> bitmap = (ArrayList<?>) extras.getSerializable("result_signature_bitmap");

						if (bitmap != null) {
							ObjectCache.getInstance().put("CURRENT_DRAWN_SIGNATURE", bitmap);
						}
					}
					String receiptID = receiptInjector.getReceiptID();
					if ((receiptID != null) && (receiptID.length() > 0)) {
						// The upload runs off the UI thread and only when a non-empty receipt ID
						// exists.
						new Thread(new SignatureUploadTask(this, receiptID)).start();
					}
				}
				// if there is a printer device and a printer is set, run the printer task on the UI thread
				if ((receiptInjector.getDevice() != null) && receiptInjector.getDevice().contains("Printer")
				    && (DeviceManager.getInstance().getPrinter() != null)) {
					runOnUiThread(new LiveCreditSaleSendMessageTask(this));
				}
				break;
		}
	}

	/**
	 * Invoked when user presses the hard <code>Back</code> key.
	 * 
	 * @see <code>PaymentWebViewClient</code>
	 */
	@Override
	public void onBackPressed() {

		try {

			// attempt to cancel this web client
			if (liveWebClient != null) {
				liveWebClient.cancelLoading();
				// The client's webView reference is cleared before the view is destroyed.
				liveWebClient.webView = null;

				if (webView != null) {
					webView.stopLoading();
					webView.destroy();
					webView = null;
				}

			}

		} catch (Throwable e) {
			// eat this exception since we are exiting the activity
		}

		// Disabled before exit so the inactivity timer cannot fire while shutting down.
		AbstractActivity.inactivityEnabled = false;

		shutdownReader();

		exitApp();
	}

	/**
	 * Sets up this activity; outside demo mode it installs the saved client certificate for the web view connections.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navigationView = menuButton;
		demoView = exitButton;

		Window window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (savedInstanceState != null) {
			// On recreation from saved state the web view is not set up again; only the failure
			// view is hidden.
			showFailure(false);

		} else {
			webView.addJavascriptInterface(new TextInputHelper(this), "SOFTKEYBOARD");

			final PaymentWebViewClient client = new PaymentWebViewClient(this, messageHandler);
			webView.setWebViewClient(client);
			liveWebClient = client;

			// With no "isDemo" extra the activity defaults to demo mode.
			demoMode = getIntent().getBooleanExtra("isDemo", true); //$NON-NLS-1$
			if (!demoMode) {
				// enable the inactivity listener
				inactivityEnabled = true;
				restartInactivityTimer();

				showProgress(false);
				if (!DeviceUtils.isNetworkAvailable(this)) {
					showOkDialog(networkErrorListener, getString(R.string.NETWORK_UNAVAILABLE), getString(R.string.check_network_connection));
					// Returns early, so startUrl stays null and no page is loaded until the
					// network listener restarts.
					return;
				}
				showProgress(true);
                if (!PaymentWebViewClient.needsUserAgentOverride) {
                    /*
                     * Below, we pick up the saved client certificate.
                     */
                    try {
                        InputStream clientCertInput = getApplicationContext().openFileInput("clientcert.p12"); // saved client certificate

                        // we no longer need to keep a human entered pin or password cached
                        String savedPin = (String) ObjectCache.getInstance().remove("SIGN_IN_PIN_FOR_LIVE");

                        try {
                            Context context = MidavoPay.getInstance();
                            KeyManagerFactory kmFactory;

                            int rootCA;
                            int intermediateCA;

                            if (CertificateSources.isLive()) {
                                // set the default to production certificate
                                rootCA = R.raw.production_root;
                                intermediateCA = R.raw.production_intermediate;

                            } else {
                                // set the default to development certificate
                                rootCA = R.raw.dev_root;
                                intermediateCA = R.raw.dev_intermediate;
                            }

                            CertificateFactory cf = CertificateFactory.getInstance("X.509");

                            Resources resources = context.getResources();

                            InputStream caInput = resources.openRawResource(rootCA);
                            X509Certificate rootCert = (X509Certificate) cf.generateCertificate(caInput);

                            caInput = resources.openRawResource(intermediateCA);
                            X509Certificate intermediateCert = (X509Certificate) cf.generateCertificate(caInput);

							/* Create a KeyStore for the client certificate */
                            kmFactory = KeyManagerFactory.getInstance("X509"); //$NON-NLS-1$
                            KeyStore clientAuthStore = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$

                            // The PKCS12 store password is the SHA-256 hex of the saved pin, so a
                            // missing pin makes loading fail.
                            clientAuthStore.load(clientCertInput, SecurityUtils.sha256Hex(savedPin).toCharArray()); //$NON-NLS-1$
                            // The key password passed here must match the one used when the client
                            // certificate file was saved.
                            kmFactory.init(clientAuthStore, SecurityUtils.generatePassword("KEY_MANAGER", 8).toCharArray()); //$NON-NLS-1$
                            // The stream is closed only on success; any exception before this
                            // point leaves it open.
                            clientCertInput.close();

                            // The CA entries are added after kmFactory.init, so they reach only
                            // the store itself, not the key manager built from it.
                            clientAuthStore.setCertificateEntry("root", rootCert); //$NON-NLS-1$
                            clientAuthStore.setCertificateEntry("intermediate", intermediateCert); //$NON-NLS-1$

                            // add custom trust manager
                            String host = Uri.parse(CertificateSources.getLiveUrl().toExternalForm()).getHost();
                            // The trust manager is built for the live URL's host only.
                            TrustManager tm = TrustStoreManager.getTrustManager(host, true);

                            TrustManager[] trustAllCerts = new TrustManager[] { tm };

                            SSLContext sslcontext = SSLContext.getInstance("TLS"); //$NON-NLS-1$
                            sslcontext.init(kmFactory.getKeyManagers(), trustAllCerts, new SecureRandom());

                            // set the socket factory of the web view connections via reflection
                            Field field;
                            Field[] fields;

                            // HttpsConnection is a hidden platform class; if it is absent, the
                            // resulting ClassNotFoundException is logged and the web view keeps
                            // its default socket factory.
                            Class<?> clazz = Class.forName("android.net.http.HttpsConnection"); //$NON-NLS-1$
                            fields = clazz.getDeclaredFields();

                            for (int i = 0; i < fields.length; i++) {

                                field = fields[i];

                                if (field.getName().equals("mSslSocketFactory")) { //$NON-NLS-1$
                                    field.setAccessible(true);
                                    // The field is static, so passing null as the target sets it
                                    // for every HttpsConnection in the process.
                                    field.set(null, sslcontext.getSocketFactory());
                                }
                            }

                        } catch (ClassNotFoundException e) {
                            AppLogger.error("MidavoPay", "--setClientCertificateConnectionPicker-- Class not found", e); //$NON-NLS-1$ //$NON-NLS-2$
                        } catch (IllegalArgumentException e) {
                            AppLogger.error("MidavoPay", "--setClientCertificateConnectionPicker-- IllegalArgumentException", e); //$NON-NLS-1$ //$NON-NLS-2$
                        } catch (IllegalAccessException e) {
                            AppLogger.error("MidavoPay", "--setClientCertificateConnectionPicker-- IllegalAccessException", e); //$NON-NLS-1$ //$NON-NLS-2$
                        } catch (NoSuchAlgorithmException e) {
                            AppLogger.error("MidavoPay", "--setClientCertificateConnectionPicker-- NoSuchAlgorithmException", e); //$NON-NLS-1$ //$NON-NLS-2$
                        } catch (KeyStoreException e) {
                            AppLogger.error("MidavoPay", "--setClientCertificateConnectionPicker-- KeyStoreException", e); //$NON-NLS-1$ //$NON-NLS-2$
                        } catch (CertificateException e) {
                            AppLogger.error("MidavoPay", "--setClientCertificateConnectionPicker-- CertificateException", e); //$NON-NLS-1$ //$NON-NLS-2$
                        } catch (IOException e) {
                            AppLogger.error("MidavoPay", "--setClientCertificateConnectionPicker-- IOException", e); //$NON-NLS-1$ //$NON-NLS-2$
                        } catch (UnrecoverableKeyException e) {
                            AppLogger.error("MidavoPay", "--setClientCertificateConnectionPicker-- UnrecoverableKeyException", e); //$NON-NLS-1$ //$NON-NLS-2$
                        } catch (KeyManagementException e) {
                            AppLogger.error("MidavoPay", "--setClientCertificateConnectionPicker-- KeyManagementException", e); //$NON-NLS-1$ //$NON-NLS-2$
                        }

                    } catch (Exception e) {
                        AppLogger.error("MidavoPay", "onCreate--ConnectionPick error- " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                // Set after any certificate failure as well, so the live page is still attempted.
                this.startUrl = (CertificateSources.getLiveUrl().toExternalForm());

			} else {
				showProgress(false);

				startUrl = MidavoPay.getInstance().getString(R.string.demo_start_page); //$NON-NLS-1$
			}

			// load through the web client when the user agent needs overriding
			if (PaymentWebViewClient.needsUserAgentOverride && !demoMode) {
				liveWebClient.shouldOverrideUrlLoading(webView, startUrl);
			} else {
				// load start page directly
				webView.loadUrl(startUrl);

				if (demoMode) {
					// This value is used for main menu navigation during demo runtime
					startUrl = MidavoPay.getInstance().getString(R.string.demo_menu_page); //$NON-NLS-1$
				}
			}

		}

	}

	/**
	 * Shows the progress message again when the activity restarts.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// The progress indicator is shown on every restart.
		showProgress(true);
	}

	/**
	 * Activity is not visible. Stop web view loading resources to prevent memory leaks.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (webView != null) {
			// Stops loading only; the web view itself is destroyed only in onBackPressed.
			webView.stopLoading();
		}
	}

}
