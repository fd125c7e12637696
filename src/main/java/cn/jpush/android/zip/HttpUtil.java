/*
 * Fetches URLs over HTTP with retries. fetchBytes does a blocking GET, with a timeout on each try
 * and a pause between tries. download runs fetchBytes on a new thread, saves the bytes with
 * CryptoUtils.verifyAndSave, and reports the outcome to a DownloadCallback.
 */
package cn.jpush.android.zip;

import cn.jpush.android.api.DownloadCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpUtil {
    // The body of a GET, or null once every try failed; timeoutSeconds bounds each try.
    public static byte[] fetchBytes(String url, int tries, long waitMs, int timeoutSeconds) {
        for (int attempt = 0; attempt < tries; attempt++) {
            // There is no pause before the first try. With tries 3 and waitMs 1000, a URL that
            // fails every time costs two one-second pauses on top of the timeouts.
            if (attempt > 0) {
                try {
                    Thread.sleep(waitMs);
                } catch (InterruptedException e) {
                    // An interrupt during the pause ends all retries at once with null.
                    return null;
                }
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Seconds become milliseconds: 30 gives 30000 ms to connect and 30000 ms for each
                // read.
                connection.setConnectTimeout(timeoutSeconds * 1000);
                connection.setReadTimeout(timeoutSeconds * 1000);
                // Any status other than 200 skips the body and moves on to the next try.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                            out.write(buffer, 0, read);
                        }
                        // The whole body is collected in memory before it is returned.
                        return out.toByteArray();
                    }
                }
            } catch (IOException e) {
                Logger.exception();
            }
        }
        return null;
    }

    // Fetches the URL into the path in the background and tells the callback the result.
    public static void download(final String url, final String path, final DownloadCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                // Three tries one second apart, each bounded by 30 seconds.
                byte[] data = fetchBytes(url, 3, 1000L, 30);
                // Success needs both a body and a save whose file length equals the body length.
                // The context argument is passed as null.
                if (data != null && CryptoUtils.verifyAndSave(path, data, null)) {
                    // The callback runs on this download thread, not on the main thread.
                    callback.onSuccess(new File(path).getAbsolutePath());
                } else {
                    callback.onFailure();
                }
            }
        }).start();
    }
}
