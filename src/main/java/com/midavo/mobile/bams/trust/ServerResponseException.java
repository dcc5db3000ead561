/*
 * Checked exception with a message and a cause; SecureHttpClient.post throws it when reading the
 * reply fails.
 */
package com.midavo.mobile.bams.trust;

public class ServerResponseException extends Exception
{

	public ServerResponseException(final String detailMessage,
								   final Throwable throwable)
	{
		super(detailMessage, throwable);
	}

}
