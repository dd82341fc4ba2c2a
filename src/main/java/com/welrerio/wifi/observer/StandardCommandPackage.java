/*
 * Builds and reads framed command packets. wrapCommand puts a type, property, sub-type and
 * big-endian length before a payload and a checksum after it. extractPayload reads the payload
 * back out using the length at bytes 8 and 9.
 */
package com.welrerio.wifi.observer;

import android.util.Log;

import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;

public class StandardCommandPackage {
    /**
     * startsWithHeader compares all six bytes, while wrapCommand copies only the first four into a
     * frame.
     */
    private final static byte[] HEADER = {(byte) -80, (byte) -79, (byte) -78, (byte) -77, 0, 1};
    private final static byte[] EMPTY = {};

    public static boolean startsWith(byte[] source, byte[] prefix) {
        if (source.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (source[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty prefix matches any non-null array, so this returns true for every array.
     */
    public static boolean startsWithEmpty(byte[] source) {
        return startsWith(source, EMPTY);
    }

    public static boolean startsWithHeader(byte[] source) {
        return startsWith(source, HEADER);
    }

    /**
     * Returns null for arrays under 11 bytes, or when the stated length runs past the end, since
     * arraycopy then throws and the catch returns null. Example: length bytes 0x00 0x03 copy bytes
     * 10 to 12.
     */
    public static byte[] extractPayload(byte[] source) {
        if (source.length < 11) {
            return null;
        }
        try {
            int payloadLength = ((source[8] & 0xFF) << 8) | (source[9] & 0xFF);
            byte[] payload = new byte[payloadLength];
            System.arraycopy(source, 10, payload, 0, payload.length);
            return payload;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Example: a 300-byte payload gives a 311-byte frame with length bytes 0x01 0x2C. Lengths
     * above 65535 keep only their low 16 bits.
     */
    public static byte[] wrapCommand(byte[] source, int typ, int subTyp, int property) {
        if (startsWith(source, new byte[]{})) {
            Log.i("StandardCommandPackageUtil", "wrapCommand: ");
        }
        // Order:
        // 4bytes.header, 2bytes.type, 1byte.property, 1byte.subType, 2bytes.length, ..., 1byte.checkSum
        byte[] target = new byte[10 + source.length + 1];

        // 4bytes.header[0,1,2,3]
        System.arraycopy(HEADER, 0, target, 0, HEADER.length - 2);
        // 2bytes.type[4,5], big-endian
        System.arraycopy(new byte[]{(byte) (typ >> 8), (byte) typ}, 0, target, 4, 2);
        // 1byte.property[6]
        target[6] = (byte) property;
        // 1byte.subType[7]
        target[7] = (byte) subTyp;
        // 2bytes.length[8,9], big-endian length of source
        System.arraycopy(new byte[]{(byte) (source.length >> 8), (byte) source.length}, 0, target, 8, 2);
        // ..., source[10,...]
        System.arraycopy(source, 0, target, 10, source.length);
        // 1byte.checkSum[last]
        target[10 + source.length] = ProtocolCodec.checksum(target, target.length - 1);

        return target;
    }
}
