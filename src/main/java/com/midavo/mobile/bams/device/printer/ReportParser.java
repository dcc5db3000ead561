/*
 * Turns a JSON report into the list of printable receipt lines. parseReportLines finds the
 * Report.ReportLine array and hands it to parseLines. parseLines builds one ReceiptLine per entry
 * from its column, feed, signature, tear or prompt keys, and runs each through a ReceiptWrapper so
 * text is wrapped to printer width. A Prompt entry takes all later entries as its own lines
 * through a recursive call.
 */
package com.midavo.mobile.bams.device.printer;

import com.midavo.mobile.bams.device.receipt.LineFeedLine;
import com.midavo.mobile.bams.device.receipt.PromptLine;
import com.midavo.mobile.bams.device.receipt.ReceiptLine;
import com.midavo.mobile.bams.device.receipt.SignatureLine;
import com.midavo.mobile.bams.device.receipt.TearLine;
import com.midavo.mobile.bams.device2.AppLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReportParser
{
  /**
   * Returns the wrapped lines from startIndex to the end. On a JSONException, the lines wrapped
   * before the failing entry are still returned.
   */
  private static ArrayList parseLines(JSONArray reportLines, int startIndex)
  {
    ArrayList result = new ArrayList();

    ReceiptWrapper wrapper = new ReceiptWrapper();
    try
    {
      int count = reportLines.length();

      for (int index = startIndex; index < count; index++)
      {
        JSONObject lineObject = reportLines.getJSONObject(index);
        Iterator keys = lineObject.keys();
        ReceiptLine line = new ReceiptLine();

        // Several column keys in one entry fill the same line. A feed, signature, tear or prompt
        // key replaces the line object, which drops any column text already set from that entry.
        while (keys.hasNext())
        {
          String key = (String)keys.next();
          String value = lineObject.getString(key);
          // bold and numLines are reset for each key, so attributes apply only to the key they
          // came with.
          int bold = 0;
          int numLines = 0;

          // A value beginning with "{" is an attribute object: {'@bold':'1','#text':'TOTAL'} gives
          // the bold text TOTAL. Any @bold value turns bold on, because its value is not checked.
          if (value.startsWith("{"))
          {
            JSONObject attributes = new JSONObject(value);

            Iterator attributeKeys = attributes.keys();

            while (attributeKeys.hasNext())
            {
              String attributeKey = (String)attributeKeys.next();
              String attributeValue = attributes.getString(attributeKey);

              if (attributeKey.equalsIgnoreCase("@bold"))
                bold = 1;
              else if (attributeKey.equalsIgnoreCase("#text"))
                value = attributeValue;
              else if (attributeKey.equalsIgnoreCase("@numLines"))
              {
                AppLogger.debug("PosApp", "LineFeed: " + attributeValue);

                // A non-integer value throws NumberFormatException, which the JSONException
                // handler below does not catch.
                numLines = Integer.parseInt(attributeValue);
              }
            }
          }

          if (key.equalsIgnoreCase("CenterColumn"))
          {
            if (bold != 0)
              line.setCenterBold(true);

            line.setCenterText(value);
          }
          else if (key.equalsIgnoreCase("LeftColumn"))
          {
            if (bold != 0)
              line.setLeftBold(true);

            line.setLeftText(value);
          }
          else if (key.equalsIgnoreCase("RightColumn"))
          {
            if (bold != 0)
              line.setRightBold(true);

            line.setRightText(value);
          }
          else if (key.equalsIgnoreCase("LineFeed"))
          {
            // numLines stays 0 when the LineFeed value carries no @numLines attribute.
            line = new LineFeedLine(numLines);
          }
          else if (key.equalsIgnoreCase("CapturedSignature"))
          {
            line = new SignatureLine();
          }
          else if (key.equalsIgnoreCase("TearLine"))
          {
            line = new TearLine();
          }
          else if (key.equalsIgnoreCase("Prompt"))
          {
            // The remaining lines belong to the prompt, so the outer loop ends here.
            line = new PromptLine(value, parseLines(reportLines, index + 1));

            // The inner key loop still runs over this entry's remaining keys, and the entry is
            // wrapped before the outer loop test stops.
            index = count;
          }
        }

        wrapper.addReceiptLine(line);
      }

    }
    catch (JSONException exception)
    {
      AppLogger.error("WoosimPrinterJSONParser", "parseJSONArray exception thrown", exception);
    }

    result.addAll(wrapper.lines);

    return result;
  }

  public static List parseReportLines(String json)
  {
    List lines = null;

    // Null, blank or unparseable input returns null rather than an empty list.
    if ((json != null) && (json.trim().length() > 0))
      try
      {
        JSONObject report = new JSONObject(json);
        report.isNull("Report");

        report = report.getJSONObject("Report");

        JSONArray reportLines = report.getJSONArray("ReportLine");

        lines = parseLines(reportLines, 0);
      }
      catch (JSONException exception)
      {
        AppLogger.error("WoosimPrinterJSONParser", "getReportLines JSON exception", exception);
      }

    return lines;
  }
}
