package com.midavo.mobile.bams.device;

public abstract interface DeviceListener
{
  public abstract void enable();

  public abstract DeviceState getState();

  public abstract boolean isReady();

  /**
   * Sets the device up; callers pass a flag, the device's address and a name, "----" where a
   * device takes none.
   */
  public abstract void initialize(boolean flag, String address, String name);

  public abstract void close();

  public abstract void disconnect();
}
