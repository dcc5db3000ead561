package com.jalvino.io;

import android.util.Log;

/**
 * Logcat output of the audio link, one level a method.
 */
public final class AppLog {

	public static void verbose(String tag, String message) {
		// A null message is logged as the text "null" rather than passed on as null.
		Log.v(tag, String.valueOf(message));
	}

	public static void debug(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void info(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void warn(String tag, String message) {
		Log.w(tag, String.valueOf(message));
	}

	public static void error(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}
}
