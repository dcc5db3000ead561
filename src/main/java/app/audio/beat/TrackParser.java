/*
 * Turns recorded audio samples into reader packets and reads card fields out of them.
 * decodeSamples tries several bit-extraction deviations and returns the first packet whose type
 * code, length and checksum match a ReaderCommand, or else a one-char result code. toDecodeResult
 * maps such codes to DecodeResult, and the getters slice fields at fixed offsets chosen by the
 * packet's first char. The getters return "" or 0 for an unknown format or a short packet, and all
 * of them read data[0], so an empty array throws.
 */
package app.audio.beat;

import android.os.Build;

final class TrackParser {
    private static final char[] emptyChars = new char[0];
    /**
     * Deviation values that decodeSamples tries in order. The manufacturer picks the order, which
     * decides which packet wins when more than one would validate.
     */
    private static final int[] defaultOrder = { 1, 2, 4 };
    private static final int[] alternateOrder = { 2, 1, 4 };
    private static final int[] samsungOrder = { 4, 2, 1 };

    /**
     * KSN packets carry their own length, data[1] plus 3; for example, data[1] = 10 gives 13. With
     * 2 or fewer chars, -1 is returned, which never matches. Every other command uses its fixed
     * size.
     */
    private static int expectedLength(ReaderCommand command, char[] data) {
        if (command.getCode() == ReaderCommand.COMMAND_GET_KSN.getCode()) {
            if (data.length > 2) {
                return data[1] + 3;
            }
            return -1;
        }

        return command.getSize();
    }

    private static String toHex(byte[] data) {
        if (data != null) {
            StringBuilder builder = new StringBuilder(data.length);
            for (byte value : data) {
                // Adding 256 forces three hex digits, so dropping the first leaves a zero-padded
                // pair; for example, 0x0A gives 266, then "10a", then "0a".
                builder.append(Integer.toString((value & 0xff) + 256, 16).substring(1));
            }
            return builder.toString();
        }

        return "";
    }

    /**
     * Expects a one-char result code like those decodeSamples returns: 0xFF is a swipe failure,
     * 0xFE a checksum mismatch and 0xFD no match. Anything else, including a full packet or 0xF0,
     * is unknown.
     */
    static DecodeResult toDecodeResult(char[] data) {
        if (isSwipeFailure(data)) {
            return DecodeResult.DECODE_SWIPE_FAIL;
        }

        if (data[0] == 0xFE) {
            return DecodeResult.DECODE_CRC_ERROR;
        }

        if (data[0] == 0xFD) {
            return DecodeResult.DECODE_COMM_ERROR;
        }

        return DecodeResult.DECODE_UNKNOWN_ERROR;
    }

    static String getFirstByteHex(char[] data) {
        return new String(Integer.toString((data[0] & 0xff) + 256, 16).substring(1));
    }

    static String getSerial(char[] data) {
        int offset = 0;

        if (data[0] == ReaderCommand.FORMAT_ID_6.getCode() || data[0] == ReaderCommand.FORMAT_ID_8.getCode()
                || data[0] == ReaderCommand.FORMAT_ID_31.getCode() || data[0] == ReaderCommand.FORMAT_ID_32.getCode()
                || data[0] == ReaderCommand.FORMAT_ID_36.getCode() || data[0] == ReaderCommand.FORMAT_ID_38.getCode()) {
            offset = 35;
        }
        else if (data[0] == ReaderCommand.FORMAT_ID_45.getCode()) {
            offset = 1;
        }
        else {
            return "";
        }

        // Ten bytes become 20 hex chars; for example, format 0x36 needs at least 45 chars and
        // reads data[35] through data[44].
        if (offset + 10 > data.length) {
            return "";
        }

        byte[] bytes = new byte[10];
        for (int i = offset; i < offset + 10; i++) {
            bytes[i - offset] = (byte)data[i];
        }
        return toHex(bytes);
    }

