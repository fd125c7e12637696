package cn.jpush.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jpush.android.data.PushMessage;
import cn.jpush.android.data.WebPushMessage;

// Keeps the links of a message's page inside the page's view while they stay on the page's own site, the one that
// the page's script bridge is for; a link to another site opens outside the view.
final class PushWebViewClient extends WebViewClient {
    private final PushMessage message;

    PushWebViewClient(PushMessage message) {
        this.message = message;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (sameSite(url, message.getUrl())
                || message instanceof WebPushMessage && sameSite(url, ((WebPushMessage) message).localPath)) {
            view.loadUrl(url);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.getContext().startActivity(intent);
        }
        return true;
    }

    private static boolean sameSite(String url, String page) {
        if (page == null) {
            return false;
        }
        Uri link = Uri.parse(url);
        Uri own = Uri.parse(page);
        return TextUtils.equals(link.getScheme(), own.getScheme()) && TextUtils.equals(link.getAuthority(), own.getAuthority());
    }
}
