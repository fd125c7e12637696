package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import cn.jpush.android.PushContext;
import cn.jpush.android.data.PushMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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

    // A file server on loopback that answers each request with 404 and keeps the request lines.
    private static Thread serveNotFound(ServerSocket server, List<String> requests) {
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                requests.add(in.readLine());
                while (!in.readLine().isEmpty()) {
                    // headers
                }
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                out.flush();
            } catch (Exception e) {
                requests.add(e.toString());
            }
        });
        thread.start();
        return thread;
    }

    @Test
    public void missingFileEndsInAFailureForTheMainThread() throws Exception {
        PushContext.appContext = app;
        // DownloadService starts only when the storage state is the one its hidden table names; that entry is empty here.
        ShadowEnvironment.setExternalStorageState("");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            List<String> requests = new ArrayList<String>();
            Thread serving = serveNotFound(server, requests);
            PushMessage msg = new PushMessage();
            msg.messageId = "download-1";
            msg.title = "A file";
            msg.downloadUrl = "http://127.0.0.1:" + server.getLocalPort() + "/files/missing.bin";
            Intent intent = new Intent(app, DownloadService.class).putExtra(DownloadService.strings[7], msg);

            DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
            service.onHandleIntent(intent);
            serving.join(5000);

            assertEquals("GET /files/missing.bin HTTP/1.1", requests.get(0));
            assertFalse(DownloadService.downloadQueue.contains(service.currentTask));
            // the failure (3: not found) waits for the main thread, where its status notification is shown
            assertTrue(service.handler.hasMessages(DownloadHandler.FAILED, service.currentTask));
        }
    }
}
