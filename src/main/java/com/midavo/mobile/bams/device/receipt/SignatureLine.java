/*
 * Receipt line for a captured signature; when no points are given, getPoints reads the
 * CURRENT_DRAWN_SIGNATURE entry from ObjectCache on each call.
 */
package com.midavo.mobile.bams.device.receipt;

import com.midavo.mobile.bams.device2.ObjectCache;

import java.util.List;

public final class SignatureLine extends ReceiptLine
{
  List points;

  public SignatureLine()
  {
    this.signature = true;
    this.points = null;
  }

  public SignatureLine(List points)
  {
    this.signature = true;
    this.points = points;
  }

  public final List getPoints()
  {
    return this.points == null ? (List)ObjectCache.getInstance().get("CURRENT_DRAWN_SIGNATURE") : this.points;
  }
}
