/*
 * Base receipt line with left, center and right text and a bold flag per column. Subclasses mark
 * tear, signature or feed lines by setting tearLine, signature or lineCount, or by overriding the
 * is- methods. ReceiptWrapper uses those checks to decide which lines to wrap.
 */
package com.midavo.mobile.bams.device.receipt;

public class ReceiptLine
{
  protected boolean tearLine = false;
  protected boolean signature = false;
  protected int lineCount = 0;
  boolean leftBold = false;
  boolean centerBold = false;
  boolean rightBold = false;
  private String leftText = "";
  /**
   * The center text defaults to two spaces, not empty, so a fresh line has textLength 2;
   * ReceiptWrapper relies on this to keep rows without a center piece as text rows.
   */
  private String centerText = "  ";
  private String rightText = "";

  public final void setLeftText(String text)
  {
    this.leftText = text;
  }

  public final void setLeftBold(boolean bold)
  {
    this.leftBold = bold;
  }

  public boolean isPrompt()
  {
    return false;
  }

  public final void setCenterText(String text)
  {
    this.centerText = text;
  }

  public final void setCenterBold(boolean bold)
  {
    this.centerBold = bold;
  }

  public boolean isTextLine()
  {
    return true;
  }

  public int getLineCount()
  {
    // This returns 0 whatever lineCount holds; LineFeedLine overrides it to return the count.
    return 0;
  }

  public final void setRightText(String text)
  {
    this.rightText = text;
  }

  public final void setRightBold(boolean bold)
  {
    this.rightBold = bold;
  }

  public boolean isLineFeed()
  {
    return false;
  }

  public final String getLeftText()
  {
    return this.leftText;
  }

  public final String getCenterText()
  {
    return this.centerText;
  }

  public final String getRightText()
  {
    return this.rightText;
  }

  public final int textLength()
  {
    return this.leftText.length() + this.centerText.length() + this.rightText.length();
  }

  public final boolean isLeftBold()
  {
    return this.leftBold;
  }

  public final boolean isCenterBold()
  {
    return this.centerBold;
  }

  public final boolean isRightBold()
  {
    return this.rightBold;
  }

  public final boolean isTearLine()
  {
    return this.tearLine;
  }

  public final boolean isSignature()
  {
    return this.signature;
  }
}
