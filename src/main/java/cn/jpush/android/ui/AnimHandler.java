/*
 * Handles RichPushView close-icon messages on the main looper, so the icon changes on the UI
 * thread whichever thread posted. Message codes other than 0 and 4 fall through and are ignored.
 */
package cn.jpush.android.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Shows the close icon (message 0) and hides it again (message 4).
final class AnimHandler extends Handler {
    private final RichPushView view;

    AnimHandler(RichPushView view) {
        super(Looper.getMainLooper());
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            RichPushView.showCloseIcon(view);
        } else if (msg.what == 4) {
            RichPushView.hideCloseIcon(view);
        }
    }
}
