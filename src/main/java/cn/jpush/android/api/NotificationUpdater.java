package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Posts a notification once its attachment is in: the message's arg1 is the notification id.
final class NotificationUpdater extends Handler {
    private final Notification notification;
    private final NotificationManager manager;

    NotificationUpdater(Looper looper, Notification notification, NotificationManager manager) {
        super(looper);
        this.notification = notification;
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        manager.notify(msg.arg1, notification);
    }
}
