/*
 * Decode outcomes; TrackParser.toDecodeResult returns four of them from a result code.
 */
package app.audio.beat;

public enum DecodeResult {
    DECODE_SUCCESS,
    DECODE_SWIPE_FAIL,
    DECODE_CRC_ERROR,
    DECODE_COMM_ERROR,
    DECODE_TRACK1_ERROR,
    DECODE_TRACK2_ERROR,
    DECODE_TRACK3_ERROR,
    DECODE_UNKNOWN_ERROR;
}
