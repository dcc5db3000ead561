/*
 * Holds fixed UUIDs built from 16-bit short values by a single helper. Each constant is computed
 * once, when the class loads.
 */
package com.midavo.mobile.bams.handler;

import java.util.UUID;

public final class ShortUuids {
    public static final UUID uuid1 = fromShortValue(0x0001);
    public static final UUID uuid3 = fromShortValue(0x0003);
    public static final UUID uuid8 = fromShortValue(0x0008);
    public static final UUID uuid12 = fromShortValue(0x000C);
    public static final UUID uuid256 = fromShortValue(0x0100);
    public static final UUID uuid15 = fromShortValue(0x000F);
    public static final UUID uuid4353 = fromShortValue(0x1101);
    public static final UUID uuid4357 = fromShortValue(0x1105);
    public static final UUID uuid4358 = fromShortValue(0x1106);
    public static final UUID uuid4373 = fromShortValue(0x1115);

    // Expands a 16-bit value into a full UUID on the Bluetooth base UUID.
    private static final UUID fromShortValue(int value) {
        // The 0xFFFF mask keeps at most four hex digits, so paddingSize stays between 4 and 7 and
        // substring cannot fail. For example, 0x000C gives "c" and seven zeros of padding.
        String hexValue = Integer.toHexString(value & 0xFFFF);
        int paddingSize = 8 - hexValue.length();
        String padding = "00000000".substring(0, paddingSize);
        // Example: 0x1101 becomes "00001101-0000-1000-8000-00805F9B34FB", which UUID.fromString
        // then parses.
        String uuidString = padding + hexValue + "-0000-1000-8000-00805F9B34FB";
        UUID uuid = UUID.fromString(uuidString);
        return uuid;
    }

}
