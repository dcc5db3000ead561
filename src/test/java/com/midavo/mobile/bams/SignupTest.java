package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.midavo.mobile.bams.handler.PaymentWebClient;
import com.midavo.mobile.bams.handler.SignupScriptInjector;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Merchant sign-up in the web screen against the stand-in gateway. The WebView runs no script, so
 * the test plays the page: it reports each loaded page to the client as the WebView would and
 * posts the form through SCRIPT_INTERFACE with the array that dopost.js builds.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    @Test
    public void aSignupShowsThanksAndItsKeyActivates() throws Exception {
        // The gateway and device identity must exist before launch, since Splash and sign-up read
        // them.
        Screens.device();
        // From the start, as the app runs: Splash's branding fetch sets up the TLS that the
        // sign-up client's own fetches use.
        Screens.click(AppStart.launch(), R.id.signupbutton);
        SignupActivity signup = Screens.open(Screens.next(SignupActivity.class));

        String form = awaitPage(signup.webView, null);
        assertTrue("the form lost what follows its action", form.contains("action=\"javascript:doPost();\" method=\"post\""));
        // The phone number is filled in by a javascript URL loaded into the view; the pattern
        // takes the quoted value from it.
        Matcher phone = Pattern.compile("txt_PhoneNumber\\.value='([^']*)'").matcher(shadowOf(signup.webView).getLastLoadedUrl());
        assertTrue("the phone number was not filled in as text", phone.find());
        // Same order as dopost.js: target, enctype, method, form name, then each input's name and
        // value.
        List<String> post = new ArrayList<>();
        post.add(find(form, "var target = \"([^\"]*)\""));
        post.add(find(form, "<form [^>]*enctype=\"([^\"]*)\""));
        post.add(find(form, "<form [^>]*method=\"([^\"]*)\""));
        post.add(find(form, "<form name=\"([^\"]*)\""));
        // The negative lookahead leaves out the submit input, which is not posted.
        Matcher input = Pattern.compile("<input type=\"(?!submit)[^\"]*\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(form);
        while (input.find()) {
            post.add(input.group(1));
            // Only the business name is typed; the phone number comes from the filled-in script
            // and other fields keep their page values.
            post.add(input.group(1).equals("txt_BusinessName") ? "Corner Cafe"
                    : input.group(1).equals("txt_PhoneNumber") ? phone.group(1) : input.group(2));
        }
        // Baseline before posting, so the thank-you dialog is the one the post raises.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((SignupScriptInjector) shadowOf(signup.webView).getJavascriptInterface("SCRIPT_INTERFACE"))
                .doPost(post.toArray(new String[0]));

        // Waits for a page other than the form, then reads the new key from its ActivationKey
        // element.
        String key = find(awaitPage(signup.webView, form), "id=\"ActivationKey\">([^<]*)<");
        AlertDialog thanks = Screens.dialogAfter(before);
        assertEquals(signup.getString(R.string.THANK_YOU), shadowOf(thanks).getTitle().toString());
        Screens.click(thanks, AlertDialog.BUTTON_NEUTRAL);
        Screens.next(WelcomeActivity.class);
        // The key just issued must activate, proving sign-up and activation agree.
        Intent createPin = Screens.activate(key);
        assertNotNull("the new key did not activate", createPin);
        assertEquals(CreatePinActivity.class.getName(), createPin.getComponent().getClassName());
    }

    @Test
    public void withoutNetworkOkReturnsToWelcome() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is how the app sees being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Baseline before opening, since the offline dialog comes up while the screen is created.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        SignupActivity signup = Screens.open(SignupActivity.class);

        AlertDialog offline = Screens.dialogAfter(before);
        assertEquals(signup.getString(R.string.NETWORK_UNAVAILABLE), shadowOf(offline).getTitle().toString());
        Screens.click(offline, AlertDialog.BUTTON_NEUTRAL);
        Screens.next(WelcomeActivity.class);
    }

    @Test
    public void cookiesGoBackOnlyToTheHostThatSetThem() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        int port = server.getAddress().getPort();
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            String next = path.equals("/pay") ? "http://127.0.0.2:" + port + "/elsewhere"
                    : path.equals("/elsewhere") ? "http://127.0.0.1:" + port + "/back" : null;
            if (path.equals("/pay")) {
                // Only /pay sets the cookie.
                exchange.getResponseHeaders().add("Set-Cookie", "session=42; Path=/");
            }
            if (next != null) {
                exchange.getResponseHeaders().add("Location", next);
            }
            // Length -1 sends the headers with no body.
            exchange.sendResponseHeaders(next != null ? 302 : 200, -1);
            exchange.close();
        });
        server.start();
        try {
            PaymentWebClient client = new PaymentWebClient(Robolectric.buildActivity(SignupActivity.class).get(),
                    new Handler(Looper.getMainLooper()));
            client.getHtml(new URL("http://127.0.0.1:" + port + "/pay"));
        } finally {
            // Stopped in finally so the port is freed even when getHtml throws.
            server.stop(0);
        }
        // The first two requests carry no cookie; only the return to the setting host sends
        // session=42.
        assertEquals(List.of("/pay null", "/elsewhere null", "/back session=42"), requests);
    }

    /**
     * Waits for the client to load a page other than the previous one into the view, then reports
     * it started and finished under its history URL, as the WebView does, and returns its HTML.
     */
    private static String awaitPage(WebView view, String previous) {
        for (int i = 0; i < 300; i++) {
            Screens.idle();
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
            if (page != null && !page.data.equals(previous)) {
                // A page loaded with no history URL is reported under about:blank.
                String url = page.historyUrl == null ? "about:blank" : page.historyUrl;
                // The view fires no page callbacks, so they are called on the client directly,
                // started before finished.
                SignupActivity.webViewClient.onPageStarted(view, url, null);
                SignupActivity.webViewClient.onPageFinished(view, url);
                // Idles so whatever the client posts on page finish has run before the page is
                // returned.
                Screens.idle();
                return page.data;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no page was loaded");
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue("no " + regex, m.find());
        return m.group(1);
    }
}
