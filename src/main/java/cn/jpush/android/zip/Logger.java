/*
 * Thin wrapper over android.util.Log. Each two-argument method forwards to the Log call of the
 * same level. Every no-argument overload has an empty body, so a call such as Logger.exception()
 * in a catch block writes nothing at all.
 */
package cn.jpush.android.zip;

import android.util.Log;

// The SDK's log: one method a level. The no-argument calls carry no text.
public final class Logger {
    public static void verbose() {
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info() {
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn() {
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error() {
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void fatal() {
    }

    public static void exception() {
    }
}
