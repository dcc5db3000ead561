/*
 * Intercepts WebView navigations so that, on devices picked by the static initializer, http and
 * https pages are fetched directly with HttpURLConnection instead of by the WebView.
 * shouldOverrideUrlLoading shows a placeholder page, records pendingUrl and hands the URL to a
 * PageLoadTask on a new thread. makeRequest (GET, following redirects) and doPost (form
 * submission) share one connection field, a lazily built client-certificate SSLContext and a
 * cookie map keyed by host. doPost rewrites the returned HTML so its form posts through an
 * injected script, then hands the page to the UI thread. Page lifecycle callbacks send message
 * codes to the Handler, while a busy flag blocks overlapping fetches and an error flag stops
 * completion reports after a failure.
 */
package com.midavo.mobile.bams.handler;

import android.app.Activity;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.midavo.mobile.bams.MidavoPay;
import com.midavo.mobile.bams.R;
import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.device2.CertificateValidator;
import com.midavo.mobile.bams.device2.ObjectCache;
import com.midavo.mobile.bams.device2.CertificateSources;
import com.midavo.mobile.bams.security.SecurityUtils;
import com.midavo.mobile.bams.trust.TrustStoreManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * A CertificateWebViewClient that has additional methods and logic for
 * handling various network-related error conditions and other issues specific
 * to the application's behavior.
 */
public final class PaymentWebViewClient extends CertificateWebViewClient {

    // user agent sent with the requests made by this client
    public static String userAgent = null;

    /**
     * Computed once by the static initializer; when true, shouldOverrideUrlLoading takes over
     * every http or https navigation.
     */
    public static boolean needsUserAgentOverride = false;

    // script injected by injectPostScript(), loaded once from the assets
    private static String postScript = null;

    /**
     * Read only by the static initializer, together with deviceModel.
     */
    private static final String androidRelease = Build.VERSION.RELEASE;

    private static final String deviceModel = Build.MODEL;

    /*
     * Set when an error has been reported; while set, onPageFinished() does
     * not report the page to the handler. Cleared by clearError().
     */
    private boolean errorOccurred;

    private static long lastResetTime = 0L;

    /**
     * Guarded by the synchronized setBusy and isBusy. It is set before a fetch starts and cleared
     * on a request failure, by cancelLoading, by a failed override, or when any page other than
     * the placeholder finishes.
     */
    private boolean busy;

    // Cookies collected from the responses under "host;name", sent with later requests to that host
    private HashMap cookies = null;

    // connection of the request in progress
    private HttpURLConnection connection;

    /**
     * URL of the last page that finished while no error was flagged.
     */
    public String currentUrl;

    /**
     * Receives the message codes sent by this class: 16 when a page finishes, 17 when a page
     * starts, 21 for an error (code in arg1, text under ERROR_STRING) and 26 for a tel: URL (the
     * URL in obj).
     */
    private Handler handler;

    // set by markChainValidated() once the live server's chain is validated
    private boolean chainValidated;

    // Response headers retrieved from the last request
	private Map responseHeaders = null;

    // ssl context used to communicate with server
    private SSLContext sslContext = null;

    /**
     * Taken from the view passed to shouldOverrideUrlLoading and stays null until that is first
     * called. Both request methods pass it to onReceivedError, and cancelLoading stops it.
     */
    public WebView webView = null;
    
    /**
     * URL handed to the worker thread, recorded just before that thread starts.
     */
    public String pendingUrl = null;
    
    private static boolean certificateMismatchAllowed = false;

    /**
     * Creates the client; UI callbacks are issued through the given Handler
     */
    public PaymentWebViewClient(final Activity activity, final Handler handler) {
        super(activity);
        this.handler = handler;
        // Starts each client with an empty cookie store, so cookies are never shared between
        // instances.
        cookies = new HashMap();
        setBusy(false);
    }

    /**
     * Returns null instead of throwing for a malformed or unsupported URL. In
     * shouldOverrideUrlLoading a null result makes getProtocol() throw, and that method's catch
     * then returns false.
     */
    private static URL toUrl(String url) {
	    URL result = null;
		try {
			result = new URL(url);
		} catch (final Throwable t) { }
	    return(result);
    }

