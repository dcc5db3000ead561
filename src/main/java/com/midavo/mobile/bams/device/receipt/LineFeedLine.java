/*
 * Receipt line that advances the paper by lineCount lines, one by default; it overrides
 * getLineCount, which returns 0 in ReceiptLine.
 */
package com.midavo.mobile.bams.device.receipt;

public final class LineFeedLine extends ReceiptLine
{
  boolean lineFeed = true;

  public LineFeedLine()
  {
    this.lineFeed = true;
    this.lineCount = 1;
  }

  public LineFeedLine(int count)
  {
    this.lineFeed = true;
    this.lineCount = count;
  }

  public final int getLineCount()
  {
    return this.lineCount;
  }

  public final boolean isLineFeed()
  {
    return this.lineFeed;
  }
}
