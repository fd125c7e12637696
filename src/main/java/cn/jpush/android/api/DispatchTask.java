/*
 * Carries a context and a message onto a worker thread, where run() hands both to
 * NotificationHelper.processNotification and does nothing else.
 */
package cn.jpush.android.api;

import android.content.Context;

import cn.jpush.android.data.PushMessage;

// Processes a notification off the main thread.
public final class DispatchTask implements Runnable {
    private final Context context;
    private final PushMessage message;

    public DispatchTask(Context context, PushMessage message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        NotificationHelper.processNotification(context, message);
    }
}
