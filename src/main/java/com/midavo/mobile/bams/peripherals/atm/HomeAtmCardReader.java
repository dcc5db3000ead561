/*
 * Adapts a HomeAtmDevice card reader to the AbstractCardReader contract. startTimeout starts the
 * inherited timer and then calls read, which begins a device read and registers this object for
 * device callbacks. A completed read arrives in onCardRead and is posted as message 1 to the
 * handler, which hands it to the listener on the handler's thread. A failed swipe reports a
 * timeout and starts a new read, and stop and close undo the read, the callback registration and
 * the timer.
 */
package com.midavo.mobile.bams.peripherals.atm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.midavo.mobile.bams.device.DeviceState;
import com.midavo.mobile.bams.device.reader.AbstractCardReader;
import com.midavo.mobile.bams.device.reader.CardReaderListener;
import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.homeatm.CardReaderDevice;
import com.midavo.mobile.bams.homeatm.HomeAtmDevice;
import com.midavo.mobile.bams.homeatm.HomeAtmListener;
import com.midavo.mobile.bams.peripherals.util.EncryptedCardData;

import java.util.List;

public final class HomeAtmCardReader extends AbstractCardReader implements HomeAtmListener {

    private CardReaderDevice device;
    /**
     * autoClose is never set true in this class, so the disable calls guarded by it do not run
     * unless it is changed.
     */
    private boolean autoClose = false;

    /**
     * Built with the no-argument Handler constructor, so it uses the Looper of the thread that
     * creates this reader, and card data posted from device callbacks is handled there.
     */
    protected final Handler handler = new HomeAtmCardReaderHandler(this);

    {
        // An instance initializer, so device is set by the time construction finishes.
        device = new HomeAtmDevice();
    }

    /**
     * No parsing happens: the whole string, even null, becomes the single list entry and the
     * result is always true.
     */
    static boolean crackTrackData(String trackData, List<String> crackedTrackData) {
        AppLogger.debug("MidavoPay", "HomeAtmCardReader crackTrackData() cardData length = " + (trackData == null ? 0 : trackData.length()));
        crackedTrackData.add(trackData);
        return true;
    }

    @Override
    public final void setListener(CardReaderListener listener) {

        this.listener = listener;
    }

    @Override
    public final void onSwipeFailed(String message) {
        AppLogger.debug("MidavoPay", "******** HomeAtmCardReader onCardReadError() message = " + message);
        // The retry runs only when a listener is attached: the listener is told of a timeout, the
        // timer restarts and a new device read begins for another swipe.
        if (listener != null) {
            AppLogger.debug("MidavoPay", "******** HomeAtmCardReader calling onCardReadErrorEvent()");
            listener.onTimeout();
            restartTimer();
            device.startCardRead2();
        }
    }

    // Callback from device completing card read
    @Override
    public final void onCardRead(String cardData, String ksn, String firstBlock, String cardType, String secondBlock, String um_ksn, String um_fb) {

        // All seven device values travel as one parcelable under the key the handler reads back.
        EncryptedCardData encryptedCardData = new EncryptedCardData(cardData, ksn, firstBlock, cardType, secondBlock, um_ksn, um_fb);
        Bundle b = new Bundle();
        b.putParcelable("card_encrypted_card_data_bundle_key", encryptedCardData);
        Message message = handler.obtainMessage(1);
        message.setData(b);
        handler.sendMessage(message);
        if (autoClose) {
            try {
                close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void initialize(boolean doReconnect, String description, String technology) {
        // A non-empty description sends a command to the device; a null description throws inside
        // the try and is only logged.
        autoClose = false;
        try {
            if (description.length() > 0) {
                device.sendCommand("---");
            }
        } catch (Exception e) {
            AppLogger.error("MidavoPay", "Exception Initializing.", e);
        }

    }

    public final boolean read() {
        boolean returnCode = false;
        AppLogger.debug("MidavoPay", "HomeAtmCardReader read()");
        // The listener is registered only after the device accepts the read, so a refused read
        // leaves no callback in place.
        if (device.startCardRead2()) {
            device.setListener(this);
            returnCode = true;
        } else {
            AppLogger.debug("MidavoPay", "HomeAtmCardReader: Couldnt read the card");
            stopTimer();
            if (autoClose) {
                close();
            }
        }
        return returnCode;
    }

    @Override
    public final boolean startTimeout(int millisec) {
        // The timer starts before the read; when the read cannot start, read stops it again.
        super.startTimeout(millisec);
        return read();
    }

    @Override
    public final void stop() {
        device.stopCardRead2();
        device.clearListener();
        stopTimer();
        if (autoClose) {
            close();
        }
    }

    @Override
    public final void onStatus(String messageString) {

        if (listener != null) {
            listener.onError(messageString);
        }
    }

    @Override
    public final DeviceState getState() {
        return device.getState();
    }

    @Override
    public final boolean isReady() {
        return false;
    }

    @Override
    public final void disconnect() {
        // Only logs; the device stays connected until close.
        AppLogger.debug("MidavoPay", "failDevice! ");
    }

    @Override
    public final void enable() {
        device.connect();
    }

    @Override
    public final void close() {
        // stop already clears the listener; close adds the device disconnect, which enable
        // reverses by calling connect.
        stop();
        device.clearListener();
        device.disconnect();
    }
}
