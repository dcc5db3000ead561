/*
 * Posts XML bodies over HTTPS through a lazily created singleton and returns the whole reply as a
 * string. Before connecting, each call builds a TLS context around the trust manager that
 * TrustStoreManager gives for the target host, then installs it as the default HttpsURLConnection
 * factory. post is synchronized, so calls run one at a time. Depending on where a failure occurs,
 * it ends as null, HttpPostException, ServerResponseException or a plain IOException.
 */
package com.midavo.mobile.bams.trust;

import android.net.Uri;

import com.midavo.mobile.bams.device2.AppLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

public class SecureHttpClient
{
	
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built object.
	 */
	private static volatile SecureHttpClient instance;
	
	private SecureHttpClient()
	{
	}
	
	public static final SecureHttpClient getInstance()
	{
		if(instance != null)
		{
			return instance;
		}
		synchronized(SecureHttpClient.class)
		{
			if(instance == null)
			{
				instance = new SecureHttpClient();
			}
		}		
		return instance;
	}
	
	@Override
    protected Object clone() throws CloneNotSupportedException {  
        // Always throws, so the singleton cannot be copied through clone.
        throw new CloneNotSupportedException("Singleton class only"); 
	}
    
	public final synchronized String post(
			final String baseUrl,
			final String apiName,
			final String postData) throws HttpPostException, ServerResponseException, IOException
	{
		if(baseUrl == null)
		{
			return null;
		}
		try 
		{
			Uri uri = Uri.parse(baseUrl);
			// If uri could not be parsed, don't continue
			if (uri == null)
			{
				return null;
			}
			
			SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(null,
						new TrustManager[]
						{
							TrustStoreManager.getTrustManager(uri.getHost(), true)
						}, 
						new SecureRandom());
			// This default applies to every HttpsURLConnection created afterwards in the process,
			// not only to this request.
			HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
			
			// Build the full URL that we are about to use
			final StringBuilder builder = new StringBuilder(baseUrl);
			// A null or empty API name posts to the base URL itself; otherwise a single slash
			// joins the two.
			if(apiName != null && apiName.length() > 0)
			{
				builder.append('/').append(apiName);
			}
			
			AppLogger.debug("MerchantApp", "Post-- URL = " + builder.toString());
			final URL connectableUrl = new URL(builder.toString());
			
			final HttpsURLConnection conn = (HttpsURLConnection) connectableUrl.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			// 20 seconds to connect, 90 seconds to wait for the reply
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(90000);
				
			// The length is that of the UTF-8 bytes written below
			final byte[] bytes = postData.getBytes("utf-8");
			final int length = bytes.length;
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml");
			conn.setRequestProperty("Content-Length", Integer.toString(length));
			
			String response = null;
			InputStream input = null;
			InputStreamReader reader = null;
			BufferedReader buffer = null;
			final StringBuilder respBuilder = new StringBuilder();
		
			final DataOutputStream writer = new DataOutputStream (conn.getOutputStream());
			
			try
			{
				// Send post data to the stream
				writer.write(bytes);
				// Flush the buffer unto the stream
				writer.flush();
			}
			finally
			{
				// Close the output stream
				writer.close();					
			}
	
			try
			{
				// Get the input stream
				input = conn.getInputStream();
				reader = new InputStreamReader(input);
				buffer = new BufferedReader(reader);
			
				// Characters are decoded with the platform default charset and gathered in chunks
				// of up to 1024. For example, a 2500-character reply might arrive as 1024, 1024
				// and 452.
				char[] buff = new char[1024];
				int count = 0;
				
				// Read from the stream until end-of-stream
				while ((count = buffer.read(buff)) != -1)
				{
					respBuilder.append(String.valueOf(buff, 0, count));
					buff = new char[1024];
				}
				response = respBuilder.toString();
			}
			catch (IOException e1)
			{
				// Any IOException while reading becomes a ServerResponseException, including an
				// SSLException or an HTTP error status. The server's status message is preferred
				// over the exception's own text when it is non-empty.
				String message = null;
				try
				{
					message = conn.getResponseMessage();
				}
				catch (IOException e2)
				{
					// No response message available; fall back to the error's message
				}

				if(message != null && message.length() > 0)
				{
					throw new ServerResponseException(message, e1);
				}	
				throw new ServerResponseException(e1.getMessage(), e1);
			}
			finally
			{
				// Close the input streams
				if(buffer != null)
				{
					buffer.close();
				}
				if(input != null)
				{
					input.close();
				}
				if(reader != null)
				{
					reader.close();
				}
			}
			return response;
		} 
		catch (SSLException e)
		{
			// Only an SSLException thrown outside the read block reaches here, for example during
			// the handshake when the output stream is opened. Other IOExceptions, such as a
			// malformed URL, propagate to the caller.
			throw new HttpPostException(e.getMessage(), e);
		} 
		catch (KeyManagementException e) 
		{
			// Failures while setting up the TLS context or the request method are logged and give
			// a null result, the same as a null base URL.
			AppLogger.error("MerchantApp", "KeyManagement - Error performing http POST", e);
			return null;
		} 
		catch (ProtocolException e) 
		{
			AppLogger.error("MerchantApp", "Protocol - Error performing http POST", e);
			return null;
		} 
		catch (NoSuchAlgorithmException e)
		{
			AppLogger.error("MerchantApp", "NoSuchAlgorithmException - Error performing http POST", e);
			return null;
		}
	}
}
