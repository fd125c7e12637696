package cn.jpush.android.api;

import android.util.SparseArray;

// The app's say in how notifications look: a builder for each channel of its messages.
public final class JPushInterface {
    private static final SparseArray<PushNotificationBuilder> builders = new SparseArray<PushNotificationBuilder>();

    public static synchronized void setPushBuilder(int channel, PushNotificationBuilder builder) {
        builders.put(channel, builder);
    }

    // The app's builder for the channel, else the SDK's own.
    public static synchronized PushNotificationBuilder getPushBuilder(int channel) {
        PushNotificationBuilder builder = builders.get(channel);
        return builder != null ? builder : new PushNotificationBuilder();
    }

    // True when the app's builder stands for the channel: then its flags and defaults are kept.
    public static synchronized boolean isBuilderDisabled(int channel) {
        return builders.get(channel) != null;
    }
}
