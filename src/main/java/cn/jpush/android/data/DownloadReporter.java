package cn.jpush.android.data;

import android.content.Context;

import cn.jpush.android.service.ServiceInterface;

import org.json.JSONException;
import org.json.JSONObject;

// Reports an app that was downloaded: which package, and where it came from.
public final class DownloadReporter {
    static final int DOWNLOADED = 1013;

    public static void report(Context context, PushMessage msg, String packageName, String source) {
        try {
            ServiceInterface.sendReport(context, ServiceInterface.actionReport(msg.messageId, DOWNLOADED)
                    .put("package", packageName).put("source", source));
        } catch (JSONException e) {
            // a report that cannot be built is not sent
        }
    }
}
