package com.midavo.mobile.bams.cardreader;

import com.midavo.mobile.bams.device2.AppLogger;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * This class is a utility to decode the encrypted card swipe
 * data returned from an ID TECH card reader into something
 * more usable.
 *
 **/
public final class SwipeDecoder {

    private static final String TAG = "MidavoPay";

    /**
     * Read cursor into the byte list. Each decode() resets it to 10 and the track readers advance
     * it, so one instance must not decode on two threads at once.
     */
    int     position = 0;
    boolean debug    = false;


    /**
     * Create an instance of the object decoder.
     **/
    public SwipeDecoder() {
    }

    /**
     * Create an instance of the object decoder.
     *
     * @param debugMode Ignored; diagnostics stay off.
     **/
    public SwipeDecoder(boolean debugMode) {
        // The argument is ignored, so debug output stays off.
        debug = false;
    }


    /**
     * Calculates the padding (in number of characters) necessary to bring
     * a string of data to the next multiple of 8 characters.
     *
     * @param dataLength The length of the data, in numbers of characters.
     *
     * @return The number of 0 characters that need to be appended to the
     * data so that it meets up to the boundary.
     **/
    private static int padLength(final int dataLength) {
        // Examples: a length of 13 needs 3 padding characters, and a length of 16 needs 0.
        int padding = 0;
        int remainder = dataLength % 8;

        if (remainder != 0) {
            padding = 8 - remainder;
        }

        return padding;
    }

    /**
     * This utility function extracts the non-encrypted data for a
     * single track (if its data is present) and returns it
     * in the form of a string.
     *
     * @param stringData The array of strings that contains the data bytes
     * @param theResult The object to build into
     * @param trackKind The choice of track to read from (1 = 0, 2 = 1, 3 = 2)
     * @param dataLength The length of the portion to read, in number of characters.
     *
     * @return The string with the all of the data or an empty string if
     * that track does not have data.
     **/
    private String readClearTrack(ArrayList stringData, DecodedSwipe theResult, ClearTrackKind trackKind, int dataLength) {
        StringBuilder trackData = new StringBuilder("");

        // A track whose flag is clear reads nothing and leaves position unchanged, so the next
        // field starts where this one would have.
        if (SwipeDecoder.hasClearTrack(theResult, trackKind)) {
            int byteCount = 0;

            // Reads at most dataLength entries and stops early at the end of the list without
            // error.
            for (int arrayInd = this.position; arrayInd < stringData.size() && byteCount++ < dataLength; arrayInd++) {
                char currentCharacter;

                this.position++;
                // Each entry is two hex digits turned into one character. For example, "41"
                // becomes 'A'.
                currentCharacter = (char) Integer.parseInt((String) stringData.get(arrayInd), 16);
                trackData.append(currentCharacter);
            }
        }

        return trackData.toString();
    }

    /**
     * This utility function extracts the encrypted data for a
     * single track (if its data is present) and returns it
     * in the form of a string.
     *
     * @param stringData The array of strings that contains the data bytes
     * @param theResult The object to build into
     * @param trackKind The choice of track to read from (1=0, 2=1, 3=2)
     * @param dataLength What portion of the data to read, in number of characters.
     *
     * @return The string with the all of the data or an empty string if
     * that track does not have data.
     **/
    private String readEncryptedTrack(ArrayList stringData, DecodedSwipe theResult, EncryptedTrackKind trackKind, int dataLength) {
        StringBuilder trackData = new StringBuilder("");

        if (SwipeDecoder.hasEncryptedTrack(theResult, trackKind)) {
            int byteCount = 0;

            for (int arrayInd = this.position; arrayInd < stringData.size() && byteCount++ < dataLength; arrayInd++) {
                this.position++;
                // Entries are kept as hex text, so n bytes give 2n characters.
                trackData.append((String) stringData.get(arrayInd));
            }
        }

        return trackData.toString();
    }

    /**
     * This function checks to see if a data track has clear data content.
     *
     * @param theResult The decoded swipe to check.
     * @param trackKind Which data track to check.
     **/
    static boolean hasClearTrack(DecodedSwipe theResult, ClearTrackKind trackKind) {
        // The enum ordinal is the bit index. Reordering ClearTrackKind changes which bit is
        // tested.
        return theResult.clearStatus.get(trackKind.ordinal());
    }

