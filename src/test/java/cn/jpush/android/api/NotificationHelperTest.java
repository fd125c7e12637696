/*
 * Robolectric tests of NotificationHelper. One builds notifications from a message and checks the
 * title, text, ticker, flags, defaults, icon and the kind of pending intent. The other checks how
 * notification ids depend on the message id, the offset and the group key.
 */
package cn.jpush.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import cn.jpush.android.PushContext;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.zip.JPushUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a message with a title and ticker text; each test sets the remaining fields it needs.
     */
    private PushMessage message(String id) {
        PushMessage msg = new PushMessage();
        msg.messageId = id;
        msg.title = "Title";
        msg.tickerText = "Text";
        return msg;
    }

    @Test
    public void notificationIsBuiltWithTitleTextAndIntent() {
        // appContext is set to the test application before any SDK call in this test.
        PushContext.appContext = app;
        PushMessage msg = message("n-1");
        msg.iconType = 0;
        // notifyFlags 1 with priority 1 gives auto-cancel and sound only, as the asserts below
        // check.
        msg.notifyFlags = 1;
        msg.priority = 1;
        Intent intent = JPushUtils.buildMessageIntent(app, msg, false);
        Notification notification = NotificationHelper.buildNotification(app, 7, intent, msg, false, false);

        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals("Text", notification.tickerText);
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags);
        assertEquals(Notification.DEFAULT_SOUND, notification.defaults);
        assertEquals(17301647, notification.icon);
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        // The tap intent carries the whole message as a Serializable extra, so its id comes back
        // intact.
        assertEquals("n-1", ((PushMessage) shadowOf(notification.contentIntent).getSavedIntent()
                .getSerializableExtra("")).messageId);

        // notifyFlags 2, priority 0 and a final argument of true give a no-clear notification with
        // all defaults and a broadcast pending intent instead of an activity one.
        msg.notifyFlags = 2;
        msg.priority = 0;
        Notification ongoing = NotificationHelper.buildNotification(app, 8, intent, msg, false, true);
        assertEquals(Notification.FLAG_NO_CLEAR, ongoing.flags);
        assertEquals(Notification.DEFAULT_ALL, ongoing.defaults);
        assertTrue(shadowOf(ongoing.contentIntent).isBroadcastIntent());
    }

    @Test
    public void notificationIdsFollowTheGroupAndTheOffset() {
        PushMessage first = message("n-2");
        PushMessage second = message("n-3");
        // Different message ids give different notification ids, and a different offset changes
        // the id as well.
        assertNotEquals(NotificationHelper.getNotificationId(first, 0), NotificationHelper.getNotificationId(second, 0));
        assertNotEquals(NotificationHelper.getNotificationId(first, 0), NotificationHelper.getNotificationId(first, 1));
        first.groupKey = "group";
        second.groupKey = "group";
        // A shared group key gives one id, so a later message of the group replaces the earlier
        // notification.
        assertEquals(NotificationHelper.getNotificationId(first, 0), NotificationHelper.getNotificationId(second, 0));
        // A message whose id is empty gets id 0 at offset 0.
        assertEquals(0, NotificationHelper.getNotificationId(message(""), 0));
    }
}
