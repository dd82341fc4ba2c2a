package com.welrerio.hagallbjarkan.utils;

/**
 * Byte helpers for logging frames and building command payloads.
 */
public class ByteUtil {

    /**
     * Two upper-case hex digits per byte, separated by spaces: {0xB0, 0x01} gives "B0 01".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return builder.toString();
    }

    /**
     * The four bytes of the value, highest first: 0x01020304 gives {1, 2, 3, 4}.
     */
    public static byte[] toBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