    /**
     * This function checks to see if a data track has encrypted data content.
     *
     * @param theResult The decoded swipe to check.
     * @param trackKind Which data track to check.
     **/
    static boolean hasEncryptedTrack(DecodedSwipe theResult, EncryptedTrackKind trackKind) {
        // The enum ordinal is the bit index into encryptedStatus.
        return theResult.encryptedStatus.get(trackKind.ordinal());
    }


    /**
     * Produces a two-hexadecimal-character representation of a data set,
     * enclosed in angle brackets, with a space after every 4 bytes.
     *
     * @param bytes The array of byte values to convert.
     *
     * @return The nicely formatted version of the byte array.
     **/
    private static String toHexDump(final byte[] bytes) {
        StringBuffer hexDump = new StringBuffer();

        hexDump.append("<");

        for (int i = 0; i < bytes.length; i++) {

            // Masking with 0xFF keeps negative bytes as two hex digits. For example, (byte)0xF0
            // gives "f0" rather than a sign-extended value.
            String hex = Integer.toHexString(0xFF & bytes[i]);

            if (hex.length() == 1) {

                // could use a for loop, but we're only dealing with a single byte
                hex = "0" + hex;
            }

            hexDump.append(hex);

            // Example: {0A,01,02,03,04} becomes "<0a010203 04>". No space is added after the last
            // byte.
            if (((i + 1) % 4 == 0) && i != bytes.length - 1) {
                hexDump.append(' ');
            }
        }

        hexDump.append(">");

        return hexDump.toString();
    }

    /**
     * Constructs a BitSet from a byte value.
     *
     * @param source The binary value to copy.
     *
     * @return A bit set with the bit pattern.
     **/
    private static BitSet toBitSet(int source) {
        long theValue = source;
        int  dataWidth = 8;

        BitSet result = new BitSet(dataWidth);

        // Only the low 8 bits are copied, and bit i of the value becomes bit i of the set. For
        // example, 0x05 gives {0, 2}.
        for (int i = 0; (theValue != 0) && (i < dataWidth); i++, theValue >>>= 1) {

            if (theValue % 2 != 0) {
                result.set(i);
            }
        }

        return (result);
    }

