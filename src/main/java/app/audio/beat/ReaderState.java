/*
 * Engine session states, exposed publicly through ReaderController.getState.
 */
package app.audio.beat;

public enum ReaderState {
    STATE_IDLE,
    STATE_WAITING_FOR_DEVICE,
    STATE_RECORDING,
    STATE_DECODING;
}
