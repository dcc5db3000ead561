/*
 * Breaks receipt lines into rows that fit a 30-character printer width and collects them in order.
 * addReceiptLine passes feed, signature, tear and prompt lines through unchanged. Every other line
 * has each text column wrapped with wordWrap, and one new ReceiptLine is built per row.
 * ReportParser copies the collected lines field once parsing is done.
 */
package com.midavo.mobile.bams.device.printer;

import com.midavo.mobile.bams.device.receipt.LineFeedLine;
import com.midavo.mobile.bams.device.receipt.ReceiptLine;
import com.midavo.mobile.bams.device2.AppLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class ReceiptWrapper
{
  /**
   * Rows are kept in the order they were added; the field is package-visible so ReportParser can
   * copy it.
   */
  ArrayList lines = new ArrayList();

  // Splits text into pieces of about the given width, breaking at the last space where possible.
  private static String[] wordWrap(String text, int width)
  {
    List parts = new LinkedList();

    int start = 0;
    int lastSpace = 0;

    // Pieces keep the space they break at: "ab cd ef" at width 3 yields "ab", " cd" and " ef",
    // which addReceiptLine trims. When no space falls inside the current piece, it is cut at
    // exactly width characters.
    for (int pos = 0; pos < text.length(); pos++)
    {
      int lineLength = pos - start;

      if (lineLength >= width)
      {
        if (start != lastSpace)
        {
          parts.add(text.substring(start, lastSpace));

          start = lastSpace;
        }
        else
        {
          parts.add(text.substring(start, pos));

          lastSpace = start = pos;
        }
      }

      if (text.charAt(pos) == ' ')
        lastSpace = pos;
    }

    // The tail is always added, so empty text yields one empty piece; null text throws at
    // text.length().
    parts.add(text.substring(start, text.length()));

    if (parts.size() > 1)
      for (int pos = 0; pos < parts.size(); pos++)
        AppLogger.debug("PosApp", "wordWrap wrapped: " + (String)parts.get(pos) + ": length " + ((String)parts.get(pos)).length());
    else if ((parts.size() > 0) && (((String)parts.get(0)).length() != 0))
      AppLogger.debug("PosApp", "wordWrap added:   " + (String)parts.get(0) + ": length " + ((String)parts.get(0)).length());

    return (String[])parts.toArray(new String[parts.size()]);
  }

  public final void addReceiptLine(ReceiptLine line)
  {
    if ((line.isLineFeed()) || (line.isSignature()) || (line.isTearLine()) || (line.isPrompt()))
    {
      this.lines.add(line);
    }
    else
    {
      int width = 30;

      String[] centerParts = wordWrap(line.getCenterText(), width);
      // The left and right columns get half the width, 15 characters, when the opposite side is
      // non-null.
      String[] leftParts = line.getRightText() != null ? wordWrap(line.getLeftText(), width / 2) : wordWrap(line.getLeftText(), width);
      String[] rightParts = line.getLeftText() != null ? wordWrap(line.getRightText(), width / 2) : wordWrap(line.getRightText(), width);

      // The row count is the largest piece count of any column; a shorter column leaves that row's
      // text at the ReceiptLine default.
      int rowCount = Math.max(Math.max(leftParts.length, centerParts.length), rightParts.length);

      for (int row = 0; row < rowCount; row++)
      {
        ReceiptLine wrapped = new ReceiptLine();

        if (centerParts.length > row)
          wrapped.setCenterText(centerParts[row].trim());

        if (leftParts.length > row)
          wrapped.setLeftText(leftParts[row].trim());

        if (rightParts.length > row)
          wrapped.setRightText(rightParts[row].trim());

        wrapped.setLeftBold(line.isLeftBold());
        wrapped.setCenterBold(line.isCenterBold());
        wrapped.setRightBold(line.isRightBold());

        // A row whose three texts are all empty becomes a one-line feed. For example, a default
        // line has center text "  ", which wraps to one piece that trims to "", so it prints as
        // LineFeedLine(1). Rows past the last center piece keep the two-space default and stay
        // text rows.
        if (wrapped.getCenterText().length() + wrapped.getLeftText().length() + wrapped.getRightText().length() > 0)
          this.lines.add(wrapped);
        else
          this.lines.add(new LineFeedLine(1));
      }
    }
  }
}
