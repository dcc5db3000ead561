/*
 * Screen where the customer signs on a SignatureCaptureView. Submit stores the drawing in the
 * object cache and in a private PNG file, then returns it as packed bit rows under
 * result_signature_bitmap with RESULT_OK. Clear wipes the canvas, the back key is swallowed, and
 * the options menu opens settings or about.
 */
package com.midavo.mobile.bams;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Activity which allows the capture of a signature.
 */
public class SignatureCaptureActivity
	extends AbstractActivity
	implements View.OnClickListener
{
	/**
	 * Created in onCreate and added as the first child of the canvas group.
	 */
	private SignatureCaptureView vsig = null;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sigcap_clear:
			this.vsig.clear();
			break;

		case R.id.sigcap_submit:
			// Both saves run before the result is built, so the cache and the file hold the same
			// drawing that is returned.
			this.vsig.saveToPreferences();
			this.vsig.saveToFile("signature-captured.png");

			Intent i = new Intent();
			// getBitmapRows(384) scales rows down to at most 384 pixels and never up; a canvas 768
			// pixels wide gives a ratio of 0.5, 48 bytes per row and half as many rows.
			i.putExtra("result_signature_bitmap", vsig.getBitmapRows(384));
			setResult(RESULT_OK, i);
			finish();
			break;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.midavo.mobile.bams.AbstractActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signcanvas);

		if(this.vsig == null) {
			this.vsig = new SignatureCaptureView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			// Weight 1 lets the view take the space the group's other children leave.
			params.weight = 1;
			this.vsig.setLayoutParams(params);
		}
		
		LinearLayout sigGroup = (LinearLayout)findViewById(R.id.signature_canvasGroup);
		sigGroup.addView(this.vsig, 0);
		
		Button button = (Button) findViewById(R.id.sigcap_submit);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.sigcap_clear);
		button.setOnClickListener(this);
		AbstractTransactionActivity.restartCurrentInactivityTimer();
	}

	/* (non-Javadoc)
	 * @see com.midavo.mobile.bams.AbstractActivity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.layout.options_menu, menu);
		return true;
	}

	/* (non-Javadoc)
	 * @see com.midavo.mobile.bams.AbstractActivity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Returning true consumes the back key, so it does not close this screen.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	/* (non-Javadoc)
	 * @see com.midavo.mobile.bams.AbstractActivity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AbstractTransactionActivity.restartCurrentInactivityTimer();
		switch (item.getItemId()) {
		case R.id.menu_settings:
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivityForResult(intent, 7);
			return true;

		case R.id.menu_about:
			intent = new Intent(this, AboutActivity.class);
			startActivityForResult(intent, 8);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
