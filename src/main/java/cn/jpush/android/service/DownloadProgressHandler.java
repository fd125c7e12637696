package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// The download's progress timer: every tick passes the bytes done and the total to the callback.
final class DownloadProgressHandler extends Handler {
    static final long TICK_MS = 2000L;
    private final DownloadRunner runner;
    private final DownloadListener callback;

    DownloadProgressHandler(DownloadRunner runner, Looper looper, DownloadListener callback) {
        super(looper);
        this.runner = runner;
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        if (runner.cancelled) {
            return;
        }
        callback.onProgress(runner.bytesDownloaded, runner.totalBytes);
        sendEmptyMessageDelayed(0, TICK_MS);
    }
}
