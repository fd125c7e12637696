package cn.jpush.android.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jpush.android.data.PushMessage;

// Keeps the links of a message's page inside the page's view.
final class PushWebViewClient extends WebViewClient {
    PushWebViewClient(PushMessage message) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
