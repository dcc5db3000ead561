package com.midavo.mobile.bams.peripherals.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Card data of one encrypted swipe, handed from a reader to its handler in a Bundle. Every field
 * defaults to "" because EncryptedCardPayload escapes each of them.
 */
public final class EncryptedCardData implements Parcelable
{
  private String ksn = "";
  private String encryptedData = "";
  private String formatId = "";
  private String maskedPan = "";
  private String cardholderName = "";
  /**
   * expDate has no setter, so it keeps "" unless it is read from a parcel.
   */
  private String expDate = "";
  private String partialTrack = "";
  private String trackData = "";
  private String cardType = "";

  public static final Parcelable.Creator<EncryptedCardData> CREATOR = new Parcelable.Creator<EncryptedCardData>()
  {
    @Override
    public EncryptedCardData createFromParcel(Parcel in)
    {
      EncryptedCardData data = new EncryptedCardData();
      // Must read the fields in exactly the order writeToParcel writes them; a field written as
      // null comes back null.
      data.ksn = in.readString();
      data.encryptedData = in.readString();
      data.formatId = in.readString();
      data.maskedPan = in.readString();
      data.cardholderName = in.readString();
      data.expDate = in.readString();
      data.partialTrack = in.readString();
      data.trackData = in.readString();
      data.cardType = in.readString();
      return data;
    }

    @Override
    public EncryptedCardData[] newArray(int size)
    {
      return new EncryptedCardData[size];
    }
  };

  public EncryptedCardData()
  {
  }

  /**
   * From a reader that reports the swipe as its track data, the KSN, two encrypted blocks and the
   * card type. The track data is also the partial track, the two blocks together the encrypted
   * data; the reader's own KSN and first block are not used.
   */
  public EncryptedCardData(String cardData, String ksn, String firstBlock, String cardType, String secondBlock, String umKsn, String umFb)
  {
    this.trackData = cardData;
    this.partialTrack = cardData;
    this.ksn = ksn;
    // The blocks are joined first then second. Example: "AB" and "CD" give "ABCD".
    this.encryptedData = firstBlock + secondBlock;
    this.cardType = cardType;
  }

  public String getKsn() { return ksn; }
  public String getEncryptedData() { return encryptedData; }
  public String getFormatId() { return formatId; }
  public String getMaskedPan() { return maskedPan; }
  public String getCardholderName() { return cardholderName; }
  public String getExpDate() { return expDate; }
  public String getPartialTrack() { return partialTrack; }
  public String getTrackData() { return trackData; }
  public String getCardType() { return cardType; }

  public void setKsn(String ksn) { this.ksn = ksn; }
  public void setEncryptedData(String encryptedData) { this.encryptedData = encryptedData; }
  public void setFormatId(String formatId) { this.formatId = formatId; }
  public void setMaskedPan(String maskedPan) { this.maskedPan = maskedPan; }
  public void setCardholderName(String cardholderName) { this.cardholderName = cardholderName; }
  public void setPartialTrack(String partialTrack) { this.partialTrack = partialTrack; }
  public void setCardType(String cardType) { this.cardType = cardType; }

  @Override
  public int describeContents()
  {
    // No file descriptors are written, so there are no special contents.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    out.writeString(ksn);
    out.writeString(encryptedData);
    out.writeString(formatId);
    out.writeString(maskedPan);
    out.writeString(cardholderName);
    out.writeString(expDate);
    out.writeString(partialTrack);
    out.writeString(trackData);
    out.writeString(cardType);
  }
}
