/*
 * Builds path strings for per-message folders under the app's cache or files directory, and for
 * shared download and resource folders. All of them sit below the push subfolder, and nothing here
 * creates a directory.
 */
package cn.jpush.android.zip;

import android.content.Context;

// The SDK's folders under the app's storage; each path ends with a separator.
public final class PathUtils {
    static final String ROOT = "/push/";

    public static String getCachePath(Context context, String messageId) {
        // With cache dir /c and message id m1, this gives /c/push/m1/.
        return context.getCacheDir().getAbsolutePath() + ROOT + messageId + "/";
    }

    public static String getFilePath(Context context, String messageId) {
        return context.getFilesDir().getAbsolutePath() + ROOT + messageId + "/";
    }

    public static String getMessageDir(Context context, String messageId) {
        // Returns the same folder as getFilePath.
        return getFilePath(context, messageId);
    }

    public static String getDownloadDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + ROOT + "download/";
    }

    public static String getResourceDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + ROOT + "resource/";
    }
}
