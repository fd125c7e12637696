package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.zip.JPushUtils;

import java.io.Serializable;

// Opens the message of a notification that was tapped, hands the app the taps of its own notifications,
// and starts the push service on connectivity and boot.
public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            if (JPushUtils.isNetworkConnected(context)) {
                ServiceInterface.restartService(context);
            }
            return;
        }
        Serializable extra = intent.getSerializableExtra(DownloadService.strings[7]);
        if (extra instanceof PushMessage) {
            PushMessage msg = (PushMessage) extra;
            if (msg.isAppType() && msg.getFilePath() != null) {
                JPushUtils.openApkFile(context, msg.getFilePath());
            } else {
                JPushUtils.openMessage(context, msg);
            }
        } else {
            NotificationHelper.forwardTap(context, intent);
        }
    }
}
