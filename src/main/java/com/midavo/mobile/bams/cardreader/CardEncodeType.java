package com.midavo.mobile.bams.cardreader;

/**
 * Each layout describes the arrangement of the data bytes
 * obtained from an ID TECH card reader. They indicate where
 * the various parts are.
 **/
public enum CardEncodeType {
   /**
    * The values are chosen from the layout byte in SwipeDecoder. The ordinals are not used.
    */
   StdISO_ABA,
   StdAAMVA,
   StdOther,
   StdRaw,
   EnhISO_ABA,
   EnhAAMVA,
   EnhOther,
   EnhRaw,
}
