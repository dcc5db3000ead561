package com.midavo.mobile.bams.device2;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A Toast that will be automatically cancelled when either a new Toast gets
 * displayed (singleton) or its duration expires
 */
public final class TimedToast implements Runnable {
	/** Toast message time duration, -1 for no limit */
	private static long durationMillis = -1;
	/** Currently displayed Toast */
	private static Toast toast = null;
	/** Background thread to manage the Toast */
	private static Thread thread = null;
	/** Whether the Toast thread should keep running */
	private static boolean running = false;
	/**
	 * All state is static and shared, so a new TimedToast replaces the previous one's message,
	 * duration and thread.
	 */
	private static String message = null;

	/**
	 * Displays a Toast popup for the given time duration, cancelling any
	 * previously displayed one.
	 * 
	 * @param activity
	 * @param layoutId
	 * @param containerViewId
	 * @param textViewId
	 * @param messageId
	 * @param durationMillis
	 */
	public TimedToast(Activity activity, final int layoutId,
			final int containerViewId, final int textViewId,
			final int messageId, final long durationMillis) {
		final LayoutInflater inflater = LayoutInflater.from(activity);
		if (null != inflater) {
			final View layout = inflater.inflate(layoutId, null);
			if (null != layout) {
				final View view = layout.findViewById(containerViewId);
				if (null != view) {
					final TextView tv = (TextView) layout
							.findViewById(textViewId);
					if (null != tv) {
						// State is changed only when every view resolves; otherwise nothing is
						// shown and any earlier toast keeps running.
						TimedToast.durationMillis = durationMillis;
						TimedToast.message = activity.getString(messageId);
						tv.setText(message);
						// cancel() joins the old thread before thread is reassigned and running is
						// set back to true. In the other order, the new toast would stop at once.
						TimedToast.cancel();
						AppLogger.debug("MidavoPay",
								"Toast displaying new content '" + message
								+ "'");
						running = true;
						toast = new Toast(activity.getApplicationContext());
						// A short toast is re-shown every 200 ms by run(), which keeps it visible
						// for durationMillis.
						toast.setDuration(Toast.LENGTH_SHORT);
						if (null != view) {
							toast.setView(view);
						}
						// Display the Toast
						toast.show();
						// Start the thread that will maintain the toast
						// displayed for all the requested time
						thread = new Thread(this);
						thread.start();
						// Center the Toast vertically
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					}
				}
			}
		}
	}

	/**
	 * Static method to be called to ensure a single Toast is opened at any time
	 */
	public static void cancel() {
		AppLogger.debug("MidavoPay", "Toast thread stop()");
		running = false;
		try {
			if (null != toast) {
				toast.cancel();
			}
		} catch (final Throwable throwable) {
		}
		try {
			if (null != thread) {
				thread.interrupt();
				// join() blocks the caller until run() returns; the interrupt cuts its sleep
				// short.
				thread.join();
			}
		} catch (final Throwable throwable) {
		}
		AppLogger.debug("MidavoPay", "Toast thread stop() done");
	}

	/**
	 * Runs the Toast thread
	 */
	@Override
	public final void run() {
		AppLogger.debug("MidavoPay", "Toast thread started");
		// -1 loops until cancel(). Otherwise endTime is now plus the duration; for example, 3000
		// ms gives about 15 show() calls at 200 ms.
		long endTime = durationMillis;
		if (durationMillis != -1) {
			endTime = System.currentTimeMillis() + durationMillis;
		}
		while (running
				&& (durationMillis == -1 || System.currentTimeMillis() < endTime)) {
			toast.show();
			try {
				Thread.sleep(200);
			} catch (final Throwable throwable) {
				// An interrupt from cancel() ends the loop at once.
				break;
			}
		}
		AppLogger.debug("MidavoPay", "Toast thread terminating");
	}
}
