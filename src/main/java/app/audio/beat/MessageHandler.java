/*
 * Translates decoder messages into AudioReader state changes and CardReader callbacks on the
 * handler's thread. It holds the engine weakly and acts only on what == 2, while every message
 * still reaches Handler's default handling. Terminal outcomes set engine state to IDLE before the
 * listener runs, so the listener may call start again from inside the callback.
 */
package app.audio.beat;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class MessageHandler extends Handler {
    /**
     * Weak, so a queued message does not keep the engine reachable.
     */
    private WeakReference engineRef;

    MessageHandler(AudioReader engine) {
        engineRef = new WeakReference(engine);
    }

    @Override
    public final void handleMessage(Message message) {
        // get returns null once the engine is collected; its messages are then dropped.
        AudioReader engine = (AudioReader)engineRef.get();

        // what == 2 carries a decoder state change, its ordinal in arg1
        if (message.what == 2) {
            if (engine == null || engine.decoder == null) {
                return;
            }

            // arg1 is a DecoderState ordinal; a value outside its range throws
            // ArrayIndexOutOfBoundsException.
            DecoderState decoderState = DecoderState.values()[message.arg1];
            switch (decoderState) {
                case FAIL_TO_START:
                case ERROR:
                    engine.reportFailure((String)message.obj);
                    break;

                case INTERRUPTED:
                    engine.state = ReaderState.STATE_IDLE;
                    engine.listener.onInterrupted();
                    break;

                case TIMEOUT:
                    engine.state = ReaderState.STATE_IDLE;
                    engine.listener.onTimeout();
                    break;

                case NO_DEVICES_DETECTED:
                    engine.reportNoDevice();
                    break;

                // These progress events leave state unchanged.
                case RECORDING_CARD:
                    engine.listener.onWaitingForCardSwipe();
                    break;

                case CARD_SWIPE_DETECTED:
                    engine.listener.onCardSwipeDetected();
                    break;

                // Sets DECODING, so ReaderController.start keeps rejecting calls until an outcome
                // message resets state.
                case DECODING_CARD:
                    engine.state = ReaderState.STATE_DECODING;
                    engine.listener.onDecodingStarted();
                    break;

                case DECODE_CARD_SUCCESS:
                    // Raw track codes "06" and "08" (in any case) are reported as "36" and "38".
                    // Any other value passes through unchanged; for example, "31" stays "31".
                    String trackToDecode = engine.decoder.getRawTrack();
                    String track = trackToDecode.equalsIgnoreCase("06") ?
                            "36" :
                            trackToDecode.equalsIgnoreCase("08") ? "38" : trackToDecode;
                    String cardHolderName = engine.decoder.getCardHolder();
                    String expirationDate = engine.decoder.getExpiry();
                    engine.decoder.getTrack1Status();
                    engine.decoder.getTrack2Status();
                    String serviceCode = engine.decoder.getServiceCode();
                    String discretionaryData = engine.decoder.getDiscretionaryData();
                    String checkDigits = engine.decoder.getCheckDigits();

                    engine.state = ReaderState.STATE_IDLE;
                    engine.listener.onDecodeCompleted(track, cardHolderName, expirationDate, serviceCode, discretionaryData, checkDigits);
                    break;

                case DECODE_CARD_FAIL:
                    engine.state = ReaderState.STATE_IDLE;
                    engine.listener.onDecodeError(engine.decoder.getDecodeStatus());
                    break;

                default:
                    break;
            }
        }

        super.handleMessage(message);
    }
}
