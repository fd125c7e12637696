package cn.jpush.android.service;

// What a download tells its caller.
public interface DownloadListener {
    void onDownloaded(String path, boolean resumed);

    void onFailed(int code);

    void onProgress(long done, long total);
}
