/*
 * Reads and writes the SDK's settings in one private shared-preferences file. Every read goes
 * through the raw stored object, so a value saved under any type can still be converted. getInt
 * and getShortCode narrow the long read. saveJson stores a settings object key by key, and
 * loadSettings copies three of those keys into PushService's static fields, so it sees only what
 * was saved before it runs.
 */
package cn.jpush.android.zip;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.service.PushService;

import java.util.Iterator;

import org.json.JSONObject;

// The SDK's settings in the app's shared preferences. Values of several types may meet on one key,
// so each read takes what is stored and converts it, falling back on the default.
public final class PreferenceUtil {
    static final String FILE = "push_settings";
    static final String SEQUENCE = "sequence";
    static final String SHORT_CODE = "short_code";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * getAll builds a map of every entry on each call. The raw object is returned so each caller
     * can convert it, whatever type it was saved as.
     */
    private static Object get(Context context, String key) {
        return prefs(context).getAll().get(key);
    }

    public static String getString(Context context, String key, String defaultValue) {
        Object value = get(context, key);
        // A stored int 5 reads as "5", and a boolean true reads as "true".
        return value == null ? defaultValue : String.valueOf(value);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        Object value = get(context, key);
        // Stored ints, longs and floats are taken directly; a float 2.7 becomes 2.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            // A string "42" parses to 42. A string such as "abc", or a boolean read as "true",
            // lands in the catch and returns the default.
            return value == null ? defaultValue : Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int getInt(Context context, String key, int defaultValue) {
        // The cast keeps the low 32 bits, so a long outside int range wraps instead of clamping.
        return (int) getLong(context, key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static short getShortCode(Context context) {
        // The cast keeps the low 16 bits, so a stored 70000 reads as 4464.
        return (short) getInt(context, SHORT_CODE, 0);
    }

    // Stores each key of a settings object under its own name.
    public static void saveJson(Context context, JSONObject json) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            // opt yields JSONObject.NULL for an explicit null, which the else branch stores as the
            // text null.
            Object value = json.opt(key);
            if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else {
                // Doubles, nested objects and arrays are all stored as their string form.
                editor.putString(key, String.valueOf(value));
            }
        }
        // A single commit writes all keys of the object together.
        editor.commit();
    }

    // Puts the settings that PushService.applyRemoteConfig stored back into PushService's static settings.
    public static void loadSettings(Context context) {
        String[] keys = PushService.strings;
        PushService.heartbeatSeconds = getInt(context, keys[158], PushService.heartbeatSeconds);
        // Push counts as enabled unless the stored string equals keys[4]. With nothing stored, the
        // default keys[24] is compared instead.
        PushService.pushEnabled = !getString(context, keys[159], keys[24]).equals(keys[4]);
        // Any nonzero stored int turns keep-alive on. The field's current value serves as the
        // default.
        PushService.keepAliveEnabled = getInt(context, keys[162], PushService.keepAliveEnabled ? 1 : 0) != 0;
    }

    // The next tag/alias sequence number: never 0, which stands for none.
    public static int nextSequence(Context context) {
        // With nothing stored, the first call returns 1. When the stored value is
        // Integer.MAX_VALUE, adding 1 overflows to a negative number and the sequence restarts at
        // 1.
        int next = getInt(context, SEQUENCE, 0) + 1;
        if (next <= 0) {
            next = 1;
        }
        putInt(context, SEQUENCE, next);
        return next;
    }
}
