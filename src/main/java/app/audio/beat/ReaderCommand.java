/*
 * Pairs each packet type's first-byte code with its expected packet length. TrackParser matches
 * extracted packets against these pairs.
 */
package app.audio.beat;

enum ReaderCommand {
    COMMAND_GET_FIRMWARE(0x0, 0x7),
    COMMAND_GET_BATTERY_VOLTAGE(0x9, 0x5),
    COMMAND_GET_KSN(0x2, 0x0),
    COMMAND_ENABLE_SWIPE(0xF1, 0x5),
    FORMAT_ID_6(0x6, 0xA8),
    FORMAT_ID_8(0x8, 0xA8),
    FORMAT_ID_31(0x31, 0xB0),
    FORMAT_ID_32(0x32, 0xA8),
    FORMAT_ID_36(0x36, 0xA8),
    FORMAT_ID_37(0x37, 0xA8),
    FORMAT_ID_38(0x38, 0xA8),
    FORMAT_ID_45(0x45, 0x8E);

    private final int code;
    private final int size;

    ReaderCommand(int code, int size) {
        this.code = code;
        this.size = size;
    }

    /**
     * Returns the largest size among the constants, 0xB0 (176) from FORMAT_ID_31. TrackParser
     * passes it to BeatDetector.extractBits as the packet-size limit.
     */
    static int maxLength() {
        int max = 0;
        for (ReaderCommand command : ReaderCommand.values()) {
            if (max < command.size) {
                max = command.size;
            }
        }
        return max;
    }

    final int getCode() {
        return code;
    }

    final int getSize() {
        return size;
    }
}
