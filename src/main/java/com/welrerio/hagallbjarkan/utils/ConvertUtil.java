package com.welrerio.hagallbjarkan.utils;

import java.util.Arrays;

public class ConvertUtil {

    /**
     * The first len bytes in the form of ByteUtil.bytesToHexString, for logging: {0xB0, 0x01} with
     * len 2 gives "B0 01".
     */
    public static String byte2HexStr(byte[] bytes, int len) {
        return ByteUtil.bytesToHexString(Arrays.copyOf(bytes, len));
    }
}
