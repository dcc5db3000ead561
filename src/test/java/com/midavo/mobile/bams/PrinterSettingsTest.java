package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;

import com.midavo.mobile.bams.standin.IscDevice;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings → Test printer: the test report on the printer chosen in Settings. */
@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsTest {
    private IscLink link;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        link = new IscLink();
        SaleScreen.choosePrinter("Woosim", IscLink.ADDRESS);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        link.close();
    }

    @SuppressWarnings("deprecation")
    private void testPrinter() {
        Preference test = settings.findPreference("settings_printer_test");
        test.getOnPreferenceClickListener().onPreferenceClick(test);
        SaleScreen.await("the printer test", () -> !settings.printerTestDialog.isShowing(), 20000);
    }

    @Test
    public void printsTheTestReport() {
        testPrinter();

        List<IscDevice.Line> lines = link.device.printedLines();
        assertTrue(lines.toString(), lines.size() > 2);
        assertTrue(lines.get(0).centered);
        assertEquals("EXAMPLE CORP - SALES RECEIPT", lines.get(0).text);
    }

    @Test
    public void unreachablePrinterShowsTheError() {
        link.unreachable();
        testPrinter();
        SaleScreen.await("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);

        assertEquals(settings.getString(R.string.printer_conf_communcation_error),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }
}
