package cn.jpush.android.api;

// The codes that a TagAliasCallback hears besides the server's own.
public final class ErrorCodes {
    public static final int UNKNOWN = 1000;
    public static final int TIMEOUT = 1001;
}
