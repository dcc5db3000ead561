/*
 * Chooses whether the two bytes of each ToneGenerator frame match or oppose each other.
 */
package app.audio.beat;

enum PhaseType {
    IN_PHASE,
    ANTI_PHASE;
}
