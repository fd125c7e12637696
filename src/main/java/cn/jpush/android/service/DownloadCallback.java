/*
 * Binds a download to the task that DownloadService held when the callback was made, so a later
 * currentTask does not change it. Results cross to the main thread through service.handler: DONE
 * carries the task, FAILED carries the code in arg1 and the notification id in arg2. Progress goes
 * straight to updateProgress unless quiet is set.
 */
package cn.jpush.android.service;

import cn.jpush.android.data.PushMessage;
import cn.jpush.android.data.WebPushMessage;
import cn.jpush.android.ui.PushActivity;

// DownloadService's side of a download: progress in a notification, the result handled on the main thread.
final class DownloadCallback implements DownloadListener {
    private final DownloadService service;
    private final PushMessage task;
    private final boolean quiet;
    private final int notificationId;

    DownloadCallback(DownloadService service, boolean quiet, int notificationId) {
        this.service = service;
        this.task = service.currentTask;
        this.quiet = quiet;
        this.notificationId = notificationId;
    }

    @Override
    public void onDownloaded(String path, boolean resumed) {
        task.filePath = path;
        if (task instanceof WebPushMessage) {
            ((WebPushMessage) task).localPath = PushActivity.strings[3] + path;
        }
        // The task leaves the queue before the handler runs.
        DownloadService.downloadQueue.remove(task);
        service.handler.obtainMessage(DownloadHandler.DONE, task).sendToTarget();
    }

    @Override
    public void onFailed(int code) {
        service.handler.obtainMessage(DownloadHandler.FAILED, code, notificationId, task).sendToTarget();
    }

    @Override
    public void onProgress(long done, long total) {
        if (!quiet) {
            service.updateProgress(task, notificationId, done, total);
        }
    }
}
