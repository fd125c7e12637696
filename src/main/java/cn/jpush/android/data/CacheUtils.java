package cn.jpush.android.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class CacheUtils {
    // True when the app is installed at the given version or a later one.
    public static boolean isAppInstalled(String appId, int version, Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(appId, 0);
            return info.versionCode >= version;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return false;
        }
    }
}
