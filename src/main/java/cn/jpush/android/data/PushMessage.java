package cn.jpush.android.data;

import android.content.Context;

import cn.jpush.android.zip.CryptoUtils;
import cn.jpush.android.zip.HttpUtil;
import cn.jpush.android.zip.PathUtils;
import cn.jpush.android.zip.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;

// A push message as every part of the SDK passes it around; it travels in intent extras.
public class PushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    public String messageId;
    public String senderId;
    public String appPackage;
    public String packageName;
    public String title;
    public String message;
    public String tickerText;
    public String tag;
    public String groupKey;
    public String extras;
    public String extraData;
    public String actionType;
    public int contentType;
    public int channel;
    public int showType;
    public int status;
    public int source;
    public int priority;
    public int iconType;
    public int notifyFlags;
    public boolean isCustom;
    public boolean delivered;
    public boolean fullScreen;
    public boolean openActivity;
    public boolean useDefaults;
    public boolean notifyEnabled;
    public long scheduleTime = -1;

    public String iconUrl;
    public boolean iconFetched;
    public String bigPicUrl;
    public String bigPicPath;
    public boolean bigPicFetched;
    public String extraUrl;
    public String extraPath;
    public String attachmentUrl;
    public ArrayList<String> extraEntries;
    public ArrayList<PushMessage> listItems;

    public String downloadUrl;
    public String md5;
    public String filePath;
    public boolean cancelled;
    public boolean needReport;
    public boolean restartable;
    public int retryCount;
    public int remainingRetries = -1;

    public boolean isAppType() {
        return this instanceof AppDownloadInfo;
    }

    public boolean isWebType() {
        return this instanceof WebPushMessage;
    }

    public boolean isFileType() {
        return !isAppType() && !isWebType() && !StringUtils.isEmpty(downloadUrl);
    }

    public boolean hasDetail() {
        return this instanceof PushMessageDetail;
    }

    public boolean isOpenActivity() {
        return openActivity;
    }

    public boolean isNotification() {
        return notifyEnabled;
    }

    public boolean hasExtraData() {
        return !StringUtils.isEmpty(extraData);
    }

    // An app goes to the download folder, a page's files to the message's folder, any other file to the resources.
    public boolean isDownloadDirType() {
        return isAppType();
    }

    public boolean isMessageDirType() {
        return isWebType();
    }

    public boolean isResourceDirType() {
        return isFileType();
    }

    public String getUrl() {
        return downloadUrl;
    }

    public String getMd5() {
        return md5;
    }

    public String getFilePath() {
        return filePath;
    }

    // The key that tells a repeated message from a new one.
    public String getMessageKey() {
        return appPackage + "/" + messageId;
    }

    // A notification message is shown as it is: PushService calls this only when isNotification() holds.
    public static PushMessage asNotification(PushMessage msg) {
        return msg;
    }

    // Fetches the icon at iconUrl into the message's cache folder; null when that fails.
    public static PushMessage prepareMessage(Context context, PushMessage msg) {
        byte[] icon = HttpUtil.fetchBytes(msg.iconUrl, 3, 1000L, 10);
        if (icon == null || !CryptoUtils.verifyAndSave(PathUtils.getCachePath(context, msg.messageId)
                + CryptoUtils.hash(msg.iconUrl), icon, context)) {
            return null;
        }
        return msg;
    }
}
