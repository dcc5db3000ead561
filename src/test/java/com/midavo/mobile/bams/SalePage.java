package com.midavo.mobile.bams;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.midavo.mobile.bams.handler.MidavoWebViewReceiptScriptInjector;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The sale screen's page as the WebView would run it, since Robolectric's runs no script: the
 * page's answers to the SCRIPT_INTERFACE calls the app loads, its links, the dopost.js form post and
 * the page callbacks of the web client.
 */
final class SalePage {
    /**
     * Group 1 is the bridge method name and group 2 is the script expression whose value the page
     * would pass. For example, "javascript:window.SCRIPT_INTERFACE.setX(getSignatureRequired());"
     * gives setX and getSignatureRequired().
     */
    private static final Pattern CALL = Pattern.compile("javascript:window\\.SCRIPT_INTERFACE\\.(\\w+)\\((.*)\\);");

    /** Robolectric's WebView, answering SCRIPT_INTERFACE calls from the shown page's HTML. */
    @Implements(WebView.class)
    public static class Browser extends ShadowWebView {
        String page;
        String pageUrl;
        final List<String> loaded = new ArrayList<>();

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Super is called first so that getLastLoadDataWithBaseURL records the load, because
            // next() waits on that record.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            page = data;
            pageUrl = baseUrl;
        }

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // Every URL is kept, script calls included, so that call() can find one by its prefix.
            loaded.add(url);
            Matcher call = CALL.matcher(url);
            // A navigation replaces the page. Only asset URLs have readable content, and any other
            // address leaves page null, so script calls are ignored until data is loaded.
            if (!url.startsWith("javascript:")) {
                pageUrl = url;
                page = url.startsWith(ASSETS) ? asset(url.substring(ASSETS.length())) : null;
            } else if (call.matches() && page != null) {
                try {
                    Object bridge = getJavascriptInterface("SCRIPT_INTERFACE");
                    Method method = bridge.getClass().getMethod(call.group(1), String.class);
                    // Only methods annotated as JavascriptInterface are reachable from the page,
                    // and each takes one String argument.
                    if (method.isAnnotationPresent(JavascriptInterface.class)) {
                        method.invoke(bridge, value(page, call.group(2)));
                    }
                } catch (IllegalStateException | ReflectiveOperationException e) {
                    // as the script would: it stops on a missing element or method
                }
            }
        }
    }

    private static final String ASSETS = "file:///android_asset/";

    /**
     * Returns null when the asset is missing.
     */
    private static String asset(String name) {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** The page's value of one of the expressions the app asks for. */
    static String value(String html, String expression) {
        // Three expression forms are answered. For example,
        // "document.getElementById('Amount').value" gives the value attribute of the first tag
        // with id="Amount". Any other form throws, and loadUrl drops that call.
        Matcher m = Pattern.compile("document\\.getElementById\\('(\\w+)'\\)\\.value").matcher(expression);
        if (m.matches()) {
            return attribute(tag(html, "\\w+[^>]*\\bid=\"" + m.group(1) + "\""), "value");
        }
        m = Pattern.compile("document\\.getElementsByTagName\\('(\\w+)'\\)\\[0\\]\\.getAttribute\\('(\\w+)'\\)").matcher(expression);
        if (m.matches()) {
            return attribute(tag(html, m.group(1) + "\\b"), m.group(2));
        }
        // The signature flag comes from the page's script variable, and only for the exact
        // expression "getSignatureRequired()".
        m = Pattern.compile("var signatureRequired = '([^']*)'").matcher(html);
        if (expression.equals("getSignatureRequired()") && m.find()) {
            return m.group(1);
        }
        throw new IllegalStateException("the page cannot answer " + expression);
    }

    static String tag(String html, String start) {
        // Only the first matching tag counts. The start argument is a regex fragment, not literal
        // text.
        Matcher m = Pattern.compile("<" + start + "[^>]*>").matcher(html);
        if (!m.find()) {
            throw new IllegalStateException("no element " + start);
        }
        return m.group();
    }

    static String attribute(String tag, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(tag);
        // The replacements run in this order so "&amp;quot;" becomes the literal "&quot;". In the
        // reverse order it would become a double quote.
        return m.find() ? m.group(1).replace("&quot;", "\"").replace("&amp;", "&") : null;
    }

    final LiveCreditSaleActivity activity;
    /**
     * The load record is compared by reference, so a reload with the same HTML still counts as a
     * new page.
     */
    private ShadowWebView.LoadDataWithBaseURL shown;

    SalePage(LiveCreditSaleActivity activity) {
        this.activity = activity;
    }

    Browser web() {
        return (Browser) shadowOf(activity.webView);
    }

    /** Waits for the next page the screen loads, which must hold the text, and finishes loading it. */
    String next(String text) {
        // Waits for a load record other than the last one seen. The first wait only needs any
        // record at all.
        SaleScreen.await(text, () -> web().getLastLoadDataWithBaseURL() != null && web().getLastLoadDataWithBaseURL() != shown, 30000);
        shown = web().getLastLoadDataWithBaseURL();
        if (!shown.data.contains(text)) {
            throw new AssertionError("the page lacks " + text + ":\n" + shown.data);
        }
        finish();
        return shown.data;
    }

    /** The WebView's callbacks for the page it shows, once loaded. */
    void finish() {
        // Page-started comes before page-finished, as in a real load, and idling afterwards runs
        // whatever the callbacks posted.
        LiveCreditSaleActivity.liveWebClient.onPageStarted(activity.webView, web().pageUrl, null);
        LiveCreditSaleActivity.liveWebClient.onPageFinished(activity.webView, web().pageUrl);
        Screens.idle();
    }

    /** The script call the page got that starts with the prefix, once it comes; earlier calls are let go. */
    String call(String prefix) {
        SaleScreen.await(prefix, () -> web().loaded.stream().anyMatch(u -> u.startsWith(prefix)), 20000);
        String call = web().loaded.stream().filter(u -> u.startsWith(prefix)).findFirst().get();
        // Clearing the list means the next call() waits for a fresh call and cannot match one that
        // came before.
        web().loaded.clear();
        return call;
    }

    /** A tap on the link: the WebView asks its client about the link's address. */
    void click(String href) throws Exception {
        // Throws if the shown page has no such link, so a test cannot tap a link the page lacks.
        tag(shown.data, "a href=\"" + href + "\"");
        LiveCreditSaleActivity.liveWebClient.shouldOverrideUrlLoading(activity.webView,
                new URL(new URL(shown.baseUrl), href).toExternalForm());
    }

    /** The first form posted through dopost.js with its fields, the given ones typed in. */
    void submit(String... typed) {
        Matcher target = Pattern.compile("var target = \"([^\"]*)\"").matcher(shown.data);
        String form = tag(shown.data, "form\\b");
        if (!target.find()) {
            throw new AssertionError("dopost.js was not put in the page");
        }
        // The order is target, enctype, method and form name, followed by the name/value pairs of
        // the inputs.
        List<String> fields = new ArrayList<>(List.of(target.group(1), attribute(form, "enctype"),
                attribute(form, "method"), attribute(form, "name")));
        // Inputs are collected from the first form's tag onward.
        Matcher input = Pattern.compile("<input[^>]*>").matcher(shown.data.substring(shown.data.indexOf(form)));
        while (input.find()) {
            String name = attribute(input.group(), "name");
            // Submit buttons are not posted.
            if (!"submit".equals(attribute(input.group(), "type"))) {
                String value = attribute(input.group(), "value");
                // Typed holds name/value pairs. A typed value replaces the value in the page for
                // that name.
                for (int i = 0; i < typed.length; i += 2) {
                    value = typed[i].equals(name) ? typed[i + 1] : value;
                }
                fields.add(name);
                fields.add(value);
            }
        }
        ((MidavoWebViewReceiptScriptInjector) web().getJavascriptInterface("SCRIPT_INTERFACE"))
                .doPost(fields.toArray(new String[0]));
    }
}
