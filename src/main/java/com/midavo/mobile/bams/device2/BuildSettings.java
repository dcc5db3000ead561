package com.midavo.mobile.bams.device2;

/**
 * Fixed at compile time; change buildType to switch between DEBUG and RELEASE.
 */
public final class BuildSettings {
	/**
	 * Build type of the application
	 */
	public static final BuildType buildType = BuildType.RELEASE;
}
