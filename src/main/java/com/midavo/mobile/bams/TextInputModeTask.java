/*
 * Sets the keyboard options of the WebView's active text field by reading the private WebView
 * field mWebTextView through reflection. After a short wait it sets the Go action and, for number
 * or tel inputs, the phone input type. It then restarts input so the keyboard picks up the change.
 * Any reflection failure or interruption is logged and leaves the field unchanged.
 */
package com.midavo.mobile.bams;

import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.midavo.mobile.bams.device2.AppLogger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**
 * Runnable object, which adjust mode of textbox to give correct input mode.
 */
final class TextInputModeTask implements Runnable {
	final TextInputHelper inputHelper;

	TextInputModeTask(
			final TextInputHelper textInputHelper) {
		inputHelper = textInputHelper;
	}
	
	public final void run() {
		try {
			// Waits 50 ms before the field is read; an interrupt here skips every change and is
			// only logged.
			Thread.sleep(50);
			// Where the platform WebView has no such field, NoSuchFieldException is caught and
			// logged and nothing changes.
			final Field webTextViewField = Class.forName(
					"android.webkit.WebView").getDeclaredField("mWebTextView");
			webTextViewField.setAccessible(true);
			// Methods are looked up on the field's declared type, not on View, so the text view's
			// own setters are found.
			final Class<?> webTextViewClass = webTextViewField.getType();

			final View webTextView = (View) webTextViewField
					.get(inputHelper.activity.webView);
			// When the field is null there is no text view to adjust, and the run ends silently.
			if (webTextView != null) {
				// set to return a "Go" button on keyboard
				webTextViewClass.getMethod("setImeOptions", int.class)
						.invoke(webTextView, EditorInfo.IME_ACTION_GO);
				// if number or tel, use the phone input type
				if ("number".equalsIgnoreCase(inputHelper.inputType)
						|| "tel"
								.equalsIgnoreCase(inputHelper.inputType)) {
					// The check ignores case, so NUMBER or Tel also qualify; a null inputType
					// matches neither and keeps the current input type.
					webTextViewClass.getMethod("setInputType", int.class)
							.invoke(webTextView,
									InputType.TYPE_CLASS_PHONE);
				}
				// Restarting input makes the input method reread the new action and input type for
				// this view.
				inputHelper.inputMethodManager
						.restartInput(webTextView);
			}
		} catch (final IllegalArgumentException e) {
			AppLogger.error("MidavoPay",
					"Error setting mode of textbox.", e);
		} catch (final IllegalAccessException e) {
			AppLogger.error("MidavoPay",
					"Error setting mode of textbox.", e);
		} catch (final InvocationTargetException e) {
			AppLogger.error("MidavoPay",
					"Error setting mode of textbox.", e);
		} catch (final InterruptedException e) {
			AppLogger.error("MidavoPay",
					"Error setting mode of textbox.", e);
		} catch (final ClassNotFoundException e) {
			AppLogger.error("MidavoPay",
					"Error setting mode of textbox.", e);
		} catch (final SecurityException e) {
			AppLogger.error("MidavoPay",
					"Error setting mode of textbox.", e);
		} catch (final NoSuchFieldException e) {
			AppLogger.error("MidavoPay",
					"Error setting mode of textbox.", e);
		} catch (final NoSuchMethodException e) {
			AppLogger.error("MidavoPay",
					"Error setting mode of textbox.", e);
		}
	}
}
