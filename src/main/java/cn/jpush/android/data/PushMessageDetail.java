package cn.jpush.android.data;

import java.util.ArrayList;

// A message with a payload for the app, the screen it opens and the resources it brings.
public class PushMessageDetail extends PushMessage {
    private static final long serialVersionUID = 1L;

    public String payload = "";
    public String targetUri = "";
    public ArrayList<String> resourceUrls = new ArrayList<String>();
}
