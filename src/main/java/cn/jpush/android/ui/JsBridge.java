/*
 * Exposed to a WebView's JavaScript. Only the methods marked @JavascriptInterface can be called
 * from the page, and each call acts on the context and message the bridge was built with.
 */
package cn.jpush.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import cn.jpush.android.data.PushMessage;
import cn.jpush.android.service.ServiceInterface;

// What the page's script may ask of its message: close the page, open a link, download the message's file.
final class JsBridge {
    private final Context context;
    private final PushMessage message;

    JsBridge(Context context, PushMessage message) {
        this.context = context;
        this.message = message;
    }

    @JavascriptInterface
    public void close() {
        // Only an Activity can be finished, so from any other context close does nothing.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    @JavascriptInterface
    public void open(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets the context start the viewer even when it is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void download() {
        // The download goes through DownloadService with this bridge's own message.
        ServiceInterface.restartDownload(context, message);
    }
}
