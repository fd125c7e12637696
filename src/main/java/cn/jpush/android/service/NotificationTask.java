package cn.jpush.android.service;

import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.PushMessage;

// Shows a notification message off the main thread.
final class NotificationTask implements Runnable {
    private final PushService service;
    private final PushMessage message;

    NotificationTask(PushService service, PushMessage message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public void run() {
        NotificationHelper.processNotification(service.getApplicationContext(), message);
    }
}
