package com.midavo.mobile.bams.cardreader;

/**
 * The two kinds of information it seems we can get from a card reader swipe.
 **/

public enum TrackSampleKind {
   /**
    * Ordinals 0 to 5 are the trackStatus bits printed by toString().
    */
   Track1DecodedData, Track2DecodedData, Track3DecodedData,
   Track1SampleData , Track2SampleData , Track3SampleData    }
