// Stand-in for an outside utility library (not served): hex codec, byte and IPv4 conversions.
package common.utils.hex;

/**
 * Hex strings carry two digits per byte with no separators. The app and its server write them in
 * lower case (for example "818a8b96"); either case is read back.
 */
public class HexUtil {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Each byte becomes two lower-case digits, so {0x81, 0x0A} gives "810a".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = DIGITS[(bytes[i] >> 4) & 0x0F];
            out[i * 2 + 1] = DIGITS[bytes[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * Reads two digits per byte, in either case, so "EA81" and "ea81" both give {0xEA, 0x81}.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    /**
     * Unsigned value of up to four bytes, lowest byte first: {0x2C, 0x01} gives 300.
     */
    public static int toInt(byte[] bytes) {
        int value = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /**
     * An address as Android's WifiInfo gives it, first octet in the lowest byte, in dotted form:
     * 0x0501A8C0 gives "192.168.1.5".
     */
    public static String intToIp(int ip) {
        return getIpPrefix(ip) + ((ip >> 24) & 0xFF);
    }

    /**
     * The first three octets with a trailing dot, such as "192.168.1.", ready for a host number.
     */
    public static String getIpPrefix(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + ".";
    }
}
