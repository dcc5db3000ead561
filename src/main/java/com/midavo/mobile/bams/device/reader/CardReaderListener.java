/*
 * Receives card read outcomes; ReadTimeoutTimer calls onCancelled when a timed read expires.
 */
package com.midavo.mobile.bams.device.reader;

public abstract interface CardReaderListener
{
  public abstract void onTimeout();

  public abstract void onError(String message);

  public abstract void onCardData(EncryptedCardPayload payload);

  public abstract void onCancelled();
}
