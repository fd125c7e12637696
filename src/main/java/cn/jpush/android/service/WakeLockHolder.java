/*
 * Keeps one process-wide holder for a single wake lock. The getter and setter are synchronized on
 * that holder, so a lock stored by one thread is what any other thread then reads.
 */
package cn.jpush.android.service;

import android.os.PowerManager.WakeLock;

// The one wake lock that the SDK holds.
public final class WakeLockHolder {
    private static final WakeLockHolder instance = new WakeLockHolder();
    private WakeLock wakeLock;

    public static WakeLockHolder getInstance() {
        return instance;
    }

    public synchronized WakeLock getWakeLock() {
        return wakeLock;
    }

    public synchronized void setWakeLock(WakeLock wakeLock) {
        this.wakeLock = wakeLock;
    }
}
