/*
 * Receives card reader events and forwards each one to the activity's uiHandler as a numbered
 * message. The message codes and bundle keys match what TransactionHandler handles: 25 timeout, 14
 * card JSON, 27 error text, 15 cancel. The reader is shut down once card data arrives and again on
 * cancel.
 */
package com.midavo.mobile.bams;

import android.os.Bundle;
import android.os.Message;

import com.midavo.mobile.bams.device.reader.CardReaderListener;
import com.midavo.mobile.bams.device.reader.EncryptedCardPayload;
import com.midavo.mobile.bams.device2.AppLogger;

final class DeviceCallback
    implements CardReaderListener
{
    final AbstractTransactionActivity activity;

    DeviceCallback(AbstractTransactionActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onTimeout()
    {
        Message msg = activity.uiHandler.obtainMessage(25);
        activity.uiHandler.sendMessage(msg);
    }

    @Override
    public final void onCardData(EncryptedCardPayload payload)
    {
        // A null payload is ignored, so no message is sent and the reader stays open.
        if (payload == null)
            return;
        String serverMessage = payload.toJson();
        // card data is not written to the log
        AppLogger.debug("MidavoPay", "jsonData received");
        Message msg = activity.uiHandler.obtainMessage(14);
        Bundle data = new Bundle();
        // The card JSON travels under the key "device_name". TransactionHandler's case 14 reads
        // this key and passes the JSON to setSharedBuffer.
        data.putString("device_name", serverMessage);
        msg.setData(data);
        activity.uiHandler.sendMessage(msg);
        // The reader is shut down after the data is queued, so that one read produces exactly one
        // data message.
        activity.shutdownReader();
    }

    @Override
    public final void onError(String message)
    {
        Message msg = activity.uiHandler.obtainMessage(27);
        Bundle data = new Bundle();
        data.putString("message", message);
        msg.setData(data);
        activity.uiHandler.sendMessage(msg);
    }

    @Override
    public final void onCancelled()
    {
        // On cancel the reader is shut down before message 15 is sent; that message makes
        // TransactionHandler report a timeout error to the page and show a toast.
        activity.shutdownReader();
        Message msg = activity.uiHandler.obtainMessage(15);
        activity.uiHandler.sendMessage(msg);
    }
}
