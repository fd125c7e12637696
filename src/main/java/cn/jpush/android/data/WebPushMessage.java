package cn.jpush.android.data;

// A page that PushActivity shows: its address and, once fetched, its local copy.
public class WebPushMessage extends PushMessage {
    private static final long serialVersionUID = 1L;

    public String url;
    public String localPath;

    @Override
    public String getUrl() {
        return url;
    }
}
