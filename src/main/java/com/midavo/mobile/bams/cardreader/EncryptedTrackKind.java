package com.midavo.mobile.bams.cardreader;

/**
 * Various pieces of encrypted data we could be getting from a swipe.
 **/

public enum EncryptedTrackKind {
   /**
    * Ordinals 0 to 7 are the bit indices in encryptedStatus, so the order must not change.
    */
   Track1EncryptedData, Track2EncryptedData, Track3EncryptedData,
   Track1HashData     , Track2HashData     , Track3HashData     ,
   SessionID          , KSN
}
