/*
 * Contract for a connection to a device: it writes whole or partial byte arrays, sends text,
 * connects, and reports a DeviceState and whether it is connected or active.
 */
package com.midavo.mobile.bams.device;

public abstract interface DeviceConnection
{
  public abstract int write(byte[] data);

  public abstract int writeRange(byte[] data, int offset, int length);

  public abstract void setState(DeviceState state);

  public abstract void send(String text);

  public abstract boolean isConnected();

  public abstract boolean isActive();

  public abstract DeviceState getState();

  public abstract void connect();
}