    /**
     * Retrieves response headers from the supplied connection, and retains them for later access
     * The cookies from the list of headers always replace previously stored values.
     *
     * @param connection HTTP connection to get headers from
     */
    private void storeHeaders(HttpURLConnection connection) {

        // HttpURLConnection reports the status line under a null key, which the key check below
        // skips.
        responseHeaders = connection.getHeaderFields();

        if (responseHeaders != null) {
            if (cookies == null) {
                cookies = new HashMap();
            }

            for ( final Map.Entry<String, List<String>> entry : ((Set<Map.Entry<String, List<String>>>) responseHeaders.entrySet()) ) {
                final String key = entry.getKey();
                if ((key != null) && (key.length() > 0)) {
                    final List<String> values = entry.getValue();
                    if ((values != null) && (values.isEmpty() == false)) {

                        for ( final String value : values ) {
                            if ((value != null) && (value.length() > 0)) {

                                // Only Set-Cookie headers are stored; every other header is just
                                // logged.
                                if (key.equalsIgnoreCase("Set-Cookie")) {
                                    AppLogger.debug("MidavoPay", "found cookie '" + key + "'");
                                    try {
                                        // Example: "Set-Cookie: SID=abc; Path=/" from host h gives
                                        // key "h;SID" and value "SID=abc". A later cookie with the
                                        // same name from the same host overwrites it. A malformed
                                        // value is dropped silently by the catch.
                                        final String[] split1 = value.split("=");

                                        final String[] split2 = value.split(";");
                                        cookies.put(connection.getURL().getHost() + ";" + split1[0], split2[0]);
                                    }
                                    catch ( final Throwable t ) { }
                                }
                                else {
                                    AppLogger.debug("MidavoPay", "found header '" + key + "' value '" + value + "'");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * Fetches the url with GET, following redirects. Returns the final url and
     * the response text, or null if the request failed.
     */
    Object[] makeRequest(URL url) {

		// requestUrl advances to each redirect target, so the URL returned is the last one
		// fetched, not the one passed in.
		URL requestUrl = url;
		ByteArrayOutputStream baos = null;
		InputStream responseStream = null;
	    int length = 0, responseCode = 0;
	    String responseMessage = null;
	    boolean isTimedOut = false;
	    boolean isRedirect = false;
	    String location = null;
		String responseText = null;
	
	    // This is a process-wide static switch. With it off, each 3xx response reaches the switch
	    // below, and cookies from every hop are stored before the next request.
	    HttpURLConnection.setFollowRedirects(false);
	
	    do {
	    	
	    	isRedirect = false;
	    	
	        try {

	        	// A null URL, for example from toUrl on bad input, returns null without reporting
	        	// an error.
	        	if (requestUrl == null) {
	        		return null;
	        	}

	            // Any protocol not starting with "https" (plain http) gets an unencrypted
	            // connection with no client certificate.
	            if ( !(requestUrl.getProtocol().startsWith("https")) ) {
	                connection = (HttpURLConnection) requestUrl.openConnection();
	            }
	            else {

	                // The SSLContext is built on the first https request and then reused by both
	                // request methods. Its key store is the app-private file clientcert.p12,
	                // opened with the SHA-256 hex of the value removed from the object cache under
	                // SIGN_IN_PIN_FOR_LIVE.
	                if ( sslContext == null ) {

	                    final KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
	                	
	                	final KeyStore ks = KeyStore.getInstance("PKCS12");
	                	
	                    InputStream cert = MidavoPay.getInstance().getApplicationContext().openFileInput("clientcert.p12");
	                    ks.load(cert, SecurityUtils.sha256Hex((String)ObjectCache.getInstance().remove("SIGN_IN_PIN_FOR_LIVE")).toCharArray());
	                    
	                    kmf.init(ks, SecurityUtils.generatePassword("KEY_MANAGER", 8).toCharArray());

	                    try {
	                        cert.close();
	                    } catch (final Throwable t) { }
	
	                    TrustManager tm[];
	                    
	                    X509Certificate rootCert = CertificateSources.loadRootCertificate();
	                    X509Certificate intermediateCert = CertificateSources.loadIntermediateCertificate();
	                    
	                    ks.setCertificateEntry("root", rootCert);
	                    ks.setCertificateEntry("intermediate", intermediateCert);
	                    
	            		Uri uri = Uri.parse( CertificateSources.getLiveUrl().toExternalForm() );
	            		// The trust manager is chosen for the host of the live URL, whatever host
	            		// requestUrl names.
	            		tm = new TrustManager[] { TrustStoreManager.getTrustManager( uri.getHost(), true ) };
	
	                    sslContext = SSLContext.getInstance("TLS");
	                    sslContext.init(kmf.getKeyManagers(), tm, new SecureRandom());
	                }
	
	                // setDefaultSSLSocketFactory is static, so every HttpsURLConnection opened
	                // afterwards in the process uses this context, not only this one.
	                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
	
	                connection = (HttpsURLConnection) requestUrl.openConnection();
	            }
	
	            // break leaves the redirect loop and returns the current URL along with whatever
	            // responseText holds at that point.
	            if (connection == null) {
	            	break;
	            }
	
	            connection.setDoInput(true);
	            connection.setRequestProperty("User-Agent", userAgent);
	            connection.setInstanceFollowRedirects(false);
	            connection.setRequestProperty("Accept", "text/html");
	            connection.setRequestProperty("Connection", "Keep-Alive");
	            // The connect timeout is 60 s and the read timeout 90 s; hitting either ends in
	            // the catch block below.
	            connection.setConnectTimeout(60 * 1000);
	            connection.setReadTimeout(90 * 1000);
	            connection.setUseCaches(false);
	            connection.setDefaultUseCaches(false);
	            connection.setRequestMethod("GET");

	            connection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
	
	            applyCookies(connection);
	
	            // getResponseCode sends the request, so the cookies must already be applied by
	            // this point.
	            responseCode = connection.getResponseCode();
	            length = connection.getContentLength();
	            responseMessage = connection.getResponseMessage();
	            // unless the body is read below, the response message is returned
	            responseText = responseMessage;
	
	            // retrieve the headers for use later (eg cookies)
	            storeHeaders(connection);
	
	            switch (responseCode) {
	
	                case HttpURLConnection.HTTP_OK:
	
	                    responseStream = connection.getInputStream();
	                    // The buffer starts at the content length or 4096 bytes, whichever is
	                    // larger. A length of 10000 gives 10000; an unknown length (-1) gives
	                    // 4096.
	                    baos = new ByteArrayOutputStream(length > 4096 ? (length) : (4096));
	
	                    int bytesIn = 0;
	                    byte[] buffer = new byte[512];
	
	                    while ((bytesIn = responseStream.read(buffer)) > 0) {
	                        baos.write(buffer, 0, bytesIn);
	                    }
	
	                    baos.flush();
	                    // The body is decoded with the platform default charset.
	                    responseText = new String(baos.toByteArray());
	                    baos.close();
	                    break;
	
	                case HttpURLConnection.HTTP_MOVED_TEMP:
	                case HttpURLConnection.HTTP_MOVED_PERM:
	                case HttpURLConnection.HTTP_SEE_OTHER:
	                	
	                	// A Location that is not an absolute URL makes new URL throw, and the
	                	// catch block then reports a network error.
	                	isRedirect = true;
	                	location = connection.getHeaderField("location");
	                	AppLogger.debug("MidavoPay", "Redirecting from " + requestUrl.toExternalForm() + " to " + location);
	                	requestUrl = new URL(location);
	                	break;
		
	                // 400 and the 5xx codes below read no body, so the status message is returned
	                // as the response text.
	                case HttpURLConnection.HTTP_BAD_REQUEST:
	                	AppLogger.debug("MidavoPay", "bad request code " + responseCode + " message " + responseMessage);
	                	break;
		
	                case HttpURLConnection.HTTP_INTERNAL_ERROR:
	                case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
	                case HttpURLConnection.HTTP_VERSION:
	                	break;
		
	                case HttpURLConnection.HTTP_BAD_GATEWAY:
	                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
	                	break;
	            }
	            
	        } catch (final Throwable t) {
		
	            final String throwableName = t.getClass().getName();
	            final String errorMessage = t.getMessage() == null ? "" : t.getMessage();
	
	            // A timeout is recognised by a class name containing "Timeout" or a message
	            // containing "timed out". It changes only the log line; both cases are reported
	            // the same way.
	            isTimedOut = throwableName.contains("Timeout") || errorMessage.contains("timed out");
	            if (isTimedOut) {
	                AppLogger.debug("MidavoPay","Connection timedout in makeRequest()");
	            }
	            else {
	                AppLogger.debug("MidavoPay","aaaaargh! makeRequest() failed with: " + throwableName + " : " + errorMessage + " with url " + requestUrl.toExternalForm());
	            }
		                    	
	            // clear the busy flag
	            setBusy(false);
	            
	            // report the failure as a page load error
	            if (activity != null && !activity.isFinishing()) {
	                // This goes through onReceivedError with code 21, so errorOccurred is set and
	                // onPageFinished stops reporting pages until clearError is called.
	                onReceivedError(webView, 21, activity.getString(R.string.NETWORK_UNAVAILABLE), requestUrl.toExternalForm());
	            }

	            return null;
		
	        } finally {
	        	
	            // finally also runs after the return in the catch block, so the shared connection
	            // is disconnected on every exit path.
	            disconnect();
	
	            if (responseStream != null) {
	                try {
	                    responseStream.close();
	                } catch (final Throwable t) { }
	            }
	            
	            if (baos != null) {
	                try {
	                    baos.close();
	                } catch (final Throwable t) {}
	            }
	        }
	        
	        // Cleared so the finally block of the next redirect iteration does not close this
	        // hop's streams again.
	        baos = null;
	        responseStream = null;
	        
	    } while (isRedirect);

	    return new Object[] { requestUrl, responseText };
	}

    /**
     * Adds submit-button handlers, then replaces the first action attribute's value with a call to
     * doPost(). Example: action="/pay" becomes action="javascript:doPost();"; the quote character
     * after "action=" marks where the value ends. The dopost.js script goes before each "<body",
     * and each "theForm.action" becomes the literal "/pay". When no quoted action is found, only
     * the button change is applied.
     */
    static String injectPostScript(String responseHTML) {
        if (responseHTML == null) {
            return null;
        }

        responseHTML = fixUpSubmitButton(responseHTML);

        final String actionStr = "action=";
        final int actionstart = responseHTML.indexOf(actionStr);
        int startUrl = -1, endUrl = -1;
        String actionUrl = null;

        if (actionstart > 0) {
            startUrl = actionstart + actionStr.length() + 1;
            endUrl = responseHTML.indexOf(responseHTML.charAt(startUrl - 1), startUrl);

            if (endUrl > 0) {
                actionUrl = responseHTML.substring(startUrl, endUrl);

                String strg = responseHTML.substring(0, startUrl);
                strg = strg + "javascript:doPost();";
                strg = strg + responseHTML.substring(endUrl);

                responseHTML = strg;

                // The asset is read once and kept in a static field for all later pages.
                if (postScript == null) {
                    postScript = readAsset("dopost.js");
                }

                responseHTML = responseHTML.replace("<body", postScript + "<body");
                responseHTML = responseHTML.replace("theForm.action", "\"" + actionUrl + "\"");
            }
        }

        return responseHTML;
    }

    /**
     * For each <input tag that contains type="submit" before its next '>', inserts
     * onClick="getSubmit(this)" before that attribute. Example: <input type="submit" value="Pay">
     * becomes <input  onClick="getSubmit(this)" type="submit" value="Pay">. The match is
     * case-sensitive and requires double quotes.
     */
    private static String fixUpSubmitButton(String responseHTML) {

        if ((responseHTML == null) || (responseHTML.length() < 1)) {
            return responseHTML;
        }

        final String inputTag = "<input", buttonTag = ">", submitTag = "type=\"submit\"", insertTag = "onClick=\"getSubmit(this)\"";
        int inputPos = 0;
        int submitPos = 0;

        do {

            inputPos = responseHTML.indexOf(inputTag, inputPos);

            if (inputPos == -1)
                break;

            // found a generic <input :- see if its a submit button
            int endInputPos = responseHTML.indexOf(buttonTag, inputPos);

            if (endInputPos == -1)
                break;

            submitPos = responseHTML.indexOf(submitTag, inputPos);

            if ((submitPos > inputPos) && (submitPos < endInputPos)) {

                // inject special processing to rip doPost() content from button
                String strg = responseHTML.substring(0, submitPos);
                strg = strg + ' ' + insertTag + ' ';
                strg = strg + responseHTML.substring(submitPos);
                responseHTML = strg;
            }

            // The next search starts after the old '>' position. The tag's own "<input" is already
            // behind it even though the text grew, so no tag is handled twice.
            inputPos = endInputPos + 1;

        } while (true);

        return responseHTML;
    }

    /*
     * Decides from the Android release and the device model whether
     * http urls are fetched by this client instead of the WebView
     */
    static {
        try {
            // Example: release "4.4.2" gives major 4, so the flag is true. Release "2.3.4" gives
            // true only when the model is exactly "Nexus One", because matches tests the whole
            // string. A release that does not start with a number throws, and the flag stays
            // false.
            needsUserAgentOverride = ((Integer.parseInt(androidRelease.split("\\.")[0]) >= 4) || deviceModel.matches("Nexus One"));
        }
        catch ( final Throwable t ) { }
    }

    /**
     * Joins the stored values for the connection's host with "; ". Example: {"h;A":"A=1",
     * "h;B":"B=2", "g;C":"C=3"} sent to host h gives "A=1; B=2", in HashMap order. The prefix
     * includes the ';', so host "h" never picks up cookies stored for "hx".
     */
    private void applyCookies(HttpURLConnection connection) {
        // add the cookies to the new connection
        if ((connection != null) && (cookies != null) && (cookies.size() > 0)) {
            String cookieStr = "";
            final String host = connection.getURL().getHost() + ";";

            final Iterator cookieKeys = cookies.keySet().iterator();
            while (cookieKeys.hasNext()) {
                final String key = (String) cookieKeys.next();
                if (!key.startsWith(host)) {
                    continue;
                }
                if (cookieStr.length() > 0) {
                    cookieStr = cookieStr + "; ";
                }
                cookieStr = cookieStr + cookies.get(key);
            }

            // adding cookies
            if (cookieStr.length() > 0)
                connection.setRequestProperty("Cookie", cookieStr);
            // The count logged is the whole store, not the number of cookies sent.
            AppLogger.debug("MidavoPay","adding " + cookies.size() + " cookies");
        }
    }

    /**
     * Uses the same monitor as shouldOverrideUrlLoading and disconnect, so the busy check and set
     * in that method cannot interleave with these calls.
     */
    private synchronized void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Reads the available() byte count in a single read and decodes it with the default charset.
     * An empty asset yields null, and an IOException is rethrown unchecked to the caller.
     */
    private static String readAsset(final String filename) {
        try {
            String strg = null;
            InputStream is = MidavoPay.getInstance().getResources().getAssets().open(filename);
            int available = is.available();
            if (available > 0) {
                byte[] text = new byte[available];
                is.read(text);
                is.close();
                strg = new String(text);
            }
            return (strg);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private synchronized boolean isBusy() {
        return busy;
    }

    /**
     * Synchronized because cancelLoading can call it from another thread, which closes the
     * connection that a worker request is using.
     */
    private synchronized void disconnect() {
        try {
            if (connection != null) {
                connection.disconnect();
            }
        } catch (final Throwable t) {}
    }

    /**
     * Resets the error flag
     */
    public final void clearError() {
        // Lets onPageFinished report pages and update currentUrl again after an error.
        errorOccurred = false;
    }

    /**
     * Marks the certificate chain as checked and validated
     *
     * @param valid unused
     */
    public final void markChainValidated(boolean valid) {
        // Once set, it is never cleared in this class. onReceivedSslError reads it to decide
        // whether to proceed on an untrusted chain.
        chainValidated = true;
    }

    /*
     * Sends the form described by parms (action, content type, method, name,
     * then name/value pairs) and loads the response into the WebView.
     * Returns the url and the response text, or null on failure or redirect.
     */
    public final Object[] doPost(final String[] parms) {

		// parms holds the HTML-escaped action at [0], the content type at [1], the method at [2]
		// and a form name at [3] (only logged). Name/value pairs start at [4].
		URL requestUrl = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream os = null;
		InputStream responseStream = null;
	    int length = 0, responseCode = 0;
	    String responseMessage = null;
	    boolean isTimedOut = false;
	    String responseText = null;
	
	    HttpURLConnection.setFollowRedirects(false);
	
	    // The label lets the null-connection check jump past the try statement. The method then
	    // continues to the page load with responseText still null.
	    request:
	    try {
	        // the action url arrives HTML-escaped
	        String actionUrl = Html.fromHtml(parms[0]).toString();

	        requestUrl = new URL("http://dummy/" + actionUrl);
	        requestUrl = CertificateSources.toLiveUrl(requestUrl);
	
	        AppLogger.debug("MidavoPay","performing POST for " + parms[3] + " to " + requestUrl.toExternalForm());
	
	        if ( !(requestUrl.getProtocol().startsWith("https")) ) {
	            connection = (HttpURLConnection) requestUrl.openConnection();
	        }
	        else {
	
	            if (sslContext == null) {
	
	                final KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
	            	
	            	final KeyStore ks = KeyStore.getInstance("PKCS12");
	            	
	                InputStream cert = MidavoPay.getInstance().getApplicationContext().openFileInput("clientcert.p12");
	                ks.load(cert, SecurityUtils.sha256Hex((String)ObjectCache.getInstance().remove("SIGN_IN_PIN_FOR_LIVE")).toCharArray());
	                
	                kmf.init(ks, SecurityUtils.generatePassword("KEY_MANAGER", 8).toCharArray());

	                try {
	                    cert.close();
	                } catch (final Throwable t) { }
	
	                TrustManager tm[];
	                
	                X509Certificate rootCert = CertificateSources.loadRootCertificate();
	                X509Certificate intermediateCert = CertificateSources.loadIntermediateCertificate();
	                
	                ks.setCertificateEntry("root", rootCert);
	                ks.setCertificateEntry("intermediate", intermediateCert);
	                
	        		Uri uri = Uri.parse( CertificateSources.getLiveUrl().toExternalForm() );
	        		
	        		tm = new TrustManager[] { TrustStoreManager.getTrustManager( uri.getHost(), true ) };
	        		
	                sslContext = SSLContext.getInstance("TLS");
	                sslContext.init(kmf.getKeyManagers(), tm, new SecureRandom());
	            }
	
	            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
	
	            connection = (HttpsURLConnection) requestUrl.openConnection();
	        }
	
	        if (connection == null) {
	            break request;
	        }
	
	        connection.setDoInput(true);
	        // Needed for writing the form body through getOutputStream below.
	        connection.setDoOutput(true);
	        connection.setRequestProperty("User-Agent", userAgent);
	        connection.setInstanceFollowRedirects(false);
	        connection.setRequestProperty("Accept", "text/html");
	        connection.setRequestProperty("Connection", "Keep-Alive");
	        connection.setConnectTimeout(60 * 1000);
	        connection.setReadTimeout(90 * 1000);
	        connection.setUseCaches(false);
	        connection.setDefaultUseCaches(false);
	        connection.setRequestMethod(parms[2].toUpperCase());
	
	        connection.setRequestProperty("Content-Type", parms[1]);
	
	        applyCookies(connection);
	
	        // getOutputStream opens the connection, so every request property and cookie must be
	        // set before this line.
	        os = new java.io.DataOutputStream(connection.getOutputStream());
	
	        String postBuffer = "";
	        String nexName = null, nexValue = null;
	        int index = 4;
	
	        // Example: pairs "amount","10","note","a b" give "amount=10&note=a+b". An odd count of
	        // trailing entries makes parms[index + 1] throw, which leads to the catch block's
	        // error report.
	        for (; index < parms.length; index += 2) {
	            nexName = parms[index];
	            if (postBuffer.length() > 0) {
	                postBuffer += '&';
	            }
	
	            nexValue = parms[index + 1];
	            postBuffer += URLEncoder.encode(nexName, "UTF-8") + '=' + URLEncoder.encode(nexValue, "UTF-8");
	        }
	
	        AppLogger.debug("MidavoPay","doPost() using post buffer of length " + postBuffer.length());
	
	        // writeBytes keeps only the low byte of each char; the URL-encoded buffer is ASCII, so
	        // nothing is lost.
	        os.writeBytes(postBuffer);
	        os.flush();
	        os.close();
	        os = null;
	
	        responseCode = connection.getResponseCode();
	        length = connection.getContentLength();
	        responseMessage = connection.getResponseMessage();
	        // unless the body is read below, the response message is loaded and returned
	        responseText = responseMessage;
	
	        // retrieve the headers for use later as necessary- eg cookies etc
	        storeHeaders(connection);
	
	        switch (responseCode) {
	
	            case HttpURLConnection.HTTP_OK:
	            	
	            	// make sure that the server certificate is the one expected for this url
	                try {
	                	
	                	// Runs only on a 200 response. For a plain http connection the cast
	                	// throws, which the catch below also turns into the certificate error.
	                	boolean isValid = CertificateValidator.validateHostCertificate(((HttpsURLConnection)connection).getServerCertificates(), requestUrl);
	                	
	                	// Either a failed validation or a set certificateMismatchAllowed flag
	                	// rejects the response.
	                	if ( !isValid || certificateMismatchAllowed ) {
	                		throw new Exception("The server certificate does not match the expected certificate");
	                	}
	                }
	                catch ( final Exception e ) {
	                	
						AppLogger.debug("MidavoPay", "Exception occurred while validating the host certificate: " + e.getMessage());
						
	                	// The error dialog must be shown on the UI thread. Returning null skips
	                	// the page load, while finally still disconnects.
	                	activity.runOnUiThread(() -> CertificateValidator.showCertificateError(activity));
	
	                	return null;
	                }
	
	                responseStream = connection.getInputStream();
	                baos = new ByteArrayOutputStream(length > 4096 ? length : 4096);
	
	                int bytesIn = 0;
	                byte[] buffer = new byte[512];
	
	                while ((bytesIn = (responseStream.read(buffer))) > 0) {
	                    baos.write(buffer, 0, bytesIn);
	                }
	
	                baos.flush();
	                responseText = new String(baos.toByteArray());
	
	                baos.close();
	                // Nulled so the finally block does not close it a second time.
	                baos = null;
	                break;
	
	            case HttpURLConnection.HTTP_MOVED_TEMP:
	            case HttpURLConnection.HTTP_MOVED_PERM:
	            case HttpURLConnection.HTTP_SEE_OTHER:
	            {
	            	// Redirects are not followed here. The Location URL is passed to a
	            	// UrlOverrideTask on the UI thread, and nothing is loaded from this response.
	            	String location = connection.getHeaderField("location");
	                AppLogger.debug("MidavoPay","Redirecting from " + requestUrl.toExternalForm() + " to " + location);
	                requestUrl = new URL(location);
	                activity.runOnUiThread(new UrlOverrideTask(this, location));
	                return null;
	            }

	            // For 400 and the 5xx codes below no body is read, so the status message becomes
	            // the page content loaded below.
	            case HttpURLConnection.HTTP_BAD_REQUEST:
	            {
	                AppLogger.debug("MidavoPay","bad request code " + responseCode + " message " + responseMessage);
	                break;
	            }
	
	            case HttpURLConnection.HTTP_INTERNAL_ERROR:
	            case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
	            case HttpURLConnection.HTTP_VERSION:
	            case HttpURLConnection.HTTP_BAD_GATEWAY:
	            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
	            {
	            }
	
	        }
	
	    } catch (final Throwable t) {
	
	        final String throwableName = t.getClass().getName();
	        final String errorMessage = t.getMessage() == null ? "" : t.getMessage();
	
	        // Timeouts are recognised the same way as in makeRequest and differ only in the log
	        // text.
	        isTimedOut = throwableName.contains("Timeout") || errorMessage.contains("timed out");
	        if (isTimedOut) {
	            AppLogger.debug("MidavoPay","Connection timedout in doPost()");
	        }
	        else {
	            AppLogger.debug("MidavoPay","aaaaargh! doPost() failed with: " + throwableName + " : " + errorMessage + " with url " + requestUrl.toExternalForm());
	        }
	                    	
	        // clear the busy flag
	        setBusy(false);
	        
	        // report the failure as a page load error
	        if (activity != null && !activity.isFinishing()) {
	            // Code 21 sets errorOccurred, so later page finishes are not reported until
	            // clearError.
	            onReceivedError(webView, 21, activity.getString(R.string.NETWORK_UNAVAILABLE), requestUrl.toExternalForm());
	        }

	        return null;
	
	    } finally {
	    	
	        disconnect();
	
	        if (os != null) {
	            try {
	                os.close();
	            } catch (final Throwable t) { }
	        }
	
	        if (responseStream != null) {
	            try {
	                responseStream.close();
	            } catch (final Throwable t) { }
	        }
	        
	        if (baos != null) {
	            try {
	                baos.close();
	            } catch (final Throwable t) {}
	        }
	    }
	
	    // Logs the full response body.
	    AppLogger.debug("MidavoPay","POST responseHTML: " + responseText);
	    
	    // The page is shown under the URL mapped by toSignupUrl, while the requested URL is also
	    // passed to the task.
	    final URL pageUrl = CertificateSources.toSignupUrl(requestUrl);
	    
	    // Rewrites the form so that the page's next submission runs through the injected script.
	    final String pageHtml = injectPostScript(responseText);
	
	    // WebView may only be touched on the UI thread, so the rewritten page is posted there.
	    activity.runOnUiThread(new DataLoadTask(this, pageUrl, pageHtml, requestUrl));
	
	    return new Object[] { requestUrl, responseText };
	}

    /**
     * Stops loading of contents, and disconnects the current connection
     */
    public final void cancelLoading() {
        // Can close the connection of a request running on a worker thread, which makes that
        // request fail into its catch block.
        disconnect();

        try {
            // stopLoading is called only when the current thread's id equals the one stored in the
            // application class.
            if ((webView != null) && (MidavoPay.threadId == Thread.currentThread().getId())) {
                webView.stopLoading();
            }
        } catch (final Throwable t) { }

        // Clearing busy lets the next navigation start a fetch straight away.
        setBusy(false);
        lastResetTime = 0;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        AppLogger.debug("MidavoPay", "onPageFinished-- url = " + url);

        // After an error, completions are not reported and currentUrl keeps its old value until
        // clearError.
        if (!errorOccurred) {

            currentUrl = url;

            handler.obtainMessage(16).sendToTarget();
        }

        // The placeholder temp.htm finishes while a fetch is still running. Leaving busy set then
        // keeps new navigations from starting a second fetch.
        if (isBusy() && !url.contains("temp.htm"))
        	setBusy(false);
    }

    @Override
    public final void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
        AppLogger.debug("MidavoPay","URL OF OLD PAGE = " + view.getOriginalUrl() + "   URL SHOWN = " + url);
        
        // Code 17 goes to the handler before the superclass handles the start.
        handler.obtainMessage(17).sendToTarget();
        super.onPageStarted(view, url, favicon);
    }

    /**
     * Reports a failed load to the handler and sets the error flag
     */
    @Override
    public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        AppLogger.debug("MidavoPay", "Error received-- code = " + errorCode + " ,Description = " + description + " ,Failing URL=" + failingUrl);
                
        // Code 21 carries the error code in arg1 and the description under ERROR_STRING. This also
        // runs on worker threads when a request method reports a failure.
        final Message message = handler.obtainMessage(21);
        final Bundle info = new Bundle();
        info.putString("ERROR_STRING", description);
        message.arg1 = errorCode;
        message.setData(info);
        handler.sendMessage(message);
        
        errorOccurred = true;
    }

    /**
     * Handles certification errors
     */
    @Override
    public final void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {

        AppLogger.debug("MidavoPay","--onReceivedSslError-- error type = " + error.getPrimaryError());
        
        switch (error.getPrimaryError()) {
	        // the server chain is not in the device's certificate store
	        case SslError.SSL_UNTRUSTED: {
	
	        	// the validated chain is the live server's, so only its pages may proceed
	        	if ( chainValidated && CertificateSources.getLiveUrl().getHost().equalsIgnoreCase(Uri.parse(error.getUrl()).getHost()) ) {
	        		AppLogger.debug("MidavoPay","Certificate chain not trusted by phone's certificate store. We have already validated this chain: \n" + error.getCertificate().toString());
	        		handler.proceed();
	        	}
	        	else {
	        		handler.cancel();
	        	}
	        	break;
	        }

	        // any other certificate problem stops the load
	        default:
	        	handler.cancel();
	        	break;
	    }
    }

	@Override
	public final synchronized boolean shouldOverrideUrlLoading(WebView view, String url) {
	    // Returning true tells the WebView this client took the URL; false lets the WebView load
	    // it itself. The method is synchronized, so the busy check and set below happen as one
	    // step.
	    boolean didHandle = false;

	    try {
	    	
	    	AppLogger.debug("MidavoPay","shouldOverrideUrlLoading--URL = " + url);
	    	
	    	// Kept so failures reported later from the worker thread can name this view.
	    	this.webView = view;
	    	
	    	// a telephone url is passed on to the handler
		    if (url.startsWith("tel:")) {

		        // tel: URLs go to the handler as code 26 with the URL in obj, and the WebView does
		        // not load them.
		        final Message message = handler.obtainMessage(26);
		        
		        message.obj = (url);
		        handler.sendMessage(message);

		        didHandle = true;
		    }
		    // handle URLs we want to intercept and handle separately here
		    else {

    	    	final URL extUrl = toUrl(url);	
		    	final String protocol = extUrl.getProtocol();
		    	
		    	// startsWith("http") matches both http and https.
		    	final boolean isHttp = protocol.startsWith("http");
		    	
		    	// on these devices http urls are fetched by this client instead of the WebView
		        if (needsUserAgentOverride && isHttp) {

		        	if ( userAgent == null ) {
		        		// A fixed agent string is used when none has been set, and later requests
		        		// keep it.
		        		userAgent = "Mozilla/5.0 (Linux; U; Android 2.3.4; en-us; DROID BIONIC Build/5.5.1_84_DBN-71) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
		        	}
		            
		        	AppLogger.debug("MidavoPay","User Agent: " + userAgent);

		        	// ignore new urls while a request is in progress
		        	if ( isBusy() ) {
		        		// While a fetch runs, new http navigations are swallowed: the WebView does
		        		// not load them and no fetch starts.
		        		didHandle = true;
		        	}
		        	else {
		        		// halt page load, show the placeholder page and fetch the url on a worker thread
		        		setBusy( true );
		        		
			            // The current load is stopped and the placeholder shown. Its
			            // onPageFinished leaves busy set because of the temp.htm check.
			            view.stopLoading();
		        		view.loadUrl("file:///android_asset/temp.htm");

		                pendingUrl = url;
		                new Thread( new PageLoadTask( this, extUrl, view ) ).start();
		                
		                didHandle = true;
		        	}
		        }
		    }
	        
	    }
        catch (final Throwable t) {
        	// Any failure here, such as a null URL from toUrl, clears busy and returns false, so
        	// the WebView loads the URL itself.
        	setBusy( false );
            AppLogger.debug("MidavoPay","shouldOverrideUrlLoading--failed = " + t.getMessage());
        }
        
	    // False for non-http URLs, and for all URLs when needsUserAgentOverride is off.
	    return (didHandle);
	}

}
