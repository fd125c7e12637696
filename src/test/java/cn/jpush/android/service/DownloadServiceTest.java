/*
 * Exercises the download path through DownloadService, DownloadRunner and DownloadCallback against
 * loopback sockets. The download helper starts a loopback HTTP server thread that answers one
 * request, and builds a PushMessage that points at it. It creates the service with Robolectric and
 * calls onHandleIntent directly, so the download runs on the test thread; the outcome is read from
 * the service's handler queue. One test runs DownloadRunner against a closed port and ends it
 * through its static ready flag. The last test hands a finished page to DownloadCallback and
 * follows it into PushActivity.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.jpush.android.PushContext;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.data.WebPushMessage;
import cn.jpush.android.ui.PushActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static final String NOT_FOUND = "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";

    // A file server on loopback that answers a request with the given reply and keeps the request lines.
    private static Thread serve(ServerSocket server, List<String> requests, String reply) {
        // Accepts a single connection, records the request line, reads headers up to the blank
        // line, then writes the canned reply. The socket closes with the try block. If the client
        // leaves before the blank line, readLine returns null, and the exception text lands in
        // requests instead.
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                requests.add(in.readLine());
                while (!in.readLine().isEmpty()) {
                    // headers
                }
                OutputStream out = socket.getOutputStream();
                out.write(reply.getBytes("UTF-8"));
                out.flush();
            } catch (Exception e) {
                requests.add(e.toString());
            }
        });
        thread.start();
        return thread;
    }

    // Runs DownloadService on a file that the loopback server answers with the given reply.
    private DownloadService download(String id, String reply, List<String> requests) throws Exception {
        // Sets the static application context before any service is built.
        PushContext.appContext = app;
        // DownloadService starts only when the storage state is the one its hidden table names; that entry is empty here.
        ShadowEnvironment.setExternalStorageState("");
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the one
        // request; the socket closes when the helper returns.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread serving = serve(server, requests, reply);
            PushMessage msg = new PushMessage();
            msg.messageId = id;
            msg.title = "A file";
            msg.downloadUrl = "http://127.0.0.1:" + server.getLocalPort() + "/files/" + id + ".bin";
            // The message rides as a serializable extra under the key at index 7 of
            // DownloadService.strings.
            Intent intent = new Intent(app, DownloadService.class).putExtra(DownloadService.strings[7], msg);

            // create() only builds the service; onHandleIntent is called by hand so the download
            // runs to its end on this thread, and the join waits at most five seconds for the
            // server thread.
            DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
            service.onHandleIntent(intent);
            serving.join(5000);
            return service;
        }
    }

    @Test
    public void missingFileEndsInAFailureForTheMainThread() throws Exception {
        List<String> requests = new ArrayList<String>();
        DownloadService service = download("missing", NOT_FOUND, requests);
        // The first recorded line shows that the service asked for the file's path with a plain
        // HTTP/1.1 GET.
        assertEquals("GET /files/missing.bin HTTP/1.1", requests.get(0));
        // A failed task no longer sits in the shared downloadQueue.
        assertFalse(DownloadService.downloadQueue.contains(service.currentTask));
        // the failure (3: not found) waits for the main thread, where its status notification is shown
        assertTrue(service.handler.hasMessages(DownloadHandler.FAILED, service.currentTask));
    }

    // A file sent in chunks, with no length, fails the download rather than the download's thread.
    @Test
    public void fileOfNoGivenLengthEndsInAFailure() throws Exception {
        // The chunked body carries five bytes but no Content-Length header.
        DownloadService service = download("chunked", "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n"
                + "5\r\nhello\r\n0\r\n\r\n", new ArrayList<String>());
        assertTrue(service.handler.hasMessages(DownloadHandler.FAILED, service.currentTask));
    }

    // A file whose requests keep failing counts its tries down from a real count, so that the download ends.
    @Test
    public void failingRequestsCountDownTheirTries() throws Exception {
        ShadowEnvironment.setExternalStorageState("");
        int closedPort;
        // The socket is opened only to learn a free port and is closed at once, so connections to
        // that port are refused.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = server.getLocalPort();
        }
        PushMessage msg = new PushMessage();
        msg.messageId = "refused";
        msg.downloadUrl = "http://127.0.0.1:" + closedPort + "/files/refused.bin";
        List<Integer> failures = new ArrayList<Integer>();
        // The listener records failure codes only; success and progress are ignored.
        DownloadListener listener = new DownloadListener() {
            public void onDownloaded(String path, boolean resumed) {
            }

            public void onFailed(int code) {
                failures.add(code);
            }

            public void onProgress(long done, long total) {
            }
        };
        // Only the constructor is called, on a separate thread, so the test can poll the message
        // and later join it.
        Thread downloading = new Thread(() -> new DownloadRunner(app, msg, new Bundle(), listener, 0));
        downloading.start();
        // Polls every 10 ms, for about five seconds at most, until remainingRetries leaves the -1
        // of a new message.
        for (int waited = 0; waited < 500 && msg.remainingRetries == -1; waited++) {
            Thread.sleep(10);
        }
        assertTrue(msg.remainingRetries > 0);
        // the runner's own stop switch ends the waiting tries
        DownloadRunner.ready = false;
        downloading.join(10000);
        // ready is static, so it is set back to true for later tests.
        DownloadRunner.ready = true;
        // The first failure reported for a refused connection has code 1.
        assertEquals(1, (int) failures.get(0));
    }

    // A downloaded page opens from its local copy.
    @Test
    public void downloadedPageShowsFromItsLocalCopy() throws Exception {
        PushContext.appContext = app;
        // The temporary file is the downloaded page; it stays empty, since only the loaded path is
        // checked.
        File page = File.createTempFile("page", ".html");
        WebPushMessage msg = new WebPushMessage();
        msg.messageId = "page-2";
        msg.url = "http://127.0.0.1:1/page.html";
        msg.fullScreen = true;
        msg.showType = 1;
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // currentTask is set directly, without onHandleIntent, so no network request is made.
        service.currentTask = msg;
        new DownloadCallback(service, true, 1).onDownloaded(page.getPath(), false);
        // Idling runs whatever the callback left on the main looper before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        PushActivity activity = Robolectric.buildActivity(PushActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The content view's first child is the rich view, and that view's second child is the
        // WebView.
        ViewGroup rich = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The WebView loaded the local file's path rather than the message's url.
        assertEquals(page.getPath(), shadowOf((WebView) rich.getChildAt(1)).getLastLoadedUrl());
    }
}
