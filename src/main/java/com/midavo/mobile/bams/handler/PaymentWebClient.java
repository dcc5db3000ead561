/*
 * Replaces the WebView's own link loading with fetches made in code. shouldOverrideUrlLoading
 * shows a local placeholder page and starts a background HtmlLoadTask. That task calls getHtml,
 * which follows redirects by hand and keeps cookies per host. The page it gets back has its first
 * form rewritten by injectPostScript, so the form calls doPost() in script, and the result is
 * shown on the UI thread with loadDataWithBaseURL. Page start, finish and error events go to the
 * activity's Handler as numbered messages. The synchronized loading flag blocks new navigations
 * while a fetch runs, and the shared connection field lets stop() abort a request that another
 * thread has open.
 */
package com.midavo.mobile.bams.handler;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.midavo.mobile.bams.MidavoPay;
import com.midavo.mobile.bams.R;
import com.midavo.mobile.bams.SignupActivity;
import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.device2.CertificateSources;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public final class PaymentWebClient extends CertificateWebViewClient {

    /**
     * Sent as the User-Agent header on each getHtml and doPost request. shouldOverrideUrlLoading
     * fills it with a fixed browser string the first time it starts a fetch while the field is
     * still null; being public and static, other code can set it earlier.
     */
    public static String USER_AGENT = null;

    /**
     * Contents of the dopost.js asset, read on the first successful injection and then shared by
     * every instance, so later pages do not read the asset again.
     */
    private static String postScriptCache;
    /**
     * "host;name" to "name=value" pair, filled from Set-Cookie headers and sent back on each later
     * request to the host that set it; a repeated name replaces the earlier value.
     */
    private HashMap cookies = null;
    public WebView webView;
    /**
     * Set by shouldOverrideUrlLoading when a fetch starts. It is cleared when a fetch fails, when
     * stop runs, when doPost hands over a redirect, or when a page other than the placeholder
     * finishes. While it is set, link clicks are swallowed.
     */
    private boolean loading;
    /**
     * Last URL requested through shouldOverrideUrlLoading or started in the WebView; placeholder
     * loads do not overwrite it.
     */
    public String currentUrl;
    private Handler handler;
    /**
     * Set by onReceivedError. While it is set, onPageFinished sends no message; only clearError
     * resets it.
     */
    private boolean errorOccurred;
    private boolean stopped;
    /**
     * The request in progress, written by the fetch thread and closed by disconnect, which stop
     * may call from another thread. Each request or redirect hop replaces it.
     */
    private HttpURLConnection connection;
    /**
     * Header map of the most recent response, replaced on each call to readHeaders.
     */
    private Map headers = null;

    private final String doPostScript = "javascript:doPost();";

    /**
     * The handler passed in receives all status messages this client sends; loading starts out
     * false.
     */
    public PaymentWebClient(SignupActivity activity, Handler messageHandler) {
        super(activity);
        currentUrl = null;
        webView = null;
        loading = false;
        connection = null;
        errorOccurred = false;
        handler = messageHandler;
        setLoading(false);
    }

    /**
     * Joins the cookie pairs stored for con's host into one Cookie header, for example "a=1; b=2".
     * Does nothing when con is null or no cookies are stored.
     */
    private void addCookies(HttpURLConnection con) {
        if (con != null) {
            if (cookies != null && cookies.size() > 0) {
                String line = "";
                // The trailing ";" makes the prefix match exact. "m.example;" matches the key
                // "m.example;sid" but not "m.example.org;sid", so cookies from a longer host name
                // are not sent.
                String host = con.getURL().getHost() + ";";
                Object[] cs = cookies.keySet().toArray();
                for (int i = 0; i < cs.length; i++) {
                    if (!((String) cs[i]).startsWith(host)) {
                        continue;
                    }
                    if (line.length() > 0) {
                        line += "; ";
                    }
                    line += cookies.get(cs[i]);
                }

                if (con != null && line.length() > 0) {
                    con.setRequestProperty("Cookie", line);
                    AppLogger.debug("MidavoPay", "adding " + cs.length + " cookies");
                }
            }
        }
    }

    /**
     * Returns null instead of throwing for a spec that cannot be parsed, so callers test for null
     * rather than catch.
     */
    public static URL toUrl(String spec) {
        URL url = null;
        try {
            url = new URL(spec);
        } catch (Throwable t) {
        }
        return url;
    }

    /**
     * Only place errorOccurred is cleared, so after an error onPageFinished stays silent until
     * this is called.
     */
    public final void clearError() {
        this.errorOccurred = false;
    }

    public final void markStopped(boolean s) {
        this.stopped = true;
    }

    /**
     * Points the first form's action at doPost(), puts the dopost.js script before "<body" and
     * swaps "theForm.action" in that script for the original action. For example, action="pay.do">
     * gives file = pay.do. Input is returned unchanged when it is null, has no "action=" after
     * index 0, or has no closing quote after it.
     */
    static String injectPostScript(String in) {
        String out = in;
        if (in != null) {
            String s = "action=";
            int start = in.indexOf(s);
            if (start > 0) {
                start += s.length() + 1; // +1 skips the quote symbol
                // Just past the quote that closes the value, so attributes after it stay.
                int end = out.indexOf(out.charAt(start - 1), start) + 1;
                // indexOf gives -1 when no closing quote exists, and the +1 turns that into 0. So
                // end > 0 means the quote was found. For <form action="pay.do">, start is 6+7+1 =
                // 14, the quote is found at 20, end becomes 21 and then 20, and file is
                // substring(14, 20) = "pay.do".
                if (end > 0) {
                    end--; // skip back before the quote symbol...
                    String temp = "javascript:doPost();";
                    String file = out.substring(start, end);
                    // start and end sit inside the quotes, so the quotes remain and the result
                    // reads action="javascript:doPost();".
                    out = out.substring(0, start) + temp + out.substring(end);
                    if (postScriptCache == null) {
                        postScriptCache = readAsset("dopost.js");
                    }
                    StringBuffer buf = new StringBuffer(out);
                    // String.replace changes every occurrence, so the script goes in front of each
                    // "<body" and every "theForm.action" in the page becomes the quoted original
                    // action.
                    out = buf.toString().replace("<body", postScriptCache + "<body").replace("theForm.action", "\"" + file + "\"");
                }
            }
        }
        return out;
    }

    /**
     * The flag is written by fetch threads and read on the UI thread; synchronizing both accessors
     * makes each side see the other's latest write.
     */
    synchronized void setLoading(boolean b) {
        loading = b;
    }

    private synchronized boolean isLoading() {
        return loading;
    }

    /**
     * Synchronized and swallowing errors, so stop can call it from another thread while a fetch
     * thread still uses connection.
     */
    private synchronized void disconnect() {
        try {
            if (connection != null) {
                connection.disconnect();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Keeps the whole header map and records each Set-Cookie value under con's host and its name,
     * taking the part before the first "=" as the name and the part before the first ";" as the
     * stored pair. For example "sid=42; Path=/" from m.example is stored as m.example;sid -> "sid=42".
     */
    private void readHeaders(HttpURLConnection con) {
        // Called for every response, including redirects, so cookies set by an intermediate hop
        // are stored before the next hop's addCookies runs.
        headers = con.getHeaderFields();
        String header;
        Set<Map.Entry> entries;
        Iterator<Map.Entry> entriesIter;
        Map.Entry entry;
        List<String> values;
        Iterator<String> valuesIter;
        String value;
        if (headers != null) {
            if (cookies == null) {
                cookies = new HashMap();
            }
            entries = headers.entrySet();
            if (entries != null) {
                entriesIter = entries.iterator();
                while (entriesIter != null && entriesIter.hasNext()) {
                    entry = entriesIter.next();
                    header = (String) entry.getKey();
                    if (header != null && header.length() > 0) {
                        values = (List<String>) entry.getValue();
                        if (values != null && !values.isEmpty()) {
                            valuesIter = values.iterator();
                            while (valuesIter != null && valuesIter.hasNext()) {
                                value = valuesIter.next();
                                if (value != null && value.length() > 0) {
                                    if (header.equalsIgnoreCase("Set-Cookie")) {
                                        AppLogger.debug("MidavoPay", "found cookie '" + header + "'");
                                        try {
                                            // A value with no "=" or ";" gives the whole value as
                                            // both name and pair, for example "flag" is stored as
                                            // host;flag -> "flag".
                                            String p[] = value.split("=");
                                            String p2[] = value.split(";");
                                            // Keys combine host and name, so a later cookie with
                                            // the same name from the same host overwrites the
                                            // earlier one, while other hosts keep their own.
                                            cookies.put(con.getURL().getHost() + ";" + p[0], p2[0]);
                                        } catch (Throwable t) {
                                        }
                                    } else {
                                        AppLogger.debug("MidavoPay", "found header '" + header + "' value '" + value + "'");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches url with GET and follows 301, 302 and 303 by hand, returning {final URL, body}. On
     * 200 the body is the page text. On any other non-redirect status that slot holds the status
     * message instead. If an exception occurs it reports error code 21 through onReceivedError and
     * returns null. A null url also returns null, but reports nothing.
     */
    public final Object[] getHtml(URL url) {
        Object[] results = null;
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        int code = -1;
        int len = 0;
        String responseMessage = null;
        String response = null;
        boolean redirect = false;
        String location;

        // This static call turns off automatic redirects for every HttpURLConnection in the
        // process. Following redirects by hand lets each hop's cookies be stored and sent on the
        // next request.
        HttpURLConnection.setFollowRedirects(false);
        redirect = true;
        // One pass per request. Only the redirect case sets redirect again, so any other status,
        // or a thrown exception, ends the loop.
        while (redirect) {
            redirect = false;
            if (url != null) {
                try {
                    String protocol = url.getProtocol();
                    if (protocol.startsWith("https")) {
                        connection = (HttpsURLConnection) url.openConnection();
                    } else {
                        connection = (HttpURLConnection) url.openConnection();
                    }
                    if (connection == null) {

                    } else {
                        connection.setDoInput(true);
                        connection.setRequestProperty("User-Agent", USER_AGENT);

                        // Default redirect = FALSE
                        connection.setInstanceFollowRedirects(false);

                        connection.setRequestProperty("Accept", "text/html");

                        connection.setRequestProperty("Connection", "Keep-Alive");

                        // default connection timeout = 0 (forever)
                        connection.setConnectTimeout(60 * 1000);

                        // default read timeout = 0 (forever)
                        connection.setReadTimeout(60 * 1500);

                        connection.setUseCaches(false);
                        connection.setDefaultUseCaches(false);

                        connection.setRequestMethod("GET");
                        connection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
                        addCookies(connection);
                        // getResponseCode sends the request, so every header and the Cookie line
                        // must be set before this call.
                        code = connection.getResponseCode();
                        len = connection.getContentLength();
                        responseMessage = connection.getResponseMessage();
                        // The status message is kept as the body, so a non-200 status returns that
                        // message, not the page.
                        response = responseMessage;
                        readHeaders(connection);
                        switch (code) {
                            case HttpURLConnection.HTTP_OK: {
                                is = connection.getInputStream();
                                byte[] row = new byte[512];
                                int numRead;
                                // getContentLength gives -1 when the length is unknown, which
                                // falls back to 4096; a declared 10000 keeps 10000 as the buffer's
                                // starting size.
                                if (len <= 4096) {
                                    len = 4096;
                                }
                                bos = new ByteArrayOutputStream(len);
                                while (true) {
                                    numRead = is.read(row);
                                    if (numRead <= 0) {
                                        break;
                                    } else {
                                        bos.write(row, 0, numRead);
                                    }
                                }
                                bos.flush();
                                // Decoded with the platform default charset.
                                response = new String(bos.toByteArray());
                                bos.close();
                                bos = null;
                                is.close();
                                is = null;
                                break;
                            }
                            case HttpURLConnection.HTTP_MOVED_PERM:
                            case HttpURLConnection.HTTP_MOVED_TEMP:
                            case HttpURLConnection.HTTP_SEE_OTHER:
                            {
                                location = connection.getHeaderField("location");
                                AppLogger.debug("MidavoPay", "Redirecting from " + url.toExternalForm() + " to " + location);
                                // The next pass of the loop requests this location, sending
                                // cookies stored from this response.
                                url = new URL(location);
                                redirect = true;
                                break;
                            }
                            // These statuses, like any code with no case of its own, end the loop
                            // with the status message as the body.
                            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
                            case HttpURLConnection.HTTP_VERSION:
                            {
                                break;
                            }
                            case HttpURLConnection.HTTP_BAD_GATEWAY:
                            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                            {
                                break;
                            }
                            case HttpURLConnection.HTTP_BAD_REQUEST: {
                                AppLogger.debug("MidavoPay", "bad request code " + code + " message " + responseMessage);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                } catch (Throwable t) {
                    try {
                        String exceptionName = t.getClass().getName();
                        String exceptionMsg = t.getMessage();
                        if (exceptionMsg == null) {
                            exceptionMsg = "";
                        }
                        // A timeout is recognised by the exception class name or the message text;
                        // either way the same error is then reported.
                        if (exceptionName.contains("Timeout") || exceptionMsg.contains("timed out")) {
                            AppLogger.debug("MidavoPay", "Connection timedout in getHtml()");
                        } else {
                            AppLogger.debug("MidavoPay", "aaaaargh! getHtml() failed with: " + exceptionName + " : " + exceptionMsg + " with url " + url.toExternalForm());
                        }
                        // Cleared so the user can start a new navigation after the failure.
                        setLoading(false);
                        // Reports code 21 with the network-unavailable text only while the
                        // activity is still alive.
                        if (activity != null && !activity.isFinishing()) {
                            this.onReceivedError(webView, 21, activity.getString(R.string.NETWORK_UNAVAILABLE), url.toExternalForm());
                        }
                        // The inner finally and then the outer finally both run after this return,
                        // so disconnect is called twice on this path.
                        return null;
                    } finally {
                        disconnect();
                        if (is != null) {
                            try {
                                is.close();
                                is = null;
                            } catch (Throwable t2) {
                            }
                        }
                        if (bos != null) {
                            try {
                                bos.close();
                            } catch (Throwable t2) {
                            }
                        }
                    }
                } finally {
                    // Runs after every pass, redirects included, so each hop's connection is
                    // closed before the next one opens.
                    disconnect();
                    if (is != null) {
                        try {
                            is.close();
                            is = null;
                        } catch (Throwable t2) {
                        }
                    }
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (Throwable t2) {
                        }
                    }
                }
            } else {
                // Reached when toUrl could not parse the address. No error message is sent;
                // HtmlLoadTask clears loading itself when it gets null.
                disconnect();
                return null;
            }
        }
        results = new Object[]{
            url,
            response
        };
        return results;
    }

    /**
     * Reads the whole asset in one read sized by available(). It returns null when available()
     * reports 0, and turns an IOException into a RuntimeException.
     */
    private static String readAsset(String fileName) {
        String out = null;
        try {
            InputStream in = MidavoPay.getInstance().getResources().getAssets().open(fileName);
            int avail = in.available();
            if (avail > 0) {
                byte[] buf = new byte[avail];
                in.read(buf);
                in.close();
                out = new String(buf);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        return out;
    }

    /**
     * Sends a form. st[0] is an HTML-escaped action that CertificateSources turns into a URL, st[1] is
     * the content type, st[2] the method, and st[3] is used only in the log. The rest of the array
     * is name/value pairs, so st.length must be even or st[i + 1] goes out of bounds. On 200 the
     * injected page is loaded on the UI thread. A redirect returns null and reloads the new
     * location through shouldOverrideUrlLoading.
     */
    public final Object[] doPost(String[] st) {
        Object[] results = null;
        URL url = null;
        InputStream is = null;
        int code = (-1);
        int len = 0;
        String responseMessage = null;
        String response = null;
        boolean redirect = false;
        DataOutputStream writer = null;

        // The loop body runs only once here, because a redirect returns from the method instead of
        // setting redirect.
        HttpURLConnection.setFollowRedirects(false);
        redirect = true;
        while (redirect) {
            redirect = false;
            try {
                // Html.fromHtml decodes HTML entities, so an action such as "pay.do?a=1&amp;b=2"
                // becomes "pay.do?a=1&b=2".
                String str = Html.fromHtml(st[0]).toString();
                url = CertificateSources.signupPage(str);
                AppLogger.debug("MidavoPay", "performing POST for " + st[3] + " to " + url.toExternalForm());
                String protocol = url.getProtocol();

                if (protocol.startsWith("https")) {
                    connection = (HttpsURLConnection) url.openConnection();
                } else {
                    connection = (HttpURLConnection) url.openConnection();
                }
                if (connection == null) {

                } else {
                    connection.setDoInput(true);

                    connection.setDoOutput(true);

                    connection.setRequestProperty("User-Agent", USER_AGENT);

                    // Default redirect = FALSE
                    connection.setInstanceFollowRedirects(false);

                    connection.setRequestProperty("Accept", "text/html");

                    connection.setRequestProperty("Connection", "Keep-Alive");

                    // default connection timeout = 0 (forever)
                    connection.setConnectTimeout(60 * 1000);

                    // default read timeout = 0 (forever)
                    connection.setReadTimeout(60 * 1500);

                    connection.setUseCaches(false);
                    connection.setDefaultUseCaches(false);

                    // The method comes from the form, so "post" is sent as "POST".
                    connection.setRequestMethod(st[2].toUpperCase());
                    connection.setRequestProperty("Content-Type", st[1]);

                    addCookies(connection);

                    writer = new DataOutputStream(connection.getOutputStream());
                    String buf = "";
                    // Pairs start at index 4. For st = {action, type, "post", name, "a", "1", "b",
                    // "x y"} the body is "a=1&b=x+y".
                    for (int i = 4; i < st.length; i += 2) {
                        if (buf.length() > 0) {
                            buf += "&";
                        }
                        buf += URLEncoder.encode(st[i], "UTF-8") + "=" + URLEncoder.encode(st[i + 1], "UTF-8");
                    }
                    AppLogger.debug("MidavoPay", "doPost() using post buffer of length " + buf.length());
                    // writeBytes keeps only the low byte of each char. URLEncoder output is plain
                    // ASCII, so nothing is lost.
                    writer.writeBytes(buf);
                    writer.flush();
                    writer.close();
                    writer = null;

                    // Reading the response code completes the request after the body has been
                    // written.
                    code = connection.getResponseCode();
                    len = connection.getContentLength();
                    responseMessage = connection.getResponseMessage();
                    response = responseMessage;
                    readHeaders(connection);
                    switch (code) {
                        case HttpURLConnection.HTTP_OK: {
                            is = connection.getInputStream();
                            byte[] row = null;
                            int numRead = -1;
                            row = new byte[512];
                            // Same buffer sizing as in getHtml: at least 4096 bytes, or the
                            // declared length if larger.
                            if (len <= 4096) {
                                len = 4096;
                            }
                            ByteArrayOutputStream bos = new ByteArrayOutputStream(len);
                            while (true) {
                                numRead = is.read(row);
                                if (numRead <= 0) {
                                    break;
                                } else {
                                    bos.write(row, 0, numRead);
                                }
                            }
                            bos.flush();
                            response = new String(bos.toByteArray());
                            bos.close();
                            bos = null;
                            is.close();
                            is = null;
                            break;
                        }
                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                        case HttpURLConnection.HTTP_SEE_OTHER:
                        {
                            String location = connection.getHeaderField("location");
                            AppLogger.debug("MidavoPay", "Redirecting from " + url.toExternalForm() + " to " + location);
                            url = new URL(location);

                            // Cleared first, so shouldOverrideUrlLoading fetches the redirect
                            // even while the page that posted is still loading.
                            setLoading(false);
                            // SignupUrlOverrideTask sends the location back through
                            // shouldOverrideUrlLoading on the UI thread, so the redirect target is
                            // fetched by GET like a clicked link.
                            activity.runOnUiThread(new SignupUrlOverrideTask(this, location));
                            // The outer finally still closes the connection before this value is
                            // returned.
                            return null;
                        }
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
                        case HttpURLConnection.HTTP_VERSION:
                        {
                            break;
                        }
                        case HttpURLConnection.HTTP_BAD_GATEWAY:
                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                        {
                            break;
                        }
                        case HttpURLConnection.HTTP_BAD_REQUEST: {
                            AppLogger.debug("MidavoPay", "bad request code " + code + " message " + responseMessage);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            } catch (Throwable t) {
                try {
                    String exceptionName = t.getClass().getName();
                    String exceptionMsg = t.getMessage();
                    if (exceptionMsg == null) {
                        exceptionMsg = "";
                    }
                    if (exceptionName.contains("Timeout") || exceptionMsg.contains("timed out")) {
                        AppLogger.debug("MidavoPay", "Connection timedout in doPost()");
                    } else {
                        AppLogger.debug("MidavoPay", "aaaaargh! doPost() failed with: " + exceptionName + " : " + exceptionMsg + " with url " + url.toExternalForm());
                    }
                    // As in getHtml, loading is cleared and code 21 is reported so the user can
                    // try again.
                    setLoading(false);
                    if (activity != null && !activity.isFinishing()) {
                        onReceivedError(webView, 21, activity.getString(R.string.NETWORK_UNAVAILABLE), url.toExternalForm());
                    }
                    return null;
                } finally {
                    disconnect();
                    if (writer != null) {
                        try {
                            writer.close();
                            writer = null;
                        } catch (Throwable t2) {
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                            is = null;
                        } catch (Throwable t2) {
                        }
                    }
                }
            } finally {
                // Closes the connection and any stream still open after the single pass, whether
                // or not it succeeded.
                disconnect();
                if (writer != null) {
                    try {
                        writer.close();
                        writer = null;
                    } catch (Throwable t2) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                        is = null;
                    } catch (Throwable t2) {
                    }
                }
            }
        }
        AppLogger.debug("MidavoPay", "POST responseHTML: " + response);
        // Reached for every status that is neither a redirect nor an exception. On a non-200
        // status the status message goes through injection and is shown as the page.
        final String responseHTML = injectPostScript(response);
        // The WebView must be touched on the UI thread, so display is posted there while this
        // thread returns the raw result.
        activity.runOnUiThread(new PostResultLoadTask(this, url, responseHTML));
        results = new Object[]{
            url,
            response
        };
        return results;
    }

    /**
     * Closes any open connection. It stops the WebView only when called on the thread stored in
     * MidavoPay.threadId, since WebView calls belong on that thread.
     */
    public final void stop() {

        // Closing the connection first makes a blocked read on the fetch thread fail, which ends
        // that fetch.
        disconnect();

        try {
            if (webView != null) {
                if (MidavoPay.threadId == Thread.currentThread().getId()) {
                    webView.stopLoading();
                }
            }
        } catch (Throwable t) {
        }
        // Cleared even when the WebView was not stopped, so the next link click starts a new
        // fetch.
        setLoading(false);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        AppLogger.debug("MidavoPay", "onPageFinished-- url = " + url);
        // The placeholder's own finish is skipped, so it neither clears loading nor sends a
        // message while the real fetch runs.
        if (!url.contains("temp.htm")) {
            if (isLoading()) {
                setLoading(false);
            }
            if (!errorOccurred) {
                Message message = null;
                // A URL containing "complete=true" sends message 20; any other page sends message
                // 19.
                if (url.contains("complete=true")) {
                    message = handler.obtainMessage(20);
                } else {
                    message = handler.obtainMessage(19);
                }
                if (message != null) {
                    handler.sendMessage(message);
                }
            }
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap fav) {
        // The placeholder keeps the URL being fetched, which a retry replays.
        if (!url.contains("temp.htm")) currentUrl = url;
        AppLogger.debug("MidavoPay", "--onPageStarted-- URL OF OLD PAGE = " + view.getOriginalUrl() + "   URL SHOWN = " + url);
        // Message 17 is sent for every page start, the placeholder included.
        Message m = handler.obtainMessage(17);
        m.sendToTarget();
        super.onPageStarted(view, url, fav);
    }

    @Override
    public final void onReceivedError(WebView w, int c, String desc, String furl) {
        // Also called by getHtml and doPost on their own threads; Handler.sendMessage may be
        // called from any thread.
        AppLogger.debug("MidavoPay", "CODE = " + c + "  Description = " + desc);
        Message message = handler.obtainMessage(21);
        Bundle bundle = new Bundle();
        // The description travels in the bundle under "ERROR_STRING" and the code in arg1.
        bundle.putString("ERROR_STRING", desc);
        message.arg1 = c;
        message.setData(bundle);
        handler.sendMessage(message);
        errorOccurred = true;
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        AppLogger.debug("MidavoPay", "--onReceivedSslError-- error type = " + error.getPrimaryError() + " to url " + currentUrl);
        // Every SSL error cancels the load; no certificate problem is allowed to proceed.
        handler.cancel();
    }

    @Override
    public final synchronized boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            AppLogger.debug("MidavoPay", "shouldOverrideUrlLoading--URL = " + url);

            // "tel:" links and URLs containing "pogopayment" go to the handler as messages 26 and
            // 28, carrying the URL in obj; nothing is fetched.
            if (url.startsWith("tel:")) {
                Message message = handler.obtainMessage(26);
                message.obj = url;
                handler.sendMessage(message);
                return true;
            } else if (url.contains("pogopayment")) {
                Message message = handler.obtainMessage(28);
                message.obj = url;
                handler.sendMessage(message);
                return true;
            } else if (isLoading()) {
                return true; // clicked link while loading...
            } else {
                // Set before the thread starts, so a second click that arrives before the fetch
                // ends is swallowed.
                setLoading(true);

                // Stored for the tasks, which reach the view through the client's webView field.
                webView = view;
                currentUrl = url;

                // Stops the WebView's own navigation, since this client fetches the page itself.
                view.stopLoading();
                if (USER_AGENT == null) {
                    USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.3.4; en-us; DROID BIONIC Build/5.5.1_84_DBN-71) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
                }

                AppLogger.debug("MidavoPay", "User Agent: " + USER_AGENT);

                // Placeholder page shown during the fetch; onPageStarted and onPageFinished
                // recognise it by "temp.htm".
                view.loadUrl("file:///android_asset/temp.htm");

                // start a thread, do the GET fetch, and load the data into the web view.
                new Thread(new HtmlLoadTask(this, url, view)).start();
                return true;
            }
        } catch (Throwable t) {
            // Clears loading so a failed start does not block later clicks; the method then
            // returns false.
            setLoading(false);
        }
        return false;
    }

}
