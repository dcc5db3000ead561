/*
 * Audio signals that ToneGenerator.getSignal can build; ENABLE_SWIPE is the only one.
 */
package app.audio.beat;

enum ReaderSignal {
    ENABLE_SWIPE;
}
