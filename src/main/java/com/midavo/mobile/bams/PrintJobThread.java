/*
 * Prints a receipt on a background thread. It loads the selected printer into the activity's
 * shared printer field, enables it, has the web page push its form JSON to the script interface,
 * then parses that JSON into receipt lines and sends them. Problems go to the activity's uiHandler
 * as message 5 with a dialog string or as message 24; the early returns and the normal end each
 * send status message 10. A final prompt line is shown through ResultRunnable on the UI thread.
 */
package com.midavo.mobile.bams;

import android.os.Bundle;
import android.os.Message;

import com.midavo.mobile.bams.device.DeviceManager;
import com.midavo.mobile.bams.device.DeviceState;
import com.midavo.mobile.bams.device.printer.ReportParser;
import com.midavo.mobile.bams.device.receipt.ReceiptLine;
import com.midavo.mobile.bams.device2.AppLogger;

import java.io.IOException;
import java.util.List;

/**
 * Thread which actually prints receipt to the device
 */
final class PrintJobThread extends Thread {
    final AbstractTransactionActivity activity;

    PrintJobThread(final AbstractTransactionActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Posts message 10 with the code under device_name; run passes 100 every time.
     */
    private void sendStatus(final int who) {
        final Message msg = activity.uiHandler.obtainMessage(10);
        final Bundle bundle = new Bundle();
        bundle.putInt("device_name", who);
        msg.setData(bundle);
        activity.uiHandler.sendMessage(msg);
    }
    
    @Override
    public final void run() {
        try {
            // Stored on the activity, where DeviceDisconnectListener and SendCommandsThread also
            // use it.
            activity.printer = DeviceManager.getInstance().getPrinter();
            if(activity.printer == null) {
                final Message msg = activity.uiHandler.obtainMessage(5);
                final Bundle bundle = new Bundle();

                bundle.putString("dialog", activity.getString(R.string.printer_conf_printer_not_selected));
                msg.setData(bundle);
                activity.uiHandler.sendMessage(msg);
                sendStatus(100);
                return;
            }
            else if (activity.printer.getState() == DeviceState.NoDeviceSelected) {
                // A printer object with no device chosen gets the not-ready text instead of the
                // not-selected text.
                final Message msg = activity.uiHandler.obtainMessage(5);
                final Bundle bundle = new Bundle();

                bundle.putString("dialog", activity.getString(R.string.printer_conf_printer_not_ready));
                msg.setData(bundle);
                activity.uiHandler.sendMessage(msg);
                sendStatus (100);
                return;
            }
            else {
                activity.printer.enable();
                // Any state other than Ready after enable closes the printer and sends an empty
                // message 24.
                if (activity.printer.getState() != DeviceState.Ready) {
                    activity.printer.close();
                    final Message message = activity.uiHandler.obtainMessage(24);

                    message.sendToTarget();
                    sendStatus (100);
                    return;
                }
                else {
                    activity.runOnUiThread(() -> activity.webView.loadUrl("javascript:window.SCRIPT_INTERFACE.setJsonData(document.forms[0].container.value);"));
                    // give the page time to hand its JSON to the script interface
                    try {
                        // loadUrl only queues the script on the UI thread, so this wait gives
                        // setJsonData time to run before getJsonData is read; an interrupt is
                        // logged and printing goes on.
                        Thread.sleep(500L);
                    }
                    catch(InterruptedException ex) {
                        AppLogger.error("CardTerminal", "InterruptedException - while sleep mode for setJsonData", ex);
                    }
                    final List reportList = ReportParser.parseReportLines(activity.receiptInjector.getJsonData());
                    if (reportList != null) {
                        if(!activity.printer.onLines(reportList)) {
                            activity.printer.close();
                            final Message msg = activity.uiHandler.obtainMessage(24);
                            msg.sendToTarget();
                            sendStatus (100);
                            return;
                        }
                        else {
                            // Only the last line can be a prompt; with an empty list get(-1)
                            // throws, and the catch below logs it.
                            final ReceiptLine result = (ReceiptLine) reportList.get(reportList.size() - 1);

                            if (result.isPrompt()) {
                                activity.runOnUiThread(new ResultRunnable(this, result));
                            }
                        }
                    }
                    else {
                        AppLogger.warn("CardTerminal", "No JSON Data to Parse!");
                    }
                }
            }
        } catch (Exception ex) {
            AppLogger.error("CardTerminal", "InterruptedException - while writing command", ex);
        }
        // Success, missing JSON and caught exceptions all reach this shared tail, so the printer
        // is closed here once.
        if(activity.printer != null)
            activity.printer.close();
        
        sendStatus(100);
    }
}
