package com.midavo.mobile.bams.device2;

/**
 * Build type of the application
 */
public enum BuildType {
	/**
	 * BuildSettings.buildType holds one of these two values, chosen at compile time.
	 */
	DEBUG,
	RELEASE;
}
