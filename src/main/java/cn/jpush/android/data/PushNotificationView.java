/*
 * Lays out a close button above a WebView that fills the rest of a vertical LinearLayout, for
 * showing a message's page. load() sets JavaScript and the cache mode before loading the url, so
 * they apply to that page. setActionListener attaches the caller's handler to the button.
 * destroy() removes both views and destroys the WebView; load must not be called after it.
 */
package cn.jpush.android.data;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

// The page of a message shown below a close button, when the message is not full screen.
public class PushNotificationView extends LinearLayout {
    final PushMessage message;
    final Button closeButton;
    WebView webView;

    public PushNotificationView(Context context, PushMessage message) {
        super(context);
        this.message = message;
        setOrientation(VERTICAL);
        closeButton = new Button(context);
        closeButton.setText(android.R.string.cancel);
        webView = new WebView(context);
        addView(closeButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void load(String url, boolean cacheEnabled, boolean javaScriptEnabled) {
        webView.getSettings().setJavaScriptEnabled(javaScriptEnabled);
        // With cacheEnabled false, LOAD_NO_CACHE makes every load fetch from the network.
        webView.getSettings().setCacheMode(cacheEnabled ? android.webkit.WebSettings.LOAD_DEFAULT
                : android.webkit.WebSettings.LOAD_NO_CACHE);
        webView.loadUrl(url);
    }

    public void setActionListener(View.OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    public void destroy() {
        removeAllViews();
        webView.destroy();
    }
}
