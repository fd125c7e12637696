package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.PushContext;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.ui.PushActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiverAndReportTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tappedNotificationOpensItsMessage() {
        PushMessage msg = new PushMessage();
        msg.messageId = "tap-1";
        new PushReceiver().onReceive(app, new Intent().putExtra(DownloadService.strings[7], msg));
        Intent opened = shadowOf(app).getNextStartedActivity();
        // every hidden extra key is the same empty string in this build
        assertEquals(PushActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("tap-1", ((PushMessage) opened.getSerializableExtra(DownloadService.strings[7])).messageId);
    }

    // A tap on a notification of the builder path carries no message: the app gets it as it would without PushReceiver.
    // NotificationHelper's hidden action and package key are the empty string in this build.
    @Test
    public void tapWithoutAMessageGoesOnToTheApp() {
        new PushReceiver().onReceive(app, new Intent("tap-2").putExtra("", app.getPackageName()));
        Intent forwarded = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("", forwarded.getAction());
        assertTrue(forwarded.hasCategory(app.getPackageName()));
        assertEquals(app.getPackageName(), forwarded.getStringExtra(""));
    }

    // A report that the network does not take is kept for later.
    @Test
    public void reportThatCannotBeSentIsKept() throws Exception {
        PushContext.appContext = app;
        ServiceInterface.setSecondaryHost("127.0.0.1");
        ServiceInterface.setSecondaryPort(0);
        ServiceInterface.reportAction("report-1", 1000, app);
        boolean kept = false;
        for (int tries = 0; tries < 50 && !kept; tries++) {
            Thread.sleep(100);
            JSONArray reports = new JSONArray(app.getSharedPreferences("push_reports", Context.MODE_PRIVATE)
                    .getString("pending", "[]"));
            for (int index = 0; index < reports.length(); index++) {
                kept |= reports.getJSONObject(index).getString("content").contains("\"msg_id\":\"report-1\"");
            }
        }
        assertTrue(kept);
    }
}
