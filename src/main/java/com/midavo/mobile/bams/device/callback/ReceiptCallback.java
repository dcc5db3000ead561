/*
 * Device listener that takes receipt lines through onLines; DeviceManager holds one as its
 * printer.
 */
package com.midavo.mobile.bams.device.callback;

import com.midavo.mobile.bams.device.DeviceListener;

import java.util.List;

public abstract interface ReceiptCallback extends DeviceListener
{
  public abstract boolean onLines(List lines);
}
