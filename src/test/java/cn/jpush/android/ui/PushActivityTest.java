/*
 * Checks how PushActivity shows a WebPushMessage and reports it. Before each test a loopback UDP
 * socket is set as ServiceInterface's secondary host, and it is closed after the test. The open
 * helper sends a message through JPushUtils.openMessage, builds the started activity from the
 * recorded intent, and runs one second of main-looper time. A full-screen page loads into the
 * WebView of a RichPushView, a page that is not full screen uses a PushNotificationView, and both
 * send a report with result 1000. The web client keeps links on the page's own host inside the
 * view and hands other links to an ACTION_VIEW intent.
 */
package cn.jpush.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jpush.android.data.WebPushMessage;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.zip.JPushUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DatagramSocket reportServer;

    @Before
    public void listenForReports() throws Exception {
        // Port 0 gives a free port, and the five-second timeout makes nextReport fail rather than
        // block when no report arrives.
        reportServer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        reportServer.setSoTimeout(5000);
        // Host and port are static on ServiceInterface, so the activity's reports go to this
        // socket.
        ServiceInterface.setSecondaryHost("127.0.0.1");
        ServiceInterface.setSecondaryPort(reportServer.getLocalPort());
    }

    @After
    public void close() {
        reportServer.close();
    }

    private PushActivity open(boolean fullScreen) {
        WebPushMessage msg = new WebPushMessage();
        msg.messageId = "page-1";
        msg.url = "http://127.0.0.1:1/page.html";
        msg.fullScreen = fullScreen;
        msg.showType = 1;
        JPushUtils.openMessage(app, msg);
        // The started intent is taken from the shadow application, and the activity is built from
        // it so its views can be read.
        Intent intent = shadowOf(app).getNextStartedActivity();
        PushActivity activity = Robolectric.buildActivity(PushActivity.class, intent).setup().get();
        // One second of main-looper time lets delayed main-thread work run before the views are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /**
     * Receives one datagram of at most 1024 bytes and parses the JSON from its first brace onward,
     * skipping any bytes before it; it throws a SocketTimeoutException after five seconds without
     * a report.
     */
    private JSONObject nextReport() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        reportServer.receive(packet);
        String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
        return new JSONObject(text.substring(text.indexOf('{')));
    }

    @Test
    public void fullScreenPageShowsInTheRichViewAndIsReported() throws Exception {
        PushActivity activity = open(true);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof RichPushView);
        WebView web = (WebView) activity.richView.getChildAt(1);
        assertEquals("http://127.0.0.1:1/page.html", shadowOf(web).getLastLoadedUrl());
        // A page message creates no download view.
        assertNull(activity.downloadView);
        JSONObject report = nextReport();
        assertEquals("page-1", report.getString("msg_id"));
        assertEquals(1000, report.getInt("result"));
    }

    // The page's script bridge stays with the message's own site: a link off it opens outside the view.
    @Test
    public void linkOffThePageSiteOpensOutsideTheView() {
        WebView web = (WebView) open(true).richView.getChildAt(1);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link on the same host and port loads inside the WebView and starts no activity.
        client.shouldOverrideUrlLoading(web, "http://127.0.0.1:1/next.html");
        assertEquals("http://127.0.0.1:1/next.html", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedActivity());
        // A link to another host leaves the WebView on its last page and starts an ACTION_VIEW
        // intent for that url instead.
        client.shouldOverrideUrlLoading(web, "http://other.example/page.html");
        assertEquals("http://127.0.0.1:1/next.html", shadowOf(web).getLastLoadedUrl());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://other.example/page.html", opened.getDataString());
    }

    @Test
    public void pageThatIsNotFullScreenShowsInTheNotificationView() throws Exception {
        PushActivity activity = open(false);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof cn.jpush.android.data.PushNotificationView);
        // Without full screen no rich view is made, but the page is still reported with result
        // 1000.
        assertNull(activity.richView);
        assertEquals(1000, nextReport().getInt("result"));
    }
}
