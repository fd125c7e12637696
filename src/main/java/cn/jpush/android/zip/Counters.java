package cn.jpush.android.zip;

// How often the push service reconnected and sent a heartbeat since it started.
public final class Counters {
    public static int reconnects;
    public static int heartbeats;
}
