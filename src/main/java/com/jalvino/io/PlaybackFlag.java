/*
 * One process-wide switch, true until setEnabled changes it, read through getEnabled.
 */
package com.jalvino.io;

public final class PlaybackFlag {

    private static boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        PlaybackFlag.enabled = enabled;
    }

    public static boolean getEnabled() {
        return enabled;
    }
}
