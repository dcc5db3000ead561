/*
 * Keeps one process-wide DeviceManager that holds the current card reader and receipt printer for
 * other code to fetch. getInstance creates it on first use. setReader and setPrinter store the
 * peripherals. getReader asks DeviceUtils to restore a reader when none is held.
 */
package com.midavo.mobile.bams.device;

import com.midavo.mobile.bams.device.callback.ReceiptCallback;
import com.midavo.mobile.bams.device.reader.CardReader;
import com.midavo.mobile.bams.device2.DeviceUtils;
import com.midavo.mobile.bams.device2.ObjectCache;

/**
 * Process-wide holder for the current card reader and printer.
 */
public final class DeviceManager
{
  /**
   * The field is volatile so a thread that reads the reference without the lock also sees a fully
   * built instance.
   */
  private static volatile DeviceManager instance = null;
  private CardReader reader = null;
  private ReceiptCallback printer = null;

  private DeviceManager()
  {
  }

  public static DeviceManager getInstance()
  {
    if (instance == null)
      synchronized (ObjectCache.class)
    {
      // This second check inside the lock matters because another thread may have created the
      // instance while this one waited.
      if (instance == null)
        instance = new DeviceManager();
    }

    return instance;
  }

  public final void setReader(CardReader newReader)
  {
    // The new reader replaces the held one only when DeviceUtils.isPeripheralMismatch reports true
    // for the current and new pair.
    if (DeviceUtils.isPeripheralMismatch(this.reader, newReader))
      this.reader = newReader;
  }

  public final void setPrinter(ReceiptCallback callback)
  {
    this.printer = callback;
  }

  public final CardReader getReader()
  {
    // The returned value is whatever the field holds after the two DeviceUtils calls.
    if (this.reader == null)
    {
      DeviceUtils.removeMismatchedPeripherals();
      DeviceUtils.restoreCardReader();
    }

    return this.reader;
  }

  public final ReceiptCallback getPrinter()
  {
    return this.printer;
  }

  protected final Object clone()
    throws CloneNotSupportedException
  {
    throw new CloneNotSupportedException("Singleton class only");
  }

  protected final void finalize()
    throws Throwable
  {
    super.finalize();

    // Closes the held reader and printer when the instance is collected.
    if (this.reader != null)
      this.reader.close();

    if (this.printer != null)
      this.printer.close();

    super.finalize();
  }
}
