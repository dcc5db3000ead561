/*
 * Delivers completed HomeAtm card reads to the reader's listener on the handler's thread. Only
 * message 1 is handled: the encrypted data is read back from the Bundle, passed through
 * HomeAtmCardReader.crackTrackData, wrapped in an EncryptedCardPayload with the card type and
 * given to the listener.
 */
package com.midavo.mobile.bams.peripherals.atm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.midavo.mobile.bams.device.reader.EncryptedCardPayload;
import com.midavo.mobile.bams.peripherals.util.EncryptedCardData;

import java.util.ArrayList;
import java.util.List;

final class HomeAtmCardReaderHandler extends Handler {

	final HomeAtmCardReader reader;
	
	HomeAtmCardReaderHandler(HomeAtmCardReader homeAtmCardReader){
		super();
		this.reader = homeAtmCardReader;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		
        switch (msg.what) {
            case 1:
                // A read that completes while no listener is attached is dropped and no new read
                // starts.
                if (reader.listener==null) return;
                Bundle bd = msg.getData();
                EncryptedCardData encryptedCardData = (EncryptedCardData) bd. getParcelable("card_encrypted_card_data_bundle_key");
                List<String> crackedTrackData = new ArrayList<String>();
                boolean ok = HomeAtmCardReader.crackTrackData(encryptedCardData.getTrackData(), crackedTrackData);
                if (ok) {
                    EncryptedCardPayload encryptedCardPayload= new EncryptedCardPayload("Rambler",encryptedCardData.getCardType(), encryptedCardData);
                    reader.listener. onCardData(encryptedCardPayload);
                    // Breaking here means the read restart below follows only a reported timeout.
                    break;
                } else {
                    reader.listener.onTimeout();
                }
                reader.read();
                break;
        }
    }
	
}
