// Stand-in for the "Midavo reader" device library: a plain stand-in reader, not the real device. It
// has no card data of its own; a test or a try hands it a swipe with swipe() or swipeFailed(), and it
// reports that to the listener of the device that is reading.
package com.midavo.mobile.bams.homeatm;

import com.midavo.mobile.bams.device.DeviceState;

public final class HomeAtmDevice implements CardReaderDevice
{
  private static volatile HomeAtmDevice reading = null;

  private volatile DeviceState state = DeviceState.NotReady;
  private volatile HomeAtmListener listener = null;

  /**
   * A card swiped on the reader that is reading; false when no reader is reading.
   */
  public static boolean swipe(String cardData, String ksn, String firstBlock, String cardType, String secondBlock, String umKsn, String umFb)
  {
    HomeAtmDevice device = reading;
    HomeAtmListener target = (device == null) ? null : device.listener;
    if (target == null)
      return false;
    target.onCardRead(cardData, ksn, firstBlock, cardType, secondBlock, umKsn, umFb);
    return true;
  }

  /**
   * A swipe the reader could not read; false when no reader is reading.
   */
  public static boolean swipeFailed(String message)
  {
    HomeAtmDevice device = reading;
    HomeAtmListener target = (device == null) ? null : device.listener;
    if (target == null)
      return false;
    target.onSwipeFailed(message);
    return true;
  }

  @Override
  public boolean startCardRead2()
  {
    if (state != DeviceState.Ready)
      return false;
    reading = this;
    return true;
  }

  @Override
  public void stopCardRead2()
  {
    if (reading == this)
      reading = null;
  }

  @Override
  public void setListener(HomeAtmListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void clearListener()
  {
    listener = null;
  }

  @Override
  public DeviceState getState()
  {
    return state;
  }

  @Override
  public void connect()
  {
    state = DeviceState.Ready;
  }

  @Override
  public void disconnect()
  {
    stopCardRead2();
    state = DeviceState.NotReady;
  }

  @Override
  public void sendCommand(String command)
  {
  }
}
