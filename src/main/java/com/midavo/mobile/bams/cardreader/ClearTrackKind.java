package com.midavo.mobile.bams.cardreader;

/**
 * The kinds of non-encrypted tracks we might have gotten from the swipe.
 **/
public enum ClearTrackKind {
   /**
    * Ordinals 0 to 2 are the bit indices in clearStatus, so the order must not change.
    */
   Track1ClearData, Track2ClearData, Track3ClearData
}
