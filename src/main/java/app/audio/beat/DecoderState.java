package app.audio.beat;

/**
 * States SwipeReader reports to MessageHandler as the ordinal in arg1 of a what == 2 message.
 */
enum DecoderState {
    /**
     * The ordinal is what crosses the handler, so reordering these changes what receivers read.
     */
    FAIL_TO_START,
    ERROR,
    INTERRUPTED,
    TIMEOUT,
    NO_DEVICES_DETECTED,
    RECORDING_CARD,
    CARD_SWIPE_DETECTED,
    DECODING_CARD,
    DECODE_CARD_SUCCESS,
    DECODE_CARD_FAIL;
}
