/*
 * Card reader contract that extends DeviceListener with a data receiver, a result listener, a
 * timeout in seconds, stopping and a running check.
 */
package com.midavo.mobile.bams.device.reader;

import com.midavo.mobile.bams.device.DeviceListener;
import com.midavo.mobile.bams.peripherals.util.CardDataSink;

public abstract interface CardReader extends DeviceListener
{
  public abstract void setReceiver(CardDataSink receiver);

  public abstract boolean startTimeout(int seconds);

  public abstract void stop();

  public abstract boolean isRunning();

  public abstract void setListener(CardReaderListener listener);
}
