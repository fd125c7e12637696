/*
 * Runs on the main looper and routes each message by its what: DONE goes to handleDownloadResult,
 * FAILED to showDownloadStatus with arg2 as the notification id and arg1 as the code; other values
 * are ignored.
 */
package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jpush.android.data.PushMessage;

// Hands the result of a download to DownloadService on the main thread.
final class DownloadHandler extends Handler {
    static final int DONE = 1;
    static final int FAILED = 2;
    private final DownloadService service;

    DownloadHandler(DownloadService service) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == DONE) {
            DownloadService.handleDownloadResult(service, (PushMessage) msg.obj);
        } else if (msg.what == FAILED) {
            DownloadService.showDownloadStatus(service, msg.arg2, (PushMessage) msg.obj, msg.arg1);
        }
    }
}
