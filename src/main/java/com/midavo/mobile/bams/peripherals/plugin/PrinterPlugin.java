package com.midavo.mobile.bams.peripherals.plugin;

import com.midavo.mobile.bams.peripherals.isc.Printer;

/**
 * The Bluetooth ISC printer, as the peripheral test screen registers it.
 */
public final class PrinterPlugin extends Printer
{
}
