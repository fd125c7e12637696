/*
 * Main-looper handler for PushActivity. Codes 2 and 3 show the page in place. Codes 4 and 5 hand
 * the same message to ListViewActivity and end this activity.
 */
package cn.jpush.android.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// PushActivity's messages: 2 and 3 show the message's page, 4 and 5 its list.
final class PushHandler extends Handler {
    private final PushActivity activity;

    PushHandler(PushActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 2:
            case 3:
                PushActivity.showContent(activity);
                break;
            case 4:
            case 5:
                Intent intent = new Intent(activity, ListViewActivity.class);
                // The message is passed as an extra keyed by PushActivity.strings[0].
                intent.putExtra(PushActivity.strings[0], activity.pushMessage);
                activity.startActivity(intent);
                // Finishing after startActivity means the list replaces this page, so Back does
                // not return to it.
                activity.finish();
                break;
            default:
                break;
        }
    }
}
