package com.midavo.mobile.bams;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.midavo.mobile.bams.device2.DeviceUtils;
import com.midavo.mobile.bams.device2.ObjectCache;
import com.midavo.mobile.bams.standin.IscDevice;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A receipt from the sale screen's receipt page (message 7, PrintJobThread) on the Bluetooth printer
 * chosen in Settings; the stand-in printer reads the ISC frames back into lines and signature rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterReceiptTest {
    /**
     * Each line exercises one check in the tests: a bold centred header, a plain two-column line,
     * a bold total, a signature, a tear line printed as "_ _ _", and one line feed.
     */
    private static final String RECEIPT = "{'Report':{'ReportLine':["
            + "{'CenterColumn':{'@bold':'true','#text':'EXAMPLE STORE'}},"
            + "{'LeftColumn':'Card','RightColumn':'VISA 1111'},"
            + "{'LeftColumn':{'@bold':'true','#text':'TOTAL'},'RightColumn':{'@bold':'true','#text':'$12.50'}},"
            + "{'CapturedSignature':''},"
            + "{'TearLine':''},"
            + "{'LineFeed':{'@numLines':'1'}}]}}";

    private IscLink link;
    private SaleScreen sale;
    private List<byte[]> signature;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        link = new IscLink();
        SaleScreen.choosePrinter("Woosim", IscLink.ADDRESS);
        // The printer chosen in Settings is restored before the sale screen opens, so the screen
        // prints to this link.
        DeviceUtils.restorePrinter();
        sale = SaleScreen.open();
        // the rows the signature screen hands back at its size on the default screen, kept as the
        // sale screen keeps them; a 0xC0 and a 0x7D among them for the framing
        SignatureCaptureActivity capture = Robolectric.buildActivity(SignatureCaptureActivity.class).setup().get();
        capture.findViewById(R.id.sigcap_submit).performClick();
        signature = (List<byte[]>) shadowOf(capture).getResultIntent().getSerializableExtra("result_signature_bitmap");
        signature.get(0)[0] = (byte) 0xC0;
        signature.get(1)[1] = 0x7D;
        // The sale screen reads the signature from this cache key when printing CapturedSignature.
        ObjectCache.getInstance().put("CURRENT_DRAWN_SIGNATURE", signature);
    }

    @After
    public void tearDown() {
        sale.close();
        link.close();
    }

    private void printReceipt() {
        sale.activity.receiptInjector.setJsonData(RECEIPT);
        // Message 7 starts PrintJobThread; idling the main looper delivers it.
        sale.activity.uiHandler.sendEmptyMessage(7);
        shadowOf(Looper.getMainLooper()).idle();
        // The job is finished once the printing dialog exists and has closed.
        SaleScreen.await("the print job", () -> sale.activity.dialog != null && !sale.activity.dialog.isShowing(), 20000);
    }

    private static IscDevice.Line line(List<IscDevice.Line> lines, String start) {
        for (IscDevice.Line line : lines) {
            if (line.text.startsWith(start)) {
                return line;
            }
        }
        throw new AssertionError("no printed line starts with " + start + " in " + lines);
    }

    @Test
    public void receiptComesOutWithItsLinesBoldAndSignature() {
        printReceipt();

        List<IscDevice.Line> lines = link.device.printedLines();
        IscDevice.Line header = line(lines, "EXAMPLE STORE");
        assertTrue(header.bold && header.centered);
        IscDevice.Line card = line(lines, "Card");
        assertTrue(card.text.trim().endsWith("VISA 1111") && !card.bold);
        IscDevice.Line total = line(lines, "TOTAL");
        assertTrue(total.text.trim().endsWith("$12.50") && total.bold);
        assertTrue(line(lines, "_ _ _").centered);

        List<byte[]> rows = link.device.printedSignatureRows();
        assertEquals(signature.size(), rows.size());
        for (int i = 0; i < rows.size(); i++) {
            // The rows must match byte for byte, so the 0xC0 and 0x7D bytes set in setUp must
            // survive framing and come back unchanged.
            assertArrayEquals(signature.get(i), rows.get(i));
        }
    }

    @Test
    public void secondReceiptPrintsToo() {
        printReceipt();
        int first = link.device.printedLines().size();
        // The link is re-armed before the second print. Exactly double the lines and rows means
        // nothing from the first job was lost or repeated.
        link.rearm();

        printReceipt();

        assertEquals(2 * first, link.device.printedLines().size());
        assertEquals(2 * signature.size(), link.device.printedSignatureRows().size());
    }

    @Test
    public void printerAnsweringAckThenEtxInOneReplyPrints() {
        // The ACK and ETX arrive together in a single read, not as two replies.
        link.device.answerWithAck();

        printReceipt();

        assertTrue(line(link.device.printedLines(), "TOTAL").bold);
    }

    @Test
    public void unreachableSilentOrRefusingPrinterOffersARetry() {
        link.unreachable();
        assertRetryOffered();
        // connected, but the printer answers no frame
        link.rearm();
        link.device.stop();
        assertRetryOffered();
        // connected, but the printer refuses every frame with a NAK
        link.rearm();
        link.device.refuseFrames();
        assertRetryOffered();
    }

    private void assertRetryOffered() {
        // Only a dialog shown after this point counts as the retry question.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        sale.activity.receiptInjector.setJsonData(RECEIPT);
        sale.activity.uiHandler.sendEmptyMessage(7);

        SaleScreen.await("the retry question", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(sale.activity.getString(R.string.print_failed_retry_option_msg),
                String.valueOf(shadowOf(retry).getMessage()));
        // The printing dialog closes while the retry question stays open.
        SaleScreen.await("the printing dialog to close", () -> !sale.activity.dialog.isShowing(), 20000);
        assertTrue(retry.isShowing());
        assertTrue(link.device.printedLines().isEmpty());
        // Dismissed so that the next scenario starts with no open retry question.
        retry.dismiss();
    }
}
