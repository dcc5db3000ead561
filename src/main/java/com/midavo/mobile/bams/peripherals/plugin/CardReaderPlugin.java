package com.midavo.mobile.bams.peripherals.plugin;

import com.midavo.mobile.bams.peripherals.isc.CardReader;

/**
 * The Bluetooth ISC card reader, as the peripheral test screen registers it.
 */
public final class CardReaderPlugin extends CardReader
{
}
