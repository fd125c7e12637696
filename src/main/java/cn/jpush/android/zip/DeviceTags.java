package cn.jpush.android.zip;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

// The tags of the device that the server asks for: the packages installed on it.
public final class DeviceTags {
    public static String[] collect(Context context) {
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        String[] tags = new String[packages.size()];
        for (int index = 0; index < tags.length; index++) {
            tags[index] = packages.get(index).packageName;
        }
        return tags;
    }
}
