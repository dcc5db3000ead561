package com.midavo.mobile.bams.cardreader;

import java.util.BitSet;

/**
 * Container for the breakdown and components of a swipe of a card reader.
 *
 *
 **/
public final class DecodedSwipe {

    /**
     * The string fields default to "" so that callers and toString() do not meet null for missing
     * tracks.
     */
    CardEncodeType encodeType      = CardEncodeType.EnhISO_ABA;
    int            track1Length    = 0;
    int            track2Length    = 0;
    int            track3Length    = 0;
    String         track1Clear     = "";
    String         track2Clear     = "";
    String         track3Clear     = "";
    String         track1Encrypted = "";
    String         track2Encrypted = "";
    String         track3Encrypted = "";
    String         ksn             = "";
    String         sessionId       = "";
    String         track1Hash      = "";
    String         track2Hash      = "";
    String         track3Hash      = "";
    BitSet         trackStatus     = new BitSet(8);
    /**
     * Stays null until decode() sets it. toString() and the hasClearTrack checks read it.
     */
    BitSet         clearStatus;
    BitSet         encryptedStatus;


    /**
     * Checks whether the swipe produced encrypted track 2 data.
     *
     * @return 'true' if this swipe data is good, and 'false' otherwise.
     **/
    public final boolean isValid() {
        // Only encrypted track 2 counts. Clear data and the KSN are not checked.
        return track2Encrypted.length() > 0;
    }


    /**
     * Takes the data from the swipe and produces a string for printing purposes.
     *
     * @return The object's data in a printable format.
     **/
    public final String toString() {
        StringBuilder reportData = new StringBuilder();

        reportData.append("------------\n");
        reportData.append("Valid swipe: " + this.isValid() + "\n");
        reportData.append("Card Encode Type: " + encodeType);
        reportData.append("\n");
        reportData.append("Track 1-3 Status:");
        reportData.append("\n");

        // Bits 0 to 5 of trackStatus are reported in TrackSampleKind order.
        for (TrackSampleKind a: TrackSampleKind.values()) {
            reportData.append(a + " = " + trackStatus.get(a.ordinal()));
            reportData.append("\n");
        }

        reportData.append("Track 1 length: " + track1Length );
        reportData.append("\n");
        reportData.append("Track 2 length: " + track2Length );
        reportData.append("\n");
        reportData.append("Track 3 length: " + track3Length );
        reportData.append("\n");
        reportData.append("Clear Data Status:");
        reportData.append("\n");

        for (ClearTrackKind a: ClearTrackKind.values()) {
            reportData.append(a + " = " + SwipeDecoder.hasClearTrack(this, a));
            reportData.append("\n");
        }

        reportData.append("Encrypted Data Status:");
        reportData.append("\n");

        for (EncryptedTrackKind a: EncryptedTrackKind.values()) {
            reportData.append(a + " = " +  SwipeDecoder.hasEncryptedTrack(this, a));
            reportData.append("\n");
        }

        reportData.append("Clear Track Data:");
        reportData.append("\n");
        // Clear tracks are printed only as a length, so logging this object does not expose their
        // text.
        reportData.append("Track 1: " + describeClearTrack(track1Clear));
        reportData.append("\n");
        reportData.append("Track 2: " + describeClearTrack(track2Clear));
        reportData.append("\n");
        reportData.append("Track 3: " + describeClearTrack(track3Clear));
        reportData.append("\n");
        reportData.append("Encrypted Track Data:");
        reportData.append("\n");
        reportData.append("Track 1: " + track1Encrypted);
        reportData.append("\n");
        reportData.append("Track 2: " + track2Encrypted);
        reportData.append("\n");
        reportData.append("Track 3: " + track3Encrypted);
        reportData.append("\n");
        reportData.append("Hashed Track Data:");
        reportData.append("\n");
        reportData.append("Track 1: " + track1Hash);
        reportData.append("\n");
        reportData.append("Track 2: " + track2Hash);
        reportData.append("\n");
        reportData.append("Track 3: " + track3Hash);
        reportData.append("\n");
        reportData.append("KSN value: " + ksn);

        return reportData.toString();
    }

    /**
     * Describes a clear track for printing without revealing its contents.
     *
     * @param trackData The clear track data.
     *
     * @return A description giving only the number of characters present.
     **/
    private static String describeClearTrack(String trackData) {
        // Null counts as 0 characters.
        int length = (trackData == null) ? 0 : trackData.length();
        return "[" + length + " characters]";
    }
}
