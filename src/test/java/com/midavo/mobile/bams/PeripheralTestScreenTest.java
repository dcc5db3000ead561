package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.midavo.mobile.bams.device.DeviceState;
import com.midavo.mobile.bams.standin.IscDevice;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The peripheral test screen against the stand-in ISC printer with card reader: Init at the typed
 * address, then the printer and reader buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class PeripheralTestScreenTest {
    private IscLink link;
    private PeripheralTestActivity screen;

    @Before
    public void setUp() {
        // The link is opened before the screen, so Init in setUp can reach the printer; it is
        // closed after each test.
        link = new IscLink();
        screen = Robolectric.buildActivity(PeripheralTestActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.BluetoothAddressEditText)).setText(IscLink.ADDRESS);
        // Every test starts with Init done at the typed address.
        click(R.id.InitButton);
    }

    @After
    public void tearDown() {
        link.close();
    }

    private void click(int button) {
        screen.findViewById(button).performClick();
    }

    @Test
    public void printsTheWholeTestReceipt() {
        click(R.id.ConnectButton);
        click(R.id.PrintButton);

        // trim removes the padding around the centred header.
        assertTrue(link.device.printedLines().get(0).text.trim().startsWith("SAMPLE STORE"));
        assertTrue(printed("Amount:"));
        assertTrue(printed("Auth ID:"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signatureFromSignIsPrinted() {
        click(R.id.SignButton);
        ShadowActivity.IntentForResult sign = shadowOf(screen).getNextStartedActivityForResult();
        // The capture screen gets the intent Sign sent. It is submitted without drawing, and its
        // result is fed back to the test screen.
        SignatureCaptureActivity capture = Robolectric.buildActivity(SignatureCaptureActivity.class, sign.intent).setup().get();
        capture.findViewById(R.id.sigcap_submit).performClick();
        shadowOf(screen).receiveResult(sign.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());

        click(R.id.ConnectButton);
        click(R.id.PrintButton);

        assertEquals(screen.receiptSignature.size(), link.device.printedSignatureRows().size());
        // This guards the equality above against both sides being empty.
        assertTrue(screen.receiptSignature.size() > 0);
    }

    @Test
    public void disableStopsTheRead() {
        click(R.id.EnableCardReaderButton);
        SaleScreen.await("the card read", link.device::isReadPending, 10000);
        // Waits until the reader's own thread holds the read, so Disable stops a running read and
        // not one that has not started yet.
        SaleScreen.await("the reader thread", this::readerThreadReading, 10000);

        click(R.id.DisableCardReaderButton);

        SaleScreen.await("the read to stop", () -> !link.device.isReadPending(), 10000);
    }

    @Test
    public void toggleConnectsThenDisconnectsThePrinter() {
        click(R.id.TogglePrinterButton);
        assertEquals(DeviceState.Ready, screen.printer.getState());

        click(R.id.TogglePrinterButton);
        assertNotEquals(DeviceState.Ready, screen.printer.getState());
    }

    @Test
    public void printsThePlainAndTheKeyedInReceipts() {
        click(R.id.TogglePrinterButton);
        click(R.id.PlainReceiptButton);

        List<IscDevice.Line> plain = link.device.printedLines();
        assertEquals("SAMPLE STORE", plain.get(0).text.trim());
        assertEquals("Plain text receipt", plain.get(1).text.trim());
        assertEquals("Thank you", plain.get(2).text.trim());
        // The plain receipt must contain no bold line.
        assertFalse(plain.stream().anyMatch(line -> line.bold));

        click(R.id.KeyedInReceiptButton);

        // The number of spaces between the label and the value depends on column padding.
        assertTrue(link.device.printedLines().stream().anyMatch(line -> line.text.matches("Entry +Manual \\(Keyed\\)")));
    }

    @Test
    @Config(shadows = SalePage.Browser.class)
    public void httpsTestsAfterTheLiveStartPageCarryTheClientCertificate() {
        Screens.device();
        // Opening the live start page is what gives the HTTPS tests the client certificate.
        // Without it the server answers 403, as in the next test.
        new SalePage(Screens.open(Screens.activated())).next("Demo Coffee Shop");

        click(R.id.HttpsGetButton);
        awaitToast("HTTPS GET: 200");
        click(R.id.HttpsPostButton);
        awaitToast("HTTPS POST: 200");
    }

    @Test
    public void httpsTestBeforeAnyLivePageIsRefused() {
        Screens.device();
        Screens.activated();

        click(R.id.HttpsGetButton);
        awaitToast("HTTPS GET: 403");
    }

    private void awaitToast(String text) {
        // Allows 30 seconds for the HTTPS round trip to produce a toast.
        SaleScreen.await(text, () -> text.equals(ShadowToast.getTextOfLatestToast()), 30000);
    }

    /** The reader's own thread has taken the read (its flag is package-private to the reader). */
    private boolean readerThreadReading() {
        try {
            // The field is declared on the reader's superclass. If it is renamed, the lookup
            // throws and the test fails instead of waiting out the timeout.
            java.lang.reflect.Field reading = screen.cardReader.getClass().getSuperclass().getDeclaredField("disableAfterRead");
            reading.setAccessible(true);
            return reading.getBoolean(screen.cardReader);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean printed(String start) {
        for (IscDevice.Line line : link.device.printedLines()) {
            // Matched without trimming, so the text must start at the first column.
            if (line.text.startsWith(start)) {
                return true;
            }
        }
        return false;
    }
}
