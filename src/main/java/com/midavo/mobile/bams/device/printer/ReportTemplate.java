/*
 * Holds a sample report in the Report/ReportLine shape ReportParser reads; the service number
 * comes from BrandingSettings once, at class initialization.
 */
package com.midavo.mobile.bams.device.printer;

import com.midavo.mobile.bams.branding.BrandingSettings;

public final class ReportTemplate
{
  public static final String REPORT_TEMPLATE = "{'Report':{'ReportLine':[{'CenterColumn':'EXAMPLE CORP - SALES RECEIPT (DEMO)'},{'CenterColumn':'100 Example Ave'},{'CenterColumn':'Suite 100'},{'CenterColumn':'Anytown, ST 00000'},{'CenterColumn':'" + BrandingSettings.getInstance().getServiceNumber() + "'}" + "," + "{'LineFeed':{'@numLines':'2'}}" + "]}}";
}
