/*
 * Collects an activation key and hands it to ActivationActivity. The activity registers itself as
 * the key field's text watcher: each edit first records the pre-edit text in beforeTextChanged,
 * then the edited text in onTextChanged, and afterTextChanged then asks the shared HyphenFormatter
 * to reformat the whole field. The Done button passes the field's current text as an intent extra
 * and closes this screen.
 */
package com.midavo.mobile.bams;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.midavo.mobile.bams.device2.HyphenFormatter;

/**
 * The Class ActivationKeyPromptActivity.
 */
public class ActivationKeyPromptActivity extends AbstractActivity
		implements TextWatcher, View.OnClickListener {

	/** The formatter used to format the activation key. */
	private HyphenFormatter keyFormatter;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public void afterTextChanged(final Editable editable) {
		final EditText editText = (EditText) findViewById(R.id.key_activation_prompt);
		final String currentText = editText.getText().toString();
		final String formattedText = keyFormatter.formatText(currentText);

		// Rewriting the text fires the watcher callbacks again; this check ends that loop once the
		// formatter returns the text unchanged.
		if (!currentText.equals(formattedText)) {
			editText.setTextKeepState(formattedText);
			// After a rewrite, the cursor always goes to the end, even if the edit was in the
			// middle.
			editText.setSelection(editText.getText().toString().length());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence,
	 * int, int, int)
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		final EditText editText = (EditText) findViewById(R.id.key_activation_prompt);
		final String currentText = editText.getText().toString();
		// Runs before the edit is applied, so currentText is the old text; count is the number of
		// characters replaced and after is their replacement length, e.g. a single backspace gives
		// count 1, after 0.
		keyFormatter.noteDeletion(currentText, count, after);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View view) {

		switch (view.getId()) {
		case R.id.done_activation_prompt:
			Intent activateintent = new Intent();
			activateintent.setClass(this, ActivationActivity.class);
			// Sent exactly as typed, possibly empty; ActivationActivity treats an empty key like a
			// missing one and sends the phone number instead.
			activateintent.putExtra("com.midavo.mobile.bams.activationKey",
					((EditText) findViewById(R.id.key_activation_prompt))
							.getText().toString());
			startActivity(activateintent);
			finish();
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activation_key_prompt);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar);
		// Created before the watcher is registered, because every watcher callback dereferences
		// it.
		keyFormatter = new HyphenFormatter();
		((Button) findViewById(R.id.done_activation_prompt))
				.setOnClickListener(this);
		((EditText) findViewById(R.id.key_activation_prompt))
				.addTextChangedListener(this);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int,
	 * int, int)
	 */
	@Override
	public void onTextChanged(final CharSequence s, final int start,
			final int before, final int count) {
		final EditText editText = (EditText) findViewById(R.id.key_activation_prompt);
		final String currentText = editText.getText().toString();
		// Receives the text with the edit applied, before afterTextChanged reformats it.
		keyFormatter.noteInsertion(currentText);
	}
}
