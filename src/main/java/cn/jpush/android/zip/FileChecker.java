/*
 * Checks a downloaded file's contents against an expected MD5 given as hex text.
 */
package cn.jpush.android.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileChecker {
    // True when the file's MD5 is the given one, or when no MD5 is given.
    public static boolean matchesMd5(String md5, File file) {
        // A null or empty md5 skips the check, so a caller without a checksum accepts any file.
        if (StringUtils.isEmpty(md5)) {
            return true;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[4096];
            // The file is hashed in 4 KB chunks, so even a large file is never held in memory
            // whole.
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                digest.update(buffer, 0, read);
            }
            // The comparison ignores case, so an expected value in upper-case hex still matches
            // the lower-case output of toHex.
            return StringUtils.toHex(digest.digest()).equalsIgnoreCase(md5);
        } catch (IOException | NoSuchAlgorithmException e) {
            // A missing or unreadable file counts as a mismatch, not an error.
            return false;
        }
    }
}
