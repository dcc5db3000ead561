/*
 * Checks the certificate of each page the WebView finishes loading, and shows a certificate error
 * on the activity when the check fails. In test-run builds, onPageFinished first parses a bundled
 * X.509 certificate and passes it to isCertificateKnown, ignoring the result. In live mode it then
 * validates the view's certificate against the page's URL.
 */
package com.midavo.mobile.bams.handler;

import android.app.Activity;
import android.content.res.Resources;
import android.net.http.SslCertificate;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.midavo.mobile.bams.MidavoPay;
import com.midavo.mobile.bams.R;
import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.device2.BuildFlavor;
import com.midavo.mobile.bams.device2.CertificateValidator;
import com.midavo.mobile.bams.device2.CertificateSources;
import com.midavo.mobile.bams.device2.ConnectionInfo;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateWebViewClient extends WebViewClient {
	private static boolean certificateWarned = false;
	public Activity activity;

	public CertificateWebViewClient(Activity context) {
		AppLogger.debug("MidavoWebViewClient", "Overloaded Constructor called");
		this.activity = context;
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);
		// Without braces, this condition guards the whole try/catch. A parse failure is only
		// printed and never stops the live check below.
		if (CertificateSources.getBuildType() == BuildFlavor.DEVELOPMENTRUNTESTS)
			try {
				final Resources resources = MidavoPay.getInstance().getResources();
				final InputStream caInput = resources.openRawResource(R.raw.invalid_test_certificate);
				final CertificateFactory cf = CertificateFactory.getInstance("X.509");
				final X509Certificate ca = (X509Certificate) cf.generateCertificate(caInput);
				CertificateValidator.isCertificateKnown(new SslCertificate(ca), ConnectionInfo.MAPRIVAPAYCOM);
			} catch (final CertificateException e) {
				e.printStackTrace();
			}
		if (CertificateSources.isLive()) {
			URL lUrl = null;
			try {
				lUrl = new URL(url);
			} catch (final MalformedURLException e) {
				AppLogger.debug("MidavoWebViewClient", "Malformed URL: " + url);
			}
			// lUrl stays null when the URL failed to parse, and that null is passed on. Pages
			// whose getCertificate returns null never show the error.
			if (view.getCertificate()!=null && (!CertificateValidator.isHostCertificateValid(view.getCertificate(), lUrl) || certificateWarned)) {
				CertificateValidator.showCertificateError(activity);
			}
		}
	}
}
