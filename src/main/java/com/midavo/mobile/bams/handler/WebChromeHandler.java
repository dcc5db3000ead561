package com.midavo.mobile.bams.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.midavo.mobile.bams.AbstractWebActivity;
import com.midavo.mobile.bams.LiveCreditSaleActivity;
import com.midavo.mobile.bams.R;
import com.midavo.mobile.bams.device2.AppLogger;

/**
 * Shows page console output, JavaScript alerts, load progress, page icons and titles in the
 * hosting activity.
 */
public final class WebChromeHandler extends WebChromeClient {

	private String title;
	private AbstractWebActivity activity;
	private WebView webView;

	/**
	 * Only an AbstractWebActivity is kept; any other activity leaves the field null, and the
	 * alert, progress, icon and title callbacks then dereference null.
	 */
	public WebChromeHandler (Activity activity){
		if (activity instanceof AbstractWebActivity) {

			this.activity = (AbstractWebActivity) activity;
		}
	}
	
	@Override
	public final boolean onConsoleMessage(ConsoleMessage cm) {
        String url = "";
		// webView is set only by onProgressChanged, so messages logged before the first progress
		// report show an empty url.
		if (webView!=null)
			url= webView.getUrl();

		AppLogger.debug("MidavoPay", "JavaScript message " + cm.message()
                + " -- From line " + cm.lineNumber() + " of " + cm.sourceId()
                + " url = " + url);
		// Returning true marks the message as handled.
		return true;
	}

	@Override
	public final boolean onJsAlert(final WebView view, final String ttl,
			final String msg, final JsResult result) {

		AppLogger.debug("MidavoPay", "Java Script Alert - " + msg);
		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		// Once a page title has been received it overrides the title the alert supplies, so alerts
		// show the page name.
		if (title != null) {

			alertDialog.setTitle(title);
		} else {

			alertDialog.setTitle(ttl);
		}
		alertDialog.setMessage(msg);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
				activity.getString(R.string.OK), new JsAlertConfirmListener(this,result));
		alertDialog.setCancelable(false);
		alertDialog.show();
		// Returning true means this dialog owns the alert; the page stays blocked until the result
		// is confirmed by the OK button, which is the only way to leave the dialog.
		return true;
	}

	@Override
	public final void onProgressChanged(final WebView view, final int progress) {

		this.webView = view;
		AppLogger.debug("MidavoPay-", "PROGRESS - " + progress);
		// Make the bar disappear after URL is loaded
		if (progress < 100) {

			if (activity.progressBar != null)
                activity.progressBar.setVisibility(ProgressBar.VISIBLE);

			if (activity.menuButton != null)
                activity.menuButton.setVisibility(View.INVISIBLE);
			if (activity.exitButton != null)
                activity.exitButton.setVisibility(View.INVISIBLE);
		} else if (activity.progressBar != null)
            activity.progressBar.setVisibility(ProgressBar.INVISIBLE);
	}

	@Override
	public final void onReceivedIcon(final WebView webView, final Bitmap bitmap) {
		AppLogger.debug("MidavoPay-", "ICON - " + bitmap);
		activity.setFeatureDrawable(Window.FEATURE_LEFT_ICON, new BitmapDrawable(
				bitmap));
	}

	@Override
	public final void onReceivedTitle(final WebView view, final String ttl) {

        AppLogger.debug("MidavoPay-", "TITLE - " + ttl);
        // This title means the page needs a client certificate, which this
        // client does not handle; go back and hand the URL to the
        // certificate-aware client so it loads the page again.
        if (ttl.contains("requires a client certificate")) {

            AppLogger.debug("MidavoPay", "Emergency catch-all that will catch whatever page didnt load because of certificates and force a reload with certificates");
            // Read the URL before stopping and going back, since goBack changes what getUrl
            // returns.
            String url = view.getUrl();
            view.stopLoading();
            view.goBack();
            LiveCreditSaleActivity.liveWebClient.shouldOverrideUrlLoading(view,
                    url);
        } else {
            // Stored so later JavaScript alerts carry this title.
            activity.setTitle(ttl);
            title = ttl;
        }
	}
}
