/*
 * Checked exception that carries no message or cause.
 */
package com.dalravik.modem.autoconfig;

public final class ConfigAbortException extends Exception {

	public ConfigAbortException() {
		super();
	}
}
