package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.PacketType;
import cn.jpush.android.PushContext;
import cn.jpush.android.api.TagAliasEntry;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.zip.PreferenceUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

// What the rest of the SDK asks of the push service: its report servers, tag/alias requests, reports and restarts.
public final class ServiceInterface {
    public static String primaryHost;
    public static int primaryPort;
    public static String secondaryHost;
    public static int secondaryPort;

    // Tag/alias requests waiting for the server's answer, by sequence number.
    public static final Map<Integer, TagAliasEntry> tagAliasEntries = new ConcurrentHashMap<Integer, TagAliasEntry>();

    public static void setPrimaryHost(String host) {
        primaryHost = host;
    }

    public static void setPrimaryPort(int port) {
        primaryPort = port;
    }

    public static void setSecondaryHost(String host) {
        secondaryHost = host;
    }

    public static void setSecondaryPort(int port) {
        secondaryPort = port;
    }

    public static TagAliasEntry getTagAlias(int seq) {
        return tagAliasEntries.get(seq);
    }

    public static void removeTagAlias(int seq) {
        tagAliasEntries.remove(seq);
    }

    // Reports what became of a message (shown, opened, closed ...) to the report server.
    public static void reportAction(String messageId, int code, Context context) {
        try {
            sendReport(context, actionReport(messageId, code));
        } catch (JSONException e) {
            // a report that cannot be built is not sent
        }
    }

    public static JSONObject actionReport(String messageId, int code) throws JSONException {
        return new JSONObject().put("msg_id", messageId).put("result", code)
                .put("time", System.currentTimeMillis() / 1000);
    }

    public static void sendReport(Context context, JSONObject report) {
        new Thread(new UdpSendTask(PacketType.REPORT.name(), report.toString().getBytes())).start();
    }

    // Starts DownloadService again with the message.
    public static void restartDownload(Context context, PushMessage msg) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(DownloadService.strings[7], msg);
        context.startService(intent);
    }

    // Starts the push service again, registering the app key.
    public static void restartService(Context context, String appKey) {
        Intent intent = new Intent(context, PushService.class);
        intent.setAction(PushService.strings[130]);
        intent.putExtra(PushService.strings[47], appKey);
        context.startService(intent);
    }

    public static void restartService(Context context) {
        restartService(context, PushContext.appKey);
    }

    public static boolean isPushStopped(Context context) {
        return PreferenceUtil.getString(context, PushService.strings[13], PushService.strings[24])
                .equals(PushService.strings[4]);
    }
}
