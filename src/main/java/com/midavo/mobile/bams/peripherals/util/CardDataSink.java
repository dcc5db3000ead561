package com.midavo.mobile.bams.peripherals.util;

/**
 * Told by a card reader that it is connected and ready, so the owner can wait for a swipe.
 */
public interface CardDataSink
{
  /**
   * Carries no card data; it only signals that the reader is ready.
   */
  void onCardReaderReadyForReading();
}