    /**
     * Takes the encrypted data from a swipe on the card reader and parses out the
     * individual pieces.
     *
     * @param receivedByteArray The array of data that was returned from the reader's callback.
     *
     * @return The object will all the swip info and encrypted track data. If it did something goes
     * wrong with the extraction process, the function will return a 'null' value.
     **/
    public final DecodedSwipe decode(byte[] receivedByteArray) {

        // Every field of the result is filled from fixed offsets. Any exception in parsing
        // discards the whole result.
        DecodedSwipe result = new DecodedSwipe();

        try {
            ArrayList stringData;
            String    hexDump;
            int       unhexedByte;
            int       layoutCode;

            stringData = new ArrayList();
            hexDump = toHexDump(receivedByteArray);

            // Index of the first byte of the track data.
            position = 10;

            // Create an array of strings from the byte array, which is more
            // user friendly than bytes.
            hexDump = hexDump.replace(" ", "");
            hexDump = hexDump.replace("<", "");
            hexDump = hexDump.replace(">", "");

            // Reset ordinal position.
            unhexedByte = 0;

            // Taking a pair at every even position turns "0a01" into ["0a", "01"]. The +2 bound
            // makes sure the last pair is reached.
            for (int charPosition = 1; charPosition < hexDump.length()+2; charPosition++) {
                String currentNibbles;

                if (charPosition % 2 == 0) {
                    currentNibbles = hexDump.substring(charPosition - 2, charPosition);
                    stringData.add(currentNibbles);

                    if (this.debug) {
                        System.out.println(unhexedByte + " :: " + currentNibbles + " :: " + ((char) Integer.parseInt(currentNibbles, 16)));

                        unhexedByte++;
                    }
                }
            }

            // Fewer than 10 bytes throws here or below, and decode() then returns null.
            layoutCode = Integer.parseInt((String) stringData.get(3), 16);

            /*
               Data Format Tag (byte at index 3):
                      00h: Standard Tracks - Encrypted ISO/ABA Track Layout
                      01h: Standard Tracks - Encrypted AAMVA Track Layout
                      03h: Standard Tracks - Encrypted Other Track Layout
                      04h: Standard Tracks - Encrypted Raw Data Track Layout
                      80h: Enhanced Tracks - Encrypted ISO/ABA Track Layout
                      81h: Enhanced Tracks - Encrypted AAMVA Track Layout
                      83h: Enhanced Tracks - Encrypted Other Track Layout
                      84h: Enhanced Tracks - Encrypted Raw Data Track Layout
               Any other value is treated as Enhanced AAMVA.
            */
            switch (layoutCode) {
                case 0x00:
                    result.encodeType = CardEncodeType.StdISO_ABA;
                    break;
                case 0x01:
                    result.encodeType = CardEncodeType.StdAAMVA;
                    break;
                case 0x03:
                    result.encodeType = CardEncodeType.StdOther;
                    break;
                case 0x04:
                    result.encodeType = CardEncodeType.StdRaw;
                    break;

                case 0x80:
                    result.encodeType = CardEncodeType.EnhISO_ABA;
                    break;
                case 0x81:
                    result.encodeType = CardEncodeType.EnhAAMVA;
                    break;
                case 0x83:
                    result.encodeType = CardEncodeType.EnhOther;
                    break;
                case 0x84:
                    result.encodeType = CardEncodeType.EnhRaw;
                    break;
                default:
                    // An unknown layout byte is not rejected.
                    result.encodeType = CardEncodeType.EnhAAMVA;
                    break;
            }

            // Read byte and save it as a bit field.
            result.trackStatus = SwipeDecoder.toBitSet(Integer.parseInt((String) stringData.get(4), 16));

            // Parse the track length fields.
            result.track1Length = Integer.parseInt((String) stringData.get(5), 16);
            result.track2Length = Integer.parseInt((String) stringData.get(6), 16);
            result.track3Length = Integer.parseInt((String) stringData.get(7), 16);

            // Parse track encoding status fields.
            result.clearStatus = SwipeDecoder.toBitSet(Integer.parseInt((String) stringData.get(8), 16));
            result.encryptedStatus = SwipeDecoder.toBitSet(Integer.parseInt((String) stringData.get(9), 16));

            // Read in the clear text version (if available).
            result.track1Clear  = readClearTrack(stringData, result, ClearTrackKind.Track1ClearData, result.track1Length);
            result.track2Clear  = readClearTrack(stringData, result, ClearTrackKind.Track2ClearData, result.track2Length);
            result.track3Clear  = readClearTrack(stringData, result, ClearTrackKind.Track3ClearData, result.track3Length);

            // Read in the encrypted version of the data.
            result.track1Encrypted = readEncryptedTrack(stringData, result, EncryptedTrackKind.Track1EncryptedData, result.track1Length + padLength(result.track1Length));
            result.track2Encrypted = readEncryptedTrack(stringData, result, EncryptedTrackKind.Track2EncryptedData, result.track2Length + padLength(result.track2Length));
            result.track3Encrypted = readEncryptedTrack(stringData, result, EncryptedTrackKind.Track3EncryptedData, result.track3Length + padLength(result.track3Length));

            // Read the rest of the encrypted and non-encrypted data.
            this.readEncryptedTrack(stringData, result, EncryptedTrackKind.SessionID, 8);
            result.track1Hash = readEncryptedTrack(stringData, result, EncryptedTrackKind.Track1HashData, 20);
            result.track2Hash = readEncryptedTrack(stringData, result, EncryptedTrackKind.Track2HashData, 20);
            result.track3Hash = readEncryptedTrack(stringData, result, EncryptedTrackKind.Track3HashData, 20);

            StringBuilder ksnData = new StringBuilder();
            // The KSN is the 10 bytes that end 3 bytes before the end of the data, counted from
            // the end rather than from position. For 100 bytes, that is indices 87 to 96.
            for (int i = stringData.size() - 13; i < (stringData.size() - 3) ; i++)  {
                ksnData.append(stringData.get(i));
            }
            result.ksn = ksnData.toString();

            if (debug) {
                System.out.println(result);
                System.out.println("-----------------");
            }

        } catch (Exception s) {
            AppLogger.debug(TAG, s.getMessage());
            // A null result tells the caller that decoding failed.
            result = null;
        }

        return result;
    }
}
