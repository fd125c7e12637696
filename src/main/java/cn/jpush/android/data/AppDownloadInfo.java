/*
 * Adds to PushMessage the fields MessageParser reads for an app message; hasSource records whether
 * the source key was present.
 */
package cn.jpush.android.data;

// An app to download and install.
public class AppDownloadInfo extends PushMessage {
    private static final long serialVersionUID = 1L;

    public String appId;
    public int appVersion;
    public String source;
    public boolean hasSource;
    public boolean notifyOnComplete;
    public boolean installOnComplete;
}
