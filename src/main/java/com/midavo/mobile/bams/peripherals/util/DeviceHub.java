package com.midavo.mobile.bams.peripherals.util;

import com.midavo.mobile.bams.device.DeviceConnection;

/**
 * Receive buffer of the one device link in use. The link's input thread puts what arrives with
 * receive; Framing and the ISC reader take it with read.
 */
public final class DeviceHub
{
  public static final DeviceHub instance = new DeviceHub();

  private DeviceConnection link = null;
  private byte[] buffer = new byte[4096];
  private int count = 0;

  private DeviceHub()
  {
  }

  /**
   * Makes the link the source of the buffer and empties it.
   */
  public synchronized void attach(DeviceConnection connection)
  {
    // Emptying here keeps bytes from an earlier link from reaching the reader of the new one.
    link = connection;
    count = 0;
  }

  public synchronized void detach()
  {
    link = null;
    count = 0;
  }

  public synchronized void flush()
  {
    count = 0;
  }

  /**
   * Appends bytes from a link; bytes from a link that is not attached are dropped.
   */
  public synchronized void receive(DeviceConnection from, byte[] data, int length)
  {
    if (from != link || length <= 0)
      return;
    if (count + length > buffer.length)
    {
      // Grows to at least double. Example: 4096 bytes with 4000 held, and 200 arriving, becomes
      // max(8192, 4200) = 8192.
      byte[] bigger = new byte[Math.max(buffer.length * 2, count + length)];
      System.arraycopy(buffer, 0, bigger, 0, count);
      buffer = bigger;
    }
    System.arraycopy(data, 0, buffer, count, length);
    count += length;
  }

  /**
   * Moves up to target.length buffered bytes into target. Returns the count, 0 when nothing has
   * arrived, or -1 when no link is attached or the attached link has closed.
   */
  public synchronized int read(byte[] target)
  {
    // Bytes already buffered are still returned after the link closes. -1 comes only once the
    // buffer is empty.
    if (count == 0)
      return (link == null || !link.isActive()) ? -1 : 0;
    int n = Math.min(target.length, count);
    System.arraycopy(buffer, 0, target, 0, n);
    // Moves the unread rest to the front, so the buffer always starts at index 0.
    System.arraycopy(buffer, n, buffer, 0, count - n);
    count -= n;
    return n;
  }
}
