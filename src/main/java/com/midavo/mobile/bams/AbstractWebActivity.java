package com.midavo.mobile.bams;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ProgressBar;

import com.midavo.mobile.bams.handler.CertificateWebViewClient;

/**
 * A base activity that supports the optional option menu and exit button on the
 * title bar
 * 
 */
public class AbstractWebActivity extends AbstractActivity {
	public Button menuButton;
	public Button exitButton;
	protected CertificateWebViewClient webHandler;
	public ProgressBar progressBar;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The client is created after the base onCreate, and subclasses can use it once their
		// super.onCreate returns.
		webHandler = new CertificateWebViewClient(this);
	}
}
