// Stand-in for an outside utility library (not served): MD5 digests of passwords and files.
package hexutil;

import common.utils.hex.HexUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests come back as 32 lower-case hex digits.
 */
public class PasswordEncoder {

    /**
     * The MD5 of the password's UTF-8 bytes, as sent to the server in place of the password:
     * "123456" gives "e10adc3949ba59abbe56e057f20f883e".
     */
    public static String encode(String password) {
        MessageDigest md5 = newDigest();
        return HexUtil.bytesToHex(md5.digest(password.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The MD5 of the file's contents, or null when the file cannot be read.
     */
    public static String getFileMd5(File file) {
        MessageDigest md5 = newDigest();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                md5.update(buffer, 0, count);
            }
        } catch (IOException e) {
            return null;
        }
        return HexUtil.bytesToHex(md5.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5.
            throw new IllegalStateException(e);
        }
    }
}
