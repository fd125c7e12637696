package cn.jpush.android.api;

import android.app.Notification;
import android.content.Context;

import cn.jpush.android.PushContext;

import java.util.Map;

// Builds the notification of a message; an app may hand in its own for a channel.
public class PushNotificationBuilder {
    public String getCategory() {
        return null;
    }

    public Notification buildNotification(String content, Map<String, String> extras) {
        Context context = PushContext.appContext;
        return new Notification.Builder(context)
                .setSmallIcon(PushContext.notificationIcon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(content)
                .setTicker(content)
                .build();
    }
}
