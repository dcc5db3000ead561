package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Configure server URLs: the environment picked on the screen is the one the endpoints use. */
@RunWith(RobolectricTestRunner.class)
public class AboutConfigureUrlsTest {

    @Test
    public void theChosenEnvironmentIsWhatTheDevelopmentEndpointsReturn() throws Exception {
        ConfigureURLsActivity screen = Screens.open(ConfigureURLsActivity.class);
        // CertificateSources keeps the preferences of the first application of the process; each
        // Robolectric test has its own, so it is pointed at this one.
        Class<?> sources = Class.forName("com.midavo.mobile.bams.device2.CertificateSources");
        Field preferences = sources.getDeclaredField("preferences");
        preferences.setAccessible(true);
        preferences.set(null, PreferenceManager.getDefaultSharedPreferences(MidavoPay.getInstance()));

        ListView list = screen.getListView();
        // Clicking the first row opens its list dialog; item 1 must be the entry titled "Test
        // ports".
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Runs the work posted to the main thread, so the dialog exists and the choice is stored
        // before the next step.
        Screens.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Screens.idle();
        ListPreference environment = (ListPreference) screen.findPreference("url_config_environment");
        assertEquals("Test ports", environment.getSummary().toString());

        // DevelopmentEndpoints has no public constructor. It is built after the choice, so it must
        // read the environment just stored.
        Constructor<?> development = Class.forName("com.midavo.mobile.bams.device2.DevelopmentEndpoints")
                .getDeclaredConstructor();
        development.setAccessible(true);
        Object endpoints = development.newInstance();
        java.lang.reflect.Method webServices = endpoints.getClass().getMethod("getWebServiceUrl");
        webServices.setAccessible(true);
        assertEquals(new URL("https://ws.paygateway.example:443"), webServices.invoke(endpoints));
    }
}