    static String getTrack1Data(char[] data) {
        int start = 0;
        int length = 0;

        if (data[0] == ReaderCommand.FORMAT_ID_6.getCode() || data[0] == ReaderCommand.FORMAT_ID_8.getCode()
                || data[0] == ReaderCommand.FORMAT_ID_32.getCode() || data[0] == ReaderCommand.FORMAT_ID_36.getCode()
                || data[0] == ReaderCommand.FORMAT_ID_38.getCode()) {
            // Track data begins right after the two flag bytes read by getFlagByte and
            // getSecondFlagByte (indexes 45 and 46, or 11 and 12 for 0x45).
            start = 47;
            length = 120;
        }
        else if (data[0] == ReaderCommand.FORMAT_ID_31.getCode()) {
            start = 47;
            length = 128;
        }
        else if (data[0] == ReaderCommand.FORMAT_ID_45.getCode()) {
            start = 13;
            length = 128;
        }
        else {
            return "";
        }

        // Returns "" unless the whole span is present; for example, format 6 needs 167 chars, one
        // fewer than its 0xA8 packet size. The hex result is twice the length.
        if (start + length > data.length) {
            return "";
        }

        byte[] bytes = new byte[length];
        for (int i = start; i < start + length; i++) {
            bytes[i - start] = (byte)data[i];
        }
        return toHex(bytes);
    }

    static int getFlagByte(char[] data) {
        int index = 0;

        if (data[0] == ReaderCommand.FORMAT_ID_6.getCode() || data[0] == ReaderCommand.FORMAT_ID_8.getCode()
                || data[0] == ReaderCommand.FORMAT_ID_31.getCode() || data[0] == ReaderCommand.FORMAT_ID_32.getCode()
                || data[0] == ReaderCommand.FORMAT_ID_36.getCode() || data[0] == ReaderCommand.FORMAT_ID_38.getCode()) {
            index = 45;
        }
        else if (data[0] == ReaderCommand.FORMAT_ID_45.getCode()) {
            index = 11;
        }
        else {
            return 0;
        }

        // Returns 0 for an unknown format or a short packet, which callers cannot tell apart from
        // a real zero flag.
        if (index + 1 > data.length) {
            return 0;
        }

        return data[index];
    }

    static int getSecondFlagByte(char[] data) {
        int index = 0;

        if (data[0] == ReaderCommand.FORMAT_ID_6.getCode() || data[0] == ReaderCommand.FORMAT_ID_8.getCode()
                || data[0] == ReaderCommand.FORMAT_ID_31.getCode() || data[0] == ReaderCommand.FORMAT_ID_32.getCode()
                || data[0] == ReaderCommand.FORMAT_ID_36.getCode() || data[0] == ReaderCommand.FORMAT_ID_38.getCode()) {
            index = 46;
        }
        else if (data[0] == ReaderCommand.FORMAT_ID_45.getCode()) {
            index = 12;
        }
        else {
            return 0;
        }

        if (index + 1 > data.length) {
            return 0;
        }

        return data[index];
    }

    static String getMaskedPan(char[] data) {
        if (data[0] != ReaderCommand.FORMAT_ID_6.getCode() && data[0] != ReaderCommand.FORMAT_ID_8.getCode()
                && data[0] != ReaderCommand.FORMAT_ID_31.getCode() && data[0] != ReaderCommand.FORMAT_ID_32.getCode()
                && data[0] != ReaderCommand.FORMAT_ID_36.getCode() && data[0] != ReaderCommand.FORMAT_ID_38.getCode()) {
            return "";
        }

        if (5 > data.length || 7 > data.length) {
            return "";
        }

        String result = new String();
        // Treats data[1] as the total digit count: six leading digits come from data[2..4] and
        // four trailing digits from data[5..6]. So data[1] = 16 yields six digits, six X's and
        // four digits, and a count under 10 gives no X's.
        int maskedCount = data[1] - 6 - 4;

        for (int i = 0; i < 3; i++) {
            // Each byte gives two digits, high nibble first, by adding '0' (48) to each nibble, so
            // 0x45 becomes "45".
            result = result + ((char)(((data[i + 2] & 0xf0) >> 4) + 48));
            result = result + ((char)((data[i + 2] & 0xf) + 48));
        }

        for (int i = 0; i < maskedCount; i++) {
            result += 'X';
        }

        for (int i = 0; i < 2; i++) {
            result = result + ((char)(((data[i + 5] & 0xf0) >> 4) + 48));
            result = result + ((char)((data[i + 5] & 0xf) + 48));
        }

        return result;
    }

