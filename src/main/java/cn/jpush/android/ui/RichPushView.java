/*
 * Builds the full-screen page view for a rich push message: a thin horizontal progress bar and a
 * WebView, with JavaScript on, zoom allowed and caching off, in a RelativeLayout. The WebView gets
 * a JsBridge for the message, a ProgressChromeClient that drives the bar, a PushWebViewClient and
 * a WebTouchListener. setCloseListener adds a close icon in the top-right corner, and AnimHandler
 * messages together with showCloseIcon and hideCloseIcon set whether it is visible. release tears
 * the WebView down and nulls the fields, after which loadUrl and the icon helpers do nothing.
 */
package cn.jpush.android.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.jpush.android.data.PushMessage;
import cn.jpush.android.zip.JPushUtils;
import cn.jpush.android.zip.Logger;

import java.io.IOException;
import java.io.InputStream;

public final class RichPushView extends RelativeLayout {
    private final Context context;
    private WebView webView;
    ImageView floatIcon;
    AnimHandler animHandler;
    OnTouchListener touchListener;
    private static final String[] strings = new String[] {decode(""), decode(""), decode(""), decode("")};

    // String constants are stored XOR-masked and unmasked when the class loads.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 4;
                    break;
                case 1:
                    mask = 103;
                    break;
                case 2:
                    mask = 88;
                    break;
                case 3:
                    mask = 81;
                    break;
                default:
                    mask = 113;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    public RichPushView(Context context, PushMessage message) {
        super(context);
        this.touchListener =  new WebTouchListener(this);
        this.animHandler = new AnimHandler(this);
        this.context = context;
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 100 matches the 0 to 100 page progress that WebView reports.
        progressBar.setMax(100);
        progressBar.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, JPushUtils.dipToPx(context, 5.0F)));
        this.webView = new WebView(context);
        this.webView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.webView.setScrollbarFadingEnabled(true);
        this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName(RichPushView.strings[1]);
        settings.setSupportZoom(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Page scripts reach the JsBridge object under the name in strings[2], which works only
        // because JavaScript is enabled above.
        this.webView.addJavascriptInterface(new JsBridge(context, message), RichPushView.strings[2]);
        this.webView.setWebChromeClient(new ProgressChromeClient(progressBar));
        this.webView.setWebViewClient(new PushWebViewClient(message));
        this.webView.setOnTouchListener(this.touchListener);
        this.addView(progressBar, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, JPushUtils.dipToPx(context, 5.0F)));
        this.addView(this.webView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCloseListener(OnClickListener listener) {
        Logger.debug();
        this.floatIcon = new ImageView(this.context);
        // The labeled block lets a failed asset read skip adding the icon and still reach the
        // listener step below; floatIcon is already non-null then, so the listener goes on an icon
        // that is never added to the layout.
        addIcon: {
            InputStream stream;
            try {
                stream = this.context.getResources().getAssets().open(RichPushView.strings[3]);
            }
            catch(IOException e) {
                break addIcon;
            }

            // BitmapDrawable decodes the stream when it is constructed, so closing the stream next
            // keeps the image; INVISIBLE hides the icon until the handler shows it.
            this.floatIcon.setImageDrawable(new BitmapDrawable(stream));
            this.floatIcon.setVisibility(View.INVISIBLE);
            try {
                stream.close();
            }
            catch(IOException e) {
                break addIcon;
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(JPushUtils.dipToPx(this.context, 40.0F), JPushUtils.dipToPx(this.context, 40.0F));
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            this.addView(this.floatIcon, params);
            // Message 0 starts the handler's icon sequence; showCloseIcon later removes it along
            // with any pending message 4.
            this.animHandler.sendEmptyMessage(0);
        }

        if(this.floatIcon != null) {
            this.floatIcon.setOnClickListener(listener);
        }
    }

    public void loadUrl(String url) {
        // webView is null after release, so later calls are ignored.
        if(this.webView != null) {
            new StringBuilder(RichPushView.strings[0]).append(url).toString();
            Logger.debug();
            this.webView.loadUrl(url);
        }
    }

    public void release() {
        // Destroying the WebView frees its resources, and nulling the fields makes loadUrl,
        // showCloseIcon and hideCloseIcon return early afterwards.
        this.removeAllViews();
        if(this.webView != null) {
            this.webView.removeAllViews();
            this.webView.destroy();
            this.webView = null;
        }

        if(this.floatIcon != null) {
            this.floatIcon = null;
        }
    }

    // Shows the close icon and queues a delayed handler message.
    static void showCloseIcon(RichPushView view) {
        if(view.floatIcon == null) {
            return;
        }

        // Clearing pending 4 and 0 means the new message 4, due 2000 ms later, replaces any
        // earlier one, so repeated calls keep pushing the delay back.
        view.animHandler.removeMessages(4);
        view.animHandler.removeMessages(0);
        view.floatIcon.setVisibility(View.GONE);
        view.floatIcon.setVisibility(View.VISIBLE);
        view.animHandler.sendEmptyMessageDelayed(4, 2000L);
    }

    static void hideCloseIcon(RichPushView view) {
        if(view.floatIcon == null) {
            return;
        }

        // INVISIBLE keeps the icon's space in the layout, so hiding it does not shift other views.
        view.floatIcon.setVisibility(View.INVISIBLE);
    }
}
