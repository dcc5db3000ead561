/*
 * Hosts the signup web page. When offline, onCreate shows a network-unavailable alert. Otherwise
 * it enables JavaScript, attaches SignupScriptInjector as SCRIPT_INTERFACE, and starts the signup
 * URL through PaymentWebClient, which is given SignupHandler. handleResult answers
 * SIGNUP_SECURITY_THREAD by stopping the client and queuing SignupUrlLoader on success, or by
 * returning to the welcome screen on failure. The back key tears down the web view and ends the
 * process.
 */
package com.midavo.mobile.bams;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.midavo.mobile.bams.handler.PaymentWebClient;
import com.midavo.mobile.bams.handler.SignupScriptInjector;
import com.midavo.mobile.bams.handler.WebChromeHandler;
import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.device2.DeviceUtils;
import com.midavo.mobile.bams.device2.CertificateSources;

public class SignupActivity extends AbstractWebActivity {
    /**
     * OK listener for the offline alert shown in onCreate.
     */
    private final DialogInterface.OnClickListener okListener = new SignupFinishListener(this);
    /**
     * Given to PaymentWebClient in onCreate as its message target.
     */
    private final Handler messageHandler = new SignupHandler(SignupActivity.this);
    public WebView webView;
    public WebChromeHandler chromeClient;
    /**
     * Static, so it outlives any one instance; onKeyDown clears its activity reference before
     * destroying the view.
     */
    public static PaymentWebClient webViewClient;

    /**
     * Shows the network error dialog; the message, if given, supplies the error text.
     */
    static void showNetworkError(final SignupActivity activity, final Message message) {
        // Starts as the generic network text; a non-null message replaces it with its ERROR_STRING
        // extra, which is null if the bundle lacks that key.
        String errorText = activity.getString(R.string.check_network_connection);

        if (message != null) {
            AppLogger.debug("CardTerminal", "Signup handling network error: " + message.arg1);
            errorText = message.getData().getString("ERROR_STRING");
        }
        final DialogInterface.OnClickListener networkOkListener = new SignupCancelListener(activity);
        final DialogInterface.OnClickListener retryListener = new SignupRetryListener(activity);
        // Arrays are matched by index: negative labelled RETRY runs SignupRetryListener, neutral
        // labelled OK runs SignupCancelListener.
        activity.showAlertMessage(activity,
            activity.getString(R.string.NETWORK_UNAVAILABLE),
            errorText,
            new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL},
            new String[]{activity.getString(R.string.RETRY), activity.getString(R.string.OK)},
            new DialogInterface.OnClickListener[]{retryListener, networkOkListener},
            null);
    }

    @Override
    public final boolean handleResult(final String name, final boolean result) {
        // Only SIGNUP_SECURITY_THREAD is claimed; for any other name it returns false without
        // calling the superclass.
        boolean retVal = false;

        if("SIGNUP_SECURITY_THREAD".equals(name)) {
            if(result) {
                webViewClient.markStopped(true);
                runOnUiThread(new SignupUrlLoader(this));
            }
            else {
                // A failed check abandons signup for the welcome screen.
                startActivity(new Intent(this, WelcomeActivity.class));
                finish();
            }
            retVal = true;
        }
        return retVal;
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.webview);
        DeviceUtils.setupTitleBar(this);
        progressBar = (ProgressBar) getWindow().findViewById(R.id.ProgressBar);
        progressBar.setVisibility(View.INVISIBLE);
        webView = (WebView) findViewById(R.id.webView);
        // Hidden until the network check passes, so when offline only the alert shows.
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(webHandler);
        if(!DeviceUtils.isNetworkAvailable(this)) {
            showAlertMessage(this,
                getString(R.string.NETWORK_UNAVAILABLE),
                getString(R.string.check_network_connection),
                new int[]{AlertDialog.BUTTON_NEUTRAL},
                new String[]{getString(R.string.OK)},
                new DialogInterface.OnClickListener[]{okListener},
                null);
        }
        else {
            webView.setVisibility(View.VISIBLE);
            final WebSettings webSettings = webView.getSettings();

            webSettings.setJavaScriptEnabled(true);
            // Caching is off, so each visit loads the signup page from the network.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            final SignupScriptInjector scriptInjector = new SignupScriptInjector(this);
            // Exposes SignupScriptInjector to page JavaScript as window.SCRIPT_INTERFACE.
            webView.addJavascriptInterface(scriptInjector, "SCRIPT_INTERFACE");
            webView.setWebChromeClient(chromeClient = new WebChromeHandler(this));
            webView.setWebViewClient(webViewClient = new PaymentWebClient(this, messageHandler));
            // The first page is requested through the client's shouldOverrideUrlLoading, not
            // webView.loadUrl, so the client's own URL handling decides how the signup URL loads.
            webViewClient.shouldOverrideUrlLoading(webView, CertificateSources.getSignupUrl().toExternalForm());
            webView.setScrollbarFadingEnabled(true);
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // the back key tears down the web view and ends the whole process
                try {
                    // Teardown errors are swallowed, so finish and the process kill always run.
                    if (webViewClient != null) {
                        webViewClient.stop();
                        if (webView != null) {
                            webViewClient.activity = null;
                            webView.stopLoading();
                            webView.destroy();
                            webView = null;
                        }
                    }
                }
                catch (Throwable t) {}

                finish();
                Process.killProcess(Process.myPid());
                System.exit(0);

                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop only halts loading; the view survives, unlike on the back-key path, which
        // destroys it.
        if (webView != null) {
            webView.stopLoading();
        }
    }
}
