package com.midavo.mobile.bams;

import android.app.Application;

/**
 * Application class used to maintain global application state.
 */

public class MidavoPay extends Application {
	/** initialize the thread id for main thread. */
	public static long threadId;
	/**
	 * Set only in onCreate, so this is null before the Application is created.
	 */
	private static Application instance = null;

	/**
	 * Gets the single instance of MidavoPay.
	 * 
	 * @return single instance of MidavoPay
	 */
	public final static Application getInstance() {
		return instance;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Records the main thread's id, since Application.onCreate always runs on the main thread.
		MidavoPay.threadId = Thread.currentThread().getId();
		instance = this;
	}
}
