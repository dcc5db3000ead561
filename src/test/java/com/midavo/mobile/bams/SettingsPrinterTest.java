package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.midavo.mobile.bams.standin.IscDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Settings, Test printer: the test report on the printer chosen in Settings, or the communication
 * error when that printer cannot be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPrinterTest {
    private IscLink link;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        link = new IscLink();
        // The printer is chosen before Settings is built, so the test row starts enabled.
        SaleScreen.choosePrinter("Woosim", IscLink.ADDRESS);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        link.close();
    }

    private void testPrinter() {
        settings.onPreferenceClick(settings.getPreferenceScreen().findPreference("settings_printer_test"));
        // The printer test runs on printerTestThread; this waits up to 20 s for that thread to
        // end.
        SaleScreen.await("the printer test", () -> !settings.printerTestThread.isAlive(), 20000);
    }

    @Test
    public void testReportIsPrinted() {
        assertTrue(settings.getPreferenceScreen().findPreference("settings_printer_test").isEnabled());

        testPrinter();

        IscDevice.Line header = link.device.printedLines().get(0);
        // Trimmed because centred lines may carry padding; the centred flag is checked on its own.
        assertEquals("EXAMPLE CORP - SALES RECEIPT", header.text.trim());
        assertTrue(header.centered);
        // The progress dialog is closed after printing, asynchronously, so it is awaited rather
        // than asserted.
        SaleScreen.await("the dialog to close", () -> !settings.printerTestDialog.isShowing(), 5000);
    }

    @Test
    public void unreachablePrinterShowsCommunicationError() {
        link.unreachable();

        testPrinter();

        // The error dialog is shown after the thread ends, so it is awaited.
        SaleScreen.await("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.printer_conf_communcation_error), String.valueOf(shadowOf(error).getMessage()));
        // An unreachable printer must leave nothing printed.
        assertTrue(link.device.printedLines().isEmpty());
    }
}
