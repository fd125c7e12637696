package cn.jpush.android.zip;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class CryptoUtils {
    public static ArrayList<String> readLines(InputStream in) {
        ArrayList<String> lines = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        } catch (IOException e) {
            Logger.exception();
        }
        return lines;
    }

    // Writes the bytes to the path; true when the file stands there complete.
    public static boolean verifyAndSave(String path, byte[] data, Context context) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Logger.exception();
            return false;
        }
        return file.length() == data.length;
    }

    // A file name part made from a URL.
    public static String hash(String value) {
        return StringUtils.encode(value);
    }

    // A resource name given in URL-safe Base64; a name that is not is taken as it is.
    public static String decryptString(String value) {
        try {
            return new String(Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP));
        } catch (IllegalArgumentException e) {
            return value;
        }
    }
}
