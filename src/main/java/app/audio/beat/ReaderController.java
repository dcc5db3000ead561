/*
 * Public entry point that wraps one AudioReader and guards start and stop by its state.
 */
package app.audio.beat;

import android.content.Context;

public final class ReaderController {
    private AudioReader engine;

    public ReaderController(Context context, CardReader reader) {
        engine = new AudioReader(context, reader);
    }

    public final void start() {
        if (engine.getState() != ReaderState.STATE_IDLE) {
            throw new IllegalStateException("ReaderController is not in IDLE state");
        }

        engine.start();
    }

    /**
     * Throws once the engine is IDLE again, including after a decode, timeout or error has already
     * ended the session.
     */
    public final void stop() {
        if (engine.getState() == ReaderState.STATE_IDLE) {
            throw new IllegalStateException("ReaderController is not running, still in IDLE state");
        }

        engine.stop();
    }

    public final ReaderState getState() {
        return engine.getState();
    }
}
