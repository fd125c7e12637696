/*
 * Static string store in the private preferences file FILE. It is reached through
 * PushContext.appContext, which must be set before either method runs. A key never saved reads as
 * the given default.
 */
package cn.jpush.android.zip;

import android.content.Context;

import cn.jpush.android.PushContext;

// Raw values kept across restarts in the app's own preferences file.
public class BaseStore {
    static final String FILE = "push_store";

    protected static void saveRaw(String key, String value) {
        // commit writes synchronously and returns only once the value is stored.
        PushContext.appContext.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    protected static String loadRaw(String key, String defaultValue) {
        return PushContext.appContext.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, defaultValue);
    }
}
