// Stand-in for the "Midavo reader" device library: the callbacks that its reader device reports to.
package com.midavo.mobile.bams.homeatm;

public interface HomeAtmListener
{
  void onSwipeFailed(String message);

  void onCardRead(String cardData, String ksn, String firstBlock, String cardType, String secondBlock, String umKsn, String umFb);

  void onStatus(String message);
}
