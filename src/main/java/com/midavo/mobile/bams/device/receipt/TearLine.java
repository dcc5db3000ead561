/*
 * Marks a tear line, which ReceiptWrapper passes through without wrapping.
 */
package com.midavo.mobile.bams.device.receipt;

public final class TearLine extends ReceiptLine
{
  public TearLine()
  {
    this.tearLine = true;
  }
}
