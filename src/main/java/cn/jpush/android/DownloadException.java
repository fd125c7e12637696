package cn.jpush.android;

// A download that cannot go on: cancelled, or a response without a usable length.
public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }
}
