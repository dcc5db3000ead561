package com.midavo.mobile.bams.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.midavo.mobile.bams.device.DeviceConnection;
import com.midavo.mobile.bams.device.DeviceState;
import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.handler.ShortUuids;
import com.midavo.mobile.bams.peripherals.util.DeviceHub;

import java.io.IOException;
import java.io.InputStream;

/**
 * Serial (SPP RFCOMM) link to a paired Bluetooth peripheral. send stores the address, isConnected
 * opens the link if needed and tells whether it is open, connect closes it. While open, an input
 * thread hands what arrives to DeviceHub.
 */
public final class BluetoothConnection implements DeviceConnection
{
  /**
   * Only send sets this; while it is null, isConnected never tries to open a link.
   */
  private String address = null;
  /**
   * Volatile, so isActive, writeRange and isOpen can read it without holding the lock.
   */
  private volatile BluetoothSocket socket = null;
  private volatile DeviceState state = DeviceState.NoDeviceSelected;

  @Override
  public void send(String address)
  {
    this.address = address;
    state = DeviceState.NotReady;
  }

  @Override
  public synchronized boolean isConnected()
  {
    // An open link is reused; a second call never opens a second socket.
    if (socket != null)
      return true;
    if (address == null)
      return false;
    BluetoothSocket opened = null;
    try
    {
      opened = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(ShortUuids.uuid4353);
      opened.connect();
      // Set before the input thread starts, so isOpen(opened) is already true when the pump checks
      // it.
      socket = opened;
      state = DeviceState.Ready;
      Thread input = new Thread(new InputPump(this, opened, opened.getInputStream()), "BluetoothConnection input");
      input.setDaemon(true);
      input.start();
      return true;
    }
    catch (Exception e)
    {
      AppLogger.debug("MidavoPay", "Bluetooth connect to the peripheral failed", e);
      close(opened);
      socket = null;
      return false;
    }
  }

  @Override
  public boolean isActive()
  {
    return socket != null;
  }

  @Override
  public DeviceState getState()
  {
    return state;
  }

  @Override
  public void setState(DeviceState state)
  {
    this.state = state;
  }

  /**
   * Closes the link; a selected device goes back to NotReady.
   */
  @Override
  public synchronized void connect()
  {
    close(socket);
    socket = null;
    // NoDeviceSelected and NotReady stay as they are; only Ready drops back.
    if (state == DeviceState.Ready)
      state = DeviceState.NotReady;
  }

  @Override
  public int write(byte[] data)
  {
    return writeRange(data, 0, data.length);
  }

  @Override
  public int writeRange(byte[] data, int offset, int length)
  {
    // Read once into a local, so a concurrent connect cannot null it between the check and the
    // write.
    BluetoothSocket current = socket;
    if (current == null)
      return -1;
    try
    {
      current.getOutputStream().write(data, offset, length);
      current.getOutputStream().flush();
      return length;
    }
    catch (IOException e)
    {
      AppLogger.debug("MidavoPay", "Bluetooth write failed", e);
      // Closes the link only if this socket is still the open one, so a failure on an older socket
      // leaves a newer link alone.
      lost(current);
      return -1;
    }
  }

  /**
   * Called when the link drops under the input thread or a write.
   */
  synchronized void lost(BluetoothSocket dropped)
  {
    // Compares by identity, so late reports from a socket that has already been replaced are
    // ignored.
    if (socket == dropped)
      connect();
  }

  boolean isOpen(BluetoothSocket s)
  {
    return socket == s;
  }

  private static void close(BluetoothSocket s)
  {
    if (s == null)
      return;
    try
    {
      s.close();
    }
    catch (IOException e)
    {
      AppLogger.debug("MidavoPay", "Bluetooth close failed", e);
    }
  }

  /**
   * Polls the socket's input while it is this link's open socket, so that a closed link ends the
   * thread even when the stream does not report it.
   */
  private static final class InputPump implements Runnable
  {
    private final BluetoothConnection owner;
    private final BluetoothSocket source;
    private final InputStream in;

    InputPump(BluetoothConnection owner, BluetoothSocket source, InputStream in)
    {
      this.owner = owner;
      this.source = source;
      this.in = in;
    }

    @Override
    public void run()
    {
      byte[] chunk = new byte[1024];
      try
      {
        while (owner.isOpen(source))
        {
          // Reading only what is available keeps read from blocking. That lets the loop notice a
          // closed link within about 10 ms.
          int available = in.available();
          if (available > 0)
          {
            int n = in.read(chunk, 0, Math.min(available, chunk.length));
            if (n < 0)
              break;
            // receive copies the bytes before returning, so chunk can be reused on the next pass.
            DeviceHub.instance.receive(owner, chunk, n);
          }
          else
          {
            Thread.sleep(10);
          }
        }
      }
      catch (IOException | InterruptedException e)
      {
        AppLogger.debug("MidavoPay", "Bluetooth input ended", e);
      }
      // Reached on end of stream, error, interrupt or a closed link. After connect has closed the
      // link this does nothing.
      owner.lost(source);
    }
  }
}
