package com.jalvino.io;

/**
 * Process-wide switch shared by every caller; defaults to true until set.
 */
public final class StaticFlag {

    private static boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        StaticFlag.enabled = enabled;
    }

    public static boolean getEnabled() {
        return enabled;
    }
}
