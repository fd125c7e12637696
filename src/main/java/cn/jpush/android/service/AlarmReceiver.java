package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.zip.JPushUtils;

// The heartbeat alarm: wakes the push service under a wake lock, which the heartbeat releases.
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        JPushUtils.acquireWakeLock(context);
        Intent wake = new Intent(context, PushService.class);
        wake.setAction(PushService.strings[152]);
        context.startService(wake);
    }
}