    static String getExpiration(char[] data) {
        if (data[0] != ReaderCommand.FORMAT_ID_6.getCode() && data[0] != ReaderCommand.FORMAT_ID_8.getCode()
                && data[0] != ReaderCommand.FORMAT_ID_31.getCode() && data[0] != ReaderCommand.FORMAT_ID_32.getCode()
                && data[0] != ReaderCommand.FORMAT_ID_36.getCode() && data[0] != ReaderCommand.FORMAT_ID_38.getCode()) {
            return "";
        }

        if (9 > data.length) {
            return "";
        }

        String result = new String();
        // Reads data[8] before data[7]; for example, data[7] = 0x12 and data[8] = 0x25 give
        // "2512".
        result = result + ((char)(((data[8] & 0xf0) >> 4) + 48));
        result = result + ((char)((data[8] & 0xf) + 48));
        result = result + ((char)(((data[7] & 0xf0) >> 4) + 48));
        result = result + ((char)((data[7] & 0xf) + 48));
        return result;
    }

    static String getCardholderName(char[] data) {
        if (data[0] != ReaderCommand.FORMAT_ID_6.getCode() && data[0] != ReaderCommand.FORMAT_ID_8.getCode()
                && data[0] != ReaderCommand.FORMAT_ID_31.getCode() && data[0] != ReaderCommand.FORMAT_ID_32.getCode()
                && data[0] != ReaderCommand.FORMAT_ID_36.getCode() && data[0] != ReaderCommand.FORMAT_ID_38.getCode()) {
            return "";
        }

        if (35 > data.length) {
            return "";
        }

        String result = new String();
        // Copies the 26 chars at data[9..34] as they are, then cuts at the first '^', so
        // "ABC^DEF..." gives "ABC". Without a '^', all 26 chars are kept.
        for (int i = 0; i < 26; i++) {
            result += data[i + 9];
        }

        int separatorIndex = result.indexOf("^");
        if (separatorIndex != -1) {
            result = result.substring(0, separatorIndex);
        }

        return result;
    }

    private static boolean isSwipeFailure(char[] data) {
        return data[0] == 0xFF;
    }

    /**
     * Returns a validated packet, a one-char code, or an empty array for null input or any
     * exception. The codes are 0xF0 for an error frame, 0xFF for a swipe failure, 0xFE when a type
     * matched but its checksum failed, and 0xFD when nothing matched.
     */
    static char[] decodeSamples(short[] samples) {
        if (samples == null) {
            return emptyChars;
        }

        boolean isMotorola = Build.MANUFACTURER.equalsIgnoreCase("motorola")
                || Build.MANUFACTURER.equalsIgnoreCase("moto");
        boolean isSamsung = Build.MANUFACTURER.equalsIgnoreCase("samsung");
        int maxPacketSize = ReaderCommand.maxLength();
        boolean sawDecodable = false;

        int[] deviations = defaultOrder;

        if (isMotorola) {
            deviations = alternateOrder;
        }
        else if (isSamsung) {
            deviations = samsungOrder;
        }

        try {
            // Each deviation is a separate extraction attempt. The first packet to pass validation
            // ends the search, and an empty extraction moves on to the next deviation.
            for (int deviation : deviations) {
                char[] packet = BeatDetector.extractBits(samples, samples.length, deviation, maxPacketSize);
                if (packet.length <= 0) {
                    continue;
                }

                for (ReaderCommand command : ReaderCommand.values()) {
                    int expectedLength = expectedLength(command, packet);
                    boolean matches = expectedLength >= 0 && packet[0] == command.getCode() && packet.length >= expectedLength;

                    if (matches) {
                        // ChecksumCalc.checksum(packet, index) must equal the char at the last
                        // expected position; for example, ENABLE_SWIPE (size 5) checks index 4.
                        int checksumIndex = expectedLength - 1;
                        boolean valid = expectedLength >= 0 && expectedLength <= packet.length
                                && ChecksumCalc.checksum(packet, checksumIndex) == packet[checksumIndex];
                        if (valid) {
                            return packet;
                        }

                        // Remembers that a type matched with a bad checksum, so the fallback
                        // reports 0xFE instead of 0xFD.
                        sawDecodable = true;
                    }
                }

                // Error frames and short swipe-failure frames are checked only after no command
                // validated, and they end the search at once. A 0xFF packet longer than 5 chars
                // falls through to the next deviation.
                if (isErrorFrame(packet)) {
                    return singleChar(0xF0);
                }

                if (isSwipeFailure(packet) && packet.length <= 5) {
                    return singleChar(0xFF);
                }
            }
        }
        catch (Exception ex) {
            return emptyChars;
        }

        if (sawDecodable) {
            return singleChar(0xFE);
        }

        return singleChar(0xFD);
    }

    private static char[] singleChar(int value) {
        return new char[] { (char)value };
    }

    static boolean isErrorFrame(char[] data) {
        return data[0] == 0xF0;
    }
}
