/*
 * Adapts a UniMag swipe reader to the AbstractCardReader contract. enable builds the device with
 * the current receiver and connects it; startTimeout starts the inherited timer and calls read,
 * which starts a device read and registers this object for swipe callbacks. Swipes arrive as raw
 * text in onRawData or as encrypted data in onCardData, and both are posted as message 1 to the
 * handler for parsing or wrapping. Error or null swipes report a timeout and restart the read.
 */
package com.midavo.mobile.bams.peripherals.unimag;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.midavo.mobile.bams.device.DeviceState;
import com.midavo.mobile.bams.device.reader.AbstractCardReader;
import com.midavo.mobile.bams.device.reader.CardReaderListener;
import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.peripherals.util.CardDataSink;
import com.midavo.mobile.bams.peripherals.util.EncryptedCardData;
import com.midavo.mobile.bams.cardreader.CardReaderDevice;
import com.midavo.mobile.bams.cardreader.CardSwipeListener;

import java.util.List;

public final class UniMagCardReader extends AbstractCardReader implements CardSwipeListener {
	
	/**
	 * Stays null until enable runs, so enable must come before read, stop, getState, disconnect or
	 * close.
	 */
	private CardReaderDevice device;
	private boolean autoClose = false;

	protected final Handler handler = new UniMagCardReaderHandler(this);
	
	/**
	 * Text starting with '%' is split on '?' and up to two trimmed pieces are kept: "%B1^A?;1=2?"
	 * gives "%B1^A" and ";1=2". Otherwise everything from the first ';' onward becomes track 2
	 * after an empty track 1: "xx;1=2?" gives "" and ";1=2?". Empty text or text with no ';'
	 * returns false, and null input throws.
	 */
	static boolean crackTrackData(String unimagData, List<String> crackedTrackData) {

        if (unimagData.length() <= 0) {
            AppLogger.debug("MidavoPay", "Not enough valid track data! " + unimagData);
            return false;
        }
        if ('%' == unimagData.charAt(0)) {

            String[] tracks = unimagData.split("\\?");

            if (tracks.length <= 0) {
                return false;
            }
            if (tracks[0] != null) {
                crackedTrackData.add(tracks[0].trim());
            }
            if ((tracks.length > 1) && (tracks[1] != null)) {
                crackedTrackData.add(tracks[1].trim());
            }

            return true;
        }

        AppLogger.debug("MidavoPay", "Did not find a valid start of Track1, looking for track2");
        int startOfTrack2 = unimagData.indexOf(';');

        if (startOfTrack2 == -1) {
            return false;
        }
        String part = unimagData.substring(startOfTrack2).trim();
        if (part.length() <= 0) {
            return false;
        }
        // The empty placeholder keeps track 2 at index 1, which the handler reads when the list
        // holds two entries.
        crackedTrackData.add("");
        crackedTrackData.add(part);

        return true;
    }
	
	//****************************************************************
    //***************** Callbacks
    //****************************************************************
	
	@Override
	public final void setListener(CardReaderListener aListener) {

        listener = aListener;
    }
	
	@Override
	public final void onCardData(EncryptedCardData encryptedCardData) {

        // A null result counts as a failed swipe: with a listener the user gets a timeout and a
        // fresh read starts; with none, nothing happens.
        if (encryptedCardData == null) {

            if (listener != null) {
                listener.onTimeout();
                restartTimer();
                device.startCardRead();
            }
            return;
        }
        Bundle bd = new Bundle();
        bd.putParcelable("card_encrypted_card_data_bundle_key", encryptedCardData);
        Message message = handler.obtainMessage(1);
        message.setData(bd);
        handler.sendMessage(message);
        if (autoClose) {
            try {

                close();
            } catch (Exception e) {
            }
        }
    }
	
	@Override
	public final void setReceiver(CardDataSink dataSink) {

        // The sink reaches the device only through the constructor call in enable, so a receiver
        // set later takes effect on the next enable.
        receiver = dataSink;
    }

	@Override
	public final void onRawData(String rawData) {

        // Any "E?" in the raw text marks a failed swipe and is retried like a null onCardData;
        // other text goes to the handler as an unparsed string.
        int index = rawData.indexOf("E?");
        if (index >= 0) {
            if (listener != null) {
                listener.onTimeout();
                restartTimer();
                device.startCardRead();
            }
        } else {
            Bundle b = new Bundle();
            b.putString("card_string_data_bundle_key", rawData);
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
    }

	@Override
	public final void initialize(boolean doReconnect, String description, String technology) {

        AppLogger.info("MidavoPay", "________________________________");
    }

	public final boolean read() {

        boolean returnCode = false;
        // The listener is registered only after the device accepts the read; a refused read
        // returns false.
        if (device.startCardRead()) {
            device.setListener(this);
            returnCode = true;
        }
        return returnCode;
    }
	
	@Override
	public final boolean startTimeout(int millisec) {
		
		super.startTimeout(millisec);
		return read();
	}
	
	@Override
	public final void stop() {

        AppLogger.info("MidavoPay", "UniMagCardReader.cancelRead()");

        device.stopCardRead();
        device.clearListener();
        stopTimer();
        if (autoClose) {
            close();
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
		
		// Only marks the state as having no device selected; no connection is closed.
		device.setState(DeviceState.NoDeviceSelected);
	}
	
	@Override
	public final void enable() {

        AppLogger.info("MidavoPay", "UniMagCardReader.enable()");

        // Each call replaces the device with a new one built around the current receiver and
        // connects it unless it already reports Ready.
        device = new com.midavo.mobile.bams.cardreader.UniMagCardReader(receiver);
        DeviceState deviceState = getState();
        if (deviceState != DeviceState.Ready) {

            device.connect();
        }
    }
	
	@Override
	public final void close() {

        AppLogger.info("MidavoPay", "UniMagCardReader.disable()");
        stop();
        device.clearListener();
        device.disconnect();
    }

	@Override
	public final boolean isRunning() {
		
		return true;
	}
}
