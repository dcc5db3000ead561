package app.audio.beat;

/**
 * Longitudinal redundancy check of a reader packet: the XOR of its first n bytes, which the packet
 * carries in byte n.
 */
final class ChecksumCalc {
    static int checksum(char[] packet, int n) {
        int lrc = 0;
        for (int i = 0; i < n; i++) {
            // Only the low byte of each char counts; any higher bits are dropped.
            lrc ^= packet[i] & 0xff;
        }
        return lrc;
    }
}
