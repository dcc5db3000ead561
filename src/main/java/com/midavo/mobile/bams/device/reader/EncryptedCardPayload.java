/*
 * Carries card data from a reader and renders it as a JSON-style string with single-quoted keys.
 * One constructor copies encrypted fields from an EncryptedCardData; the other takes raw track
 * strings. Fields that are not set keep empty strings, so toJson emits every key.
 */
package com.midavo.mobile.bams.device.reader;

import com.midavo.mobile.bams.peripherals.util.EncryptedCardData;

public final class EncryptedCardPayload
{
  private String json = "";
  private String readerType = "";
  private String track1 = "";
  private String track2 = "";
  private String keyId = "";
  private String ksn = "";
  private String encryptedData = "";
  private String formatId = "";
  private String maskedPan = "";
  private String cardholderName = "";
  private String expDate = "";
  private String partialTrack = "";
  private boolean hasTrackData = false;
  private boolean hasEncryptedData = false;

  public EncryptedCardPayload(String readerType, String keyId, EncryptedCardData cardData)
  {
    this.readerType = readerType;
    this.keyId = keyId;
    this.ksn = cardData.getKsn();
    this.encryptedData = cardData.getEncryptedData();
    this.formatId = cardData.getFormatId();
    this.maskedPan = cardData.getMaskedPan();
    this.cardholderName = cardData.getCardholderName();
    this.expDate = cardData.getExpDate();
    this.partialTrack = cardData.getPartialTrack();
  }

  public EncryptedCardPayload(boolean hasTrack1, String track1, boolean hasTrack2, String track2, String readerType)
  {
    this.hasTrackData = true;
    this.track1 = track1;

    this.hasEncryptedData = true;
    this.track2 = track2;

    this.readerType = readerType;
  }

  private static String escapeJson(String value)
  {
    // Backslashes are escaped first so the backslashes added for quotes and line breaks are not
    // doubled again; for example, it's becomes it\'s. A null value throws at replace.
    return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
  }

  public final String getTrack1()
  {
    return this.track1;
  }

  public final String getTrack2()
  {
    return this.track2;
  }

  public final String toJson()
  {
    String readerJson = "";
    // The brace written after Track2 closes CardData, so EncryptedCardData sits inside CardReader
    // beside ReaderType and CardData. The last three braces close EncryptedCardData, CardReader
    // and the outer object.
    readerJson = readerJson + "'ReaderType': '" + escapeJson(this.readerType) + "'," + "'CardData':{" + "'Track1': '" + escapeJson(this.track1) + "'," + "'Track2': '" + escapeJson(this.track2) + "' ";
    String cardJson = "";
    cardJson = cardJson + "'KeyID': '" + escapeJson(this.keyId) + "', ";
    cardJson = cardJson + "'Ksn': '" + escapeJson(this.ksn) + "', ";
    cardJson = cardJson + "'EncryptedData': '" + escapeJson(this.encryptedData) + "', ";
    cardJson = cardJson + "'FormatID': '" + escapeJson(this.formatId) + "', ";
    cardJson = cardJson + "'MaskedPAN': '" + escapeJson(this.maskedPan) + "', ";
    cardJson = cardJson + "'CardHolderName': '" + escapeJson(this.cardholderName) + "', ";
    cardJson = cardJson + "'ExpDate': '" + escapeJson(this.expDate) + "', ";
    cardJson = cardJson + "'PartialTrack': '" + escapeJson(this.partialTrack) + "' ";
    // Each call rebuilds the string and keeps the result in json.
    this.json = ("{'CardReader':{" + readerJson + "}," + "'EncryptedCardData':{" + cardJson + "}}}");

    return this.json;
  }
}
