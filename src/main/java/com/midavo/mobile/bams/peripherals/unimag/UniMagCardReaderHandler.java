/*
 * Turns swipe messages from UniMagCardReader into EncryptedCardPayload objects for its listener,
 * running on the handler's thread. Message 1 carries either raw text, parsed with crackTrackData,
 * or encrypted data, wrapped with the "UniMagDUKPT" label; raw text is checked first.
 */
package com.midavo.mobile.bams.peripherals.unimag;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.midavo.mobile.bams.device.reader.EncryptedCardPayload;
import com.midavo.mobile.bams.peripherals.util.EncryptedCardData;

import java.util.ArrayList;
import java.util.List;

final class UniMagCardReaderHandler extends Handler {

	final UniMagCardReader reader;
	
	UniMagCardReaderHandler(UniMagCardReader unimagReader){
		super();
		this.reader = unimagReader;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		
        switch (msg.what) {
            case 1:
                // Without a listener the swipe is dropped and no new read starts.
                if (reader.listener == null) {
                	break;
                }
                List<String> crackedTrackData = new ArrayList<String>();
                Bundle bd = msg.getData();
                String cardData = bd.getString("card_string_data_bundle_key");
                Boolean crackSuccessful = false;
                EncryptedCardData encryptedCardData = (EncryptedCardData)bd.getParcelable("card_encrypted_card_data_bundle_key");
                if (cardData != null) {
                	crackSuccessful = UniMagCardReader.crackTrackData(cardData, crackedTrackData);
                	if (crackSuccessful) {
                		// Two entries map to track 1 and track 2; a single entry, such as "%B1"
                		// from "%B1?", goes into the track 2 slot with an empty track 1.
                		final EncryptedCardPayload encryptedCardPayload = crackedTrackData.size() == 2 ? new EncryptedCardPayload(true, crackedTrackData.get(0), true, crackedTrackData.get(1), "UniMag") : new EncryptedCardPayload(true, "", true, crackedTrackData.get(0), "UniMag");
                    	reader.listener.onCardData(encryptedCardPayload);
                	}
                } else {
                	if (encryptedCardData != null) {
                		crackSuccessful = true;
                		final EncryptedCardPayload encryptedCardPayload = new EncryptedCardPayload("UniMagDUKPT", "8", encryptedCardData);
                		reader.listener.onCardData(encryptedCardPayload);
                	}
                	
                }
                // Still false when parsing failed or the message held neither kind of data; the
                // listener gets a timeout and the reader starts reading again.
                if (!crackSuccessful) {
                	reader.listener.onTimeout();
                    reader.read();
                }
                break;
        }
    }
	
}
