/*
 * Checks how MessageParser.parse turns a JSON text into a PushMessage or one of its subclasses,
 * chosen by the "type" field. Each test goes through the parse helper and then reads the fields
 * and type checks of the result. With no type the result is a plain PushMessage that counts as a
 * notification. "web", "app" and "detail" give WebPushMessage, AppDownloadInfo and
 * PushMessageDetail. Empty, null and malformed text, JSON without an id, and an unknown type all
 * give null.
 */
package cn.jpush.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageParserTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Title and content come from the caller, not from the JSON, so every parsed message carries
     * "Title" and "Content" whatever the text holds.
     */
    private PushMessage parse(String json) {
        return MessageParser.parse(context, json, "Title", "Content");
    }

    @Test
    public void notificationMessage() {
        // extras is a JSON object written as a string, and builder 2 ends up in channel; with no
        // type the message is a notification, neither custom nor a file.
        PushMessage msg = parse("{\"id\":\"m1\",\"builder\":2,\"extras\":\"{}\"}");
        assertEquals(PushMessage.class, msg.getClass());
        assertEquals("m1", msg.messageId);
        assertEquals("Title", msg.title);
        assertEquals("Content", msg.message);
        // appPackage comes from the context's package name, not from the JSON.
        assertEquals(context.getPackageName(), msg.appPackage);
        assertEquals(2, msg.channel);
        assertTrue(msg.isNotification());
        assertFalse(msg.isCustom);
        assertFalse(msg.isFileType());
    }

    @Test
    public void customMessage() {
        PushMessage msg = parse("{\"id\":\"m2\",\"type\":\"custom\"}");
        assertTrue(msg.isCustom);
        assertFalse(msg.isNotification());
    }

    @Test
    public void fileMessage() {
        // A file message also falls under the resource directory type, and download_url and md5
        // come back through getUrl and getMd5.
        PushMessage msg = parse("{\"id\":\"m3\",\"type\":\"file\",\"download_url\":\"http://127.0.0.1/f\",\"md5\":\"ab\"}");
        assertTrue(msg.isFileType());
        assertTrue(msg.isResourceDirType());
        assertEquals("http://127.0.0.1/f", msg.getUrl());
        assertEquals("ab", msg.getMd5());
    }

    @Test
    public void webMessage() {
        // full_screen true sets fullScreen, and the parsed web message has showType 1 although the
        // JSON gives none.
        PushMessage msg = parse("{\"id\":\"m4\",\"type\":\"web\",\"url\":\"http://127.0.0.1/p\",\"full_screen\":true}");
        assertTrue(msg instanceof WebPushMessage);
        assertTrue(msg.isWebType());
        assertTrue(msg.isMessageDirType());
        assertTrue(msg.fullScreen);
        assertEquals(1, msg.showType);
        assertEquals("http://127.0.0.1/p", msg.getUrl());
    }

    @Test
    public void appMessage() {
        // An app message is a download-directory type and not a file type; app_version becomes the
        // int appVersion, a given source sets hasSource, and here notifyOnComplete and
        // installOnComplete both come out true.
        AppDownloadInfo msg = (AppDownloadInfo) parse("{\"id\":\"m5\",\"type\":\"app\",\"app_id\":\"org.example\","
                + "\"app_version\":3,\"source\":\"store\",\"install\":true,\"download_url\":\"http://127.0.0.1/a.apk\"}");
        assertTrue(msg.isAppType());
        assertTrue(msg.isDownloadDirType());
        assertFalse(msg.isFileType());
        assertEquals("org.example", msg.appId);
        assertEquals(3, msg.appVersion);
        assertTrue(msg.hasSource);
        assertEquals("store", msg.source);
        assertTrue(msg.notifyOnComplete);
        assertTrue(msg.installOnComplete);
    }

    @Test
    public void detailMessage() {
        // A target makes isOpenActivity true, useDefaults comes out true, and each resources entry
        // becomes one resourceUrls item.
        PushMessageDetail msg = (PushMessageDetail) parse("{\"id\":\"m6\",\"type\":\"detail\",\"payload\":\"p\","
                + "\"target\":\"app://screen\",\"resources\":[\"a.png\",\"b.css\"]}");
        assertTrue(msg.hasDetail());
        assertTrue(msg.isOpenActivity());
        assertTrue(msg.useDefaults);
        assertEquals("p", msg.payload);
        assertEquals(2, msg.resourceUrls.size());
        // The same type without a target does not open an activity.
        assertFalse(((PushMessageDetail) parse("{\"id\":\"m7\",\"type\":\"detail\"}")).isOpenActivity());
    }

    @Test
    public void textThatIsNoMessage() {
        // Each of these returns null rather than throwing: empty text, null, text that is not
        // JSON, JSON without an id, and an unknown type.
        assertNull(parse(""));
        assertNull(parse(null));
        assertNull(parse("not json"));
        assertNull(parse("{\"type\":\"web\"}"));
        assertNull(parse("{\"id\":\"m8\",\"type\":\"other\"}"));
    }

    @Test
    public void repeatKeyTellsRepeatsFromNewMessages() {
        // Here the key follows the id and not the type: two texts with id m9 give equal keys
        // although one is custom, while m10 gives a different key.
        assertEquals(parse("{\"id\":\"m9\"}").getMessageKey(), parse("{\"id\":\"m9\",\"type\":\"custom\"}").getMessageKey());
        assertNotEquals(parse("{\"id\":\"m9\"}").getMessageKey(), parse("{\"id\":\"m10\"}").getMessageKey());
    }
}
