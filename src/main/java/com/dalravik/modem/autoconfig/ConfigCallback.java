package com.dalravik.modem.autoconfig;

/**
 * Receives the outcome and progress of an AutoConfigThread; calls come from the search thread when
 * it runs detached.
 */
public interface ConfigCallback {
	/**
	 * Called upon successful completion / pass of the auto config process. If called with a null
	 * <code>AutoConfigResult</code>, the process has failed.
	 * 
	 * @param autodetect
	 *            The audio config that was used; null if failure
	 */
	public void onConfigured(AutoConfigResult autodetect);

	/**
	 * Called to update the calling thread on progress
	 * 
	 * @param progress
	 *            The progress to report (out of 100)
	 */
	public void onProgress(int progress);
}
