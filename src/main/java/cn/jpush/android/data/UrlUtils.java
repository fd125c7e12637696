/*
 * True only for http and https addresses, as URLUtil.isNetworkUrl decides.
 */
package cn.jpush.android.data;

import android.webkit.URLUtil;

public final class UrlUtils {
    public static boolean isValidUrl(String url) {
        return URLUtil.isNetworkUrl(url);
    }
}
