package cn.jpush.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.jpush.android.zip.Logger;
import cn.jpush.android.zip.StringUtils;

// What the SDK knows of the app that hosts it, read once from the app's manifest.
public final class PushContext {
    static final String APP_KEY = "PUSH_APPKEY";
    static final String CHANNEL = "PUSH_CHANNEL";
    static final String DEBUG = "PUSH_DEBUG";

    public static Context appContext;
    public static String appKey;
    public static String channel;
    public static boolean debugMode;
    public static int notificationIcon;

    // Returns false when the app is not set up for push: then PushService does not start.
    public static boolean init(Context context) {
        appContext = context.getApplicationContext();
        try {
            ApplicationInfo info = appContext.getPackageManager().getApplicationInfo(
                    appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            notificationIcon = info.icon > 0 ? info.icon : android.R.drawable.stat_notify_chat;
            if (meta == null) {
                Logger.error();
                return false;
            }
            appKey = meta.getString(APP_KEY);
            channel = meta.getString(CHANNEL);
            debugMode = meta.getBoolean(DEBUG, false);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.exception();
            return false;
        }
        return !StringUtils.isEmpty(appKey);
    }
}
