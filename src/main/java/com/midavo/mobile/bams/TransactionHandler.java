/*
 * Handles the transaction activity's UI messages: progress and the inactivity timer, shutting down
 * the card reader, error dialogs, card data sent to the page, toasts, and the receipt print flow.
 * The print flow goes 6 → 7 → 10, with 24 for a failed print. Message 6 asks whether to print. Yes
 * posts 7, which opens the printing dialog and starts PrintJobThread. Message 10 closes that
 * dialog at 100 percent. Message 24 offers a retry that posts 7 again. The activity's dialog,
 * shownMessage, alertDialog and printJob fields are state shared with the listeners.
 */
package com.midavo.mobile.bams;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

final class TransactionHandler extends Handler
{
    /**
     * One retry listener per handler, reused by every print-failure prompt.
     */
    private final DialogInterface.OnClickListener retryListener = new PrintRetryDismissListener(this);

    final AbstractTransactionActivity activity;

    TransactionHandler(AbstractTransactionActivity activity)
    {
        this.activity = activity;
    }

    /**
     * shownMessage holds the message text last shown, so a repeat of the same message is suppressed
     * until ClearDialogListener resets it.
     */
    private void showDialog(String title, String dialog)
    {
        // activity.dialog also holds the printing dialog from case 7, so an error message closes
        // any open printing dialog.
        if (activity.dialog != null)
            activity.dialog.dismiss();
        // shownMessage must not be null here or equals throws.
        if (!activity.shownMessage.equals(dialog))
        {
            // The text is recorded before the alert is shown. A second message with the same text
            // is then skipped until the user presses OK.
            activity.shownMessage = dialog;
            AbstractTransactionActivity.showAlert(activity, title, dialog, new int[] {
                DialogInterface.BUTTON_NEUTRAL
            }, new String[] {
                activity.getString(R.string.OK)
            }, new DialogInterface.OnClickListener[] {
                new ClearDialogListener(this)
            });
        }
    }

    public final void handleMessage(Message msg)
    {
        switch (msg.what)
        {
        case 17:
            activity.showProgress(false);
            activity.cancelInactivityTimer();
            // Makes the WebView unfocusable, stops the inactivity timer and hides the progress
            // indicator.
            activity.webView.setFocusable(false);
            break;

        case 16:
            activity.restartInactivityTimer();
            break;

        case 13:
            activity.shutdownReader();
            break;

        case 5:
            String title = msg.getData().getString("title");
            String dialog = msg.getData().getString("dialog");
            showDialog(title, dialog);
            break;

        case 25:
            showDialog(activity.getString(R.string.ERROR), activity.getString(R.string.card_read_failure_retry));
            break;

        case 14:
            // The card JSON is inserted as a raw script argument, not as a quoted string.
            String buffer = "javascript:setSharedBuffer(" + msg.getData().getString("device_name") + ");";
            activity.webView.loadUrl(buffer);
            if (activity.alertDialog != null)
            {
                activity.alertDialog.dismiss();
                activity.alertDialog = null;
                // Resetting shownMessage here lets a later error with the same text be shown
                // again.
                activity.shownMessage = "";
            }
            break;

        case 6:
            // Only Yes carries a listener. No has a null listener, so it just closes the prompt
            // and nothing is printed.
            activity.showAlertMessage(activity, null, activity.getString(R.string.do_you_want_to_print_receipt), new int[] {
                DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE
            }, new String[] {
                activity.getString(R.string.YES), activity.getString(R.string.NO)
            }, new DialogInterface.OnClickListener[] {
                new PrintYesDismissListener(this), null
            }, null);
            break;

        case 27:
            String deviceMessage = msg.getData().getString("message");
            activity.showToast(deviceMessage, Toast.LENGTH_SHORT);
            break;

        case 15:
            // Sends the page an error object with code 28, in addition to the local toast.
            activity.webView.loadUrl("javascript:setContainerError({ 'Error': { 'Code': '28', 'Description': 'Card reader timed out!' } });");
            activity.showToast(activity.getString(R.string.cardreader_timed_out), Toast.LENGTH_LONG);
            break;

        case 7:
            activity.dialog = new Dialog(activity);
            activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.dialog.setContentView(R.layout.printing_dialog);
            // The dialog is non-cancelable with the shared key listener, so the Cancel button is
            // the only way to stop printing.
            activity.dialog.setCancelable(false);
            activity.dialog.setOnKeyListener(AbstractActivity.keyListener);
            Button cancel = (Button)activity.dialog.findViewById(R.id.cancel);
            cancel.setOnClickListener(new CancelPrintListener(this));
            activity.dialog.show();
            // The print job thread is kept in printJob so the Cancel button can interrupt it.
            activity.printJob = new PrintJobThread(activity
);
            activity.printJob.start();
            break;

        case 10:
            // The percentage is read as an int under the "device_name" key. For example, 100
            // closes the dialog and 99 leaves it open.
            int percent = msg.getData().getInt("device_name");
            if (percent >= 100)
                activity.dialog.dismiss();
            break;

        case 9:
            // The string value is read and not used; only prepare() affects the result.
            msg.getData().getString("device_name");
            activity.prepare();
            break;

        case 24:
            // Yes posts message 7 again, which opens a new printing dialog and starts a new
            // PrintJobThread; No closes the prompt without printing.
            activity.showAlertMessage(activity, activity.getString(R.string.ERROR), activity.getString(R.string.print_failed_retry_option_msg), new int[] {
                DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE
            }, new String[] {
                activity.getString(R.string.YES), activity.getString(R.string.NO)
            }, new DialogInterface.OnClickListener[] {
                retryListener, null
            }, null);
            break;
        }
    }
}
