/*
 * Receipt line holding prompt text and the receipt lines that follow it.
 */
package com.midavo.mobile.bams.device.receipt;

import java.util.List;

public final class PromptLine extends ReceiptLine
{
  String promptText = null;
  List lines;

  public PromptLine(String text, List lines)
  {
    this.lines = lines;
    this.promptText = text;
    // This inserts a blank line at the front of the caller's list, so the list must accept add at
    // index 0.
    this.lines.add(0, new ReceiptLine());
  }

  public final boolean isPrompt()
  {
    return true;
  }

  public final boolean isTextLine()
  {
    return false;
  }

  public final String getText()
  {
    return this.promptText;
  }

  public final List getLines()
  {
    return this.lines;
  }
}
