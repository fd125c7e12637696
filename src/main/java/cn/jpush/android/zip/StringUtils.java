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
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return value;
        }
    }
}
