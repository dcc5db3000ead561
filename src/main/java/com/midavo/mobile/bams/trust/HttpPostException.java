/*
 * Checked exception with a message and a cause; SecureHttpClient.post throws it to wrap an
 * SSLException.
 */
package com.midavo.mobile.bams.trust;

public class HttpPostException extends Exception {

	public HttpPostException(final String detailMessage,
							 final Throwable throwable)
	{
		super(detailMessage, throwable);
	}
	

}
