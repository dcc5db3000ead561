package com.midavo.mobile.bams;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * Handler for proper text input with main activity.
 */
final class TextInputHelper {
	/**
	 * This is the input type of the text field that has focus. A value of "number" or "tel"
	 * switches the keyboard to phone input.
	 */
	String inputType;

	final InputMethodManager inputMethodManager;

	final LiveCreditSaleActivity activity;

	/**
	 * This is the task that adjusts the keyboard of the web text field.
	 */
	private final Runnable restartRunnable;

	/**
	 * Constructs a new <code>TextInputHelper</code> for the credit sale activity
	 * provided.
	 * 
	 * @param liveCreditSaleActivity
	 *            the credit sale activity to make new <code>TextInputHelper</code>
	 *            object.
	 */
	TextInputHelper(final LiveCreditSaleActivity liveCreditSaleActivity) {
		activity = liveCreditSaleActivity;
		// The input method manager is fetched once here and reused every time input is restarted.
		inputMethodManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		restartRunnable = new TextInputModeTask(this);
	}

}
