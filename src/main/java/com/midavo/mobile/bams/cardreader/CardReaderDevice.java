/*
 * Extends a device connection with a swipe listener, calls to start and stop card reads, and
 * disconnect.
 */
package com.midavo.mobile.bams.cardreader;

import com.midavo.mobile.bams.device.DeviceConnection;

public interface CardReaderDevice extends DeviceConnection {
    void setListener(CardSwipeListener cardSwiper);
    boolean startCardRead();
    boolean stopCardRead();
    void clearListener();
    void disconnect();
}
