package com.welrerio.hagallbjarkan.utils;

public class CrcUtils {

    private static final int[] TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            TABLE[n] = c;
        }
    }

    /**
     * CRC-32 (the IEEE polynomial, as in zip and java.util.zip.CRC32). The seed is the CRC of the
     * data before this part, so seed 0 gives the plain CRC of data and an image can be summed in
     * pieces: generateCRC(b, generateCRC(a, 0)) equals the CRC of a followed by b.
     */
    public static int generateCRC(byte[] data, int seed) {
        int crc = ~seed;
        for (byte b : data) {
            crc = TABLE[(crc ^ b) & 0xFF] ^ (crc >>> 8);
        }
        return ~crc;
    }
}
