/*
 * String helpers: an empty check, MD5 hashing to hex, and the byte-to-hex conversion that both the
 * hash and FileChecker rely on.
 */
package cn.jpush.android.zip;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    // The hex MD5 of a text: a fixed-length id made from any string.
    public static String encode(String value) {
        try {
            // The result is always 32 lower-case hex characters, whatever the input length.
            return toHex(MessageDigest.getInstance("MD5").digest(value.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            // Without an MD5 provider, the input itself comes back unchanged.
            return value;
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking gives 0..255, so each byte prints as exactly two digits: 10 as 0a and -1 as
            // ff.
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
