/*
 * Finishes an attachment download for one notification, keeping the updater, notification id and
 * message that the download was started with.
 */
package cn.jpush.android.api;

import cn.jpush.android.PushContext;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.zip.Logger;

// The end of a notification's attachment download: once it is in, the notification is posted.
public final class DownloadCallback {
    private final NotificationUpdater updater;
    private final int notificationId;
    private final PushMessage message;

    DownloadCallback(NotificationUpdater updater, int notificationId, PushMessage message) {
        this.updater = updater;
        this.notificationId = notificationId;
        this.message = message;
    }

    /**
     * Reports the message's action 1018 first, then posts to the updater with the notification id
     * in arg1 and the path in obj; the updater reads only arg1.
     */
    public void onSuccess(String path) {
        ServiceInterface.reportAction(message.messageId, 1018, PushContext.appContext);
        updater.obtainMessage(0, notificationId, 0, path).sendToTarget();
    }

    /**
     * Only logs: nothing here posts the notification.
     */
    public void onFailure() {
        Logger.warn();
    }
}
