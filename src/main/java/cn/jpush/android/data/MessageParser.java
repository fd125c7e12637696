/*
 * Builds a PushMessage from a message's JSON text: the type key picks the subclass and fills its
 * own fields, then the fields shared by every type come from the JSON and from the caller's title
 * and content. Unparsable text, a missing or empty id, and an unknown type all give null.
 * handleSpecial skips parsing and passes the message straight to ServiceInterface.restartDownload.
 */
package cn.jpush.android.data;

import android.content.Context;

import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.zip.Logger;
import cn.jpush.android.zip.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Turns a message's JSON text into the right kind of PushMessage. The keys are this parser's own.
public final class MessageParser {
    static final String ID = "id";
    static final String TYPE = "type";
    static final String CUSTOM = "custom";
    static final String NOTIFICATION = "notification";
    static final String WEB = "web";
    static final String APP = "app";
    static final String FILE = "file";
    static final String DETAIL = "detail";

    // null when the text is not a message.
    public static PushMessage parse(Context context, String json, String title, String content) {
        JSONObject object;
        try {
            // Malformed text, and a NullPointerException from a null json, both end in the catch
            // below and give null.
            object = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            Logger.warn();
            return null;
        }
        // A missing id becomes "" and is rejected below, so every message returned has a non-empty
        // id.
        String messageId = object.optString(ID, "");
        if (StringUtils.isEmpty(messageId)) {
            return null;
        }
        // A missing type counts as a notification, so {"id":"7"} gives a plain PushMessage that is
        // shown.
        String type = object.optString(TYPE, NOTIFICATION);
        PushMessage msg;
        if (WEB.equals(type)) {
            WebPushMessage web = new WebPushMessage();
            web.url = object.optString("url", null);
            web.fullScreen = object.optBoolean("full_screen", false);
            // show_type defaults to 1 when absent.
            web.showType = object.optInt("show_type", 1);
            msg = web;
        } else if (APP.equals(type)) {
            AppDownloadInfo app = new AppDownloadInfo();
            app.appId = object.optString("app_id", null);
            app.appVersion = object.optInt("app_version", 0);
            app.packageName = object.optString("package", null);
            // Read before optString, because a missing source and one that yields null both leave
            // source null; only hasSource tells them apart.
            app.hasSource = object.has("source");
            app.source = object.optString("source", null);
            // An app message notifies on completion unless notify is false, and installs only when
            // install is true.
            app.notifyOnComplete = object.optBoolean("notify", true);
            app.installOnComplete = object.optBoolean("install", false);
            msg = app;
        } else if (DETAIL.equals(type)) {
            PushMessageDetail detail = new PushMessageDetail();
            detail.payload = object.optString("payload", "");
            detail.targetUri = object.optString("target", "");
            // The activity is opened only when target is a non-empty string: a missing target
            // leaves "" and openActivity false.
            detail.openActivity = !StringUtils.isEmpty(detail.targetUri);
            JSONArray resources = object.optJSONArray("resources");
            // The null check in the condition makes a missing or non-array resources key leave
            // resourceUrls empty.
            for (int index = 0; resources != null && index < resources.length(); index++) {
                detail.resourceUrls.add(resources.optString(index));
            }
            detail.useDefaults = true;
            msg = detail;
        } else if (CUSTOM.equals(type) || NOTIFICATION.equals(type) || FILE.equals(type)) {
            msg = new PushMessage();
            msg.isCustom = CUSTOM.equals(type);
        } else {
            return null;
        }
        msg.messageId = messageId;
        msg.appPackage = context.getPackageName();
        msg.title = title;
        msg.message = content;
        // The ticker repeats the content text.
        msg.tickerText = content;
        msg.senderId = object.optString("sender", null);
        msg.extras = object.optString("extras", null);
        msg.extraData = object.optString("extra_data", null);
        msg.downloadUrl = object.optString("download_url", null);
        msg.md5 = object.optString("md5", null);
        msg.iconUrl = object.optString("icon_url", null);
        msg.bigPicUrl = object.optString("big_pic_url", null);
        // The builder key defaults to channel 0.
        msg.channel = object.optInt("builder", 0);
        // Only a custom message is hidden: web, app and detail messages keep isCustom false, so
        // notifyEnabled is true for them.
        msg.notifyEnabled = !msg.isCustom;
        msg.notifyFlags = 1;
        return msg;
    }

    // A message whose content is the special word: its download starts without a notification.
    public static void handleSpecial(Context context, PushMessage msg) {
        ServiceInterface.restartDownload(context, msg);
    }
}
