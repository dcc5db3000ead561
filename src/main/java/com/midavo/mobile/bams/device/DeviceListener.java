package com.midavo.mobile.bams.device;

public abstract interface DeviceListener
{
  public abstract void enable();

  public abstract DeviceState getState();

  public abstract boolean isReady();

  /**
   * Callers pass a flag plus a title and message for each device event.
   */
  public abstract void onEvent(boolean flag, String title, String message);

  public abstract void close();

  public abstract void disconnect();
}
