/*
 * Receives either a decoded encrypted swipe, possibly null, or raw swipe text.
 */
package com.midavo.mobile.bams.cardreader;

import com.midavo.mobile.bams.peripherals.util.EncryptedCardData;

public interface CardSwipeListener {
    void onCardData(EncryptedCardData data);
    void onRawData(String data);
}
