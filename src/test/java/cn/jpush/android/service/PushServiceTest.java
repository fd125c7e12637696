/*
 * Checks two lifecycle rules of PushService under Robolectric. A start without the app's key
 * leaves no connection: the handle and session stay 0, the server receives nothing, and the
 * service stops itself. Commands offered to pendingQueue can be read back, in order, through
 * CommandQueue after the service is destroyed and created again.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import cn.jpush.android.standin.PushServerStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // The app's key is its licence to the push service: an app without one gets no connection, however it starts the service.
    @Test
    public void serviceOfAnAppWithoutKeyDoesNotConnect() throws Exception {
        try (PushServerStandIn server = new PushServerStandIn(0, 0)) {
            // Host and ports are static on PushService and are pointed at the local server here.
            PushService.setServerPort(server.getQueryPort() - 10000);
            PushService.setHost("127.0.0.1");
            PushService.setPort(server.getPort());
            Intent start = new Intent(app, PushService.class);
            start.setAction(PushService.strings[130]);
            start.putExtra(PushService.strings[47], "any-key");
            ServiceController<PushService> controller = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
            // Ten seconds of main-looper time let delayed start-up work run. A connect thread, if
            // one was made, is joined so that its outcome is settled before the checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            PushService service = controller.get();
            if (service.connectThread != null) {
                service.connectThread.join(5000);
            }
            // A zero handle and zero session show that no connection was opened or registered.
            assertEquals(0, service.connectionHandle);
            assertEquals(0, service.sessionId);
            // No packet reached the server within 500 ms.
            assertTrue(server.await("", 1, 500).isEmpty());
            assertTrue(shadowOf(service).isStoppedBySelf());
            controller.destroy();
        }
    }

    @Test
    public void queuedCommandsSurviveTheServiceRestart() {
        ServiceController<PushService> controller = Robolectric.buildService(PushService.class).create();
        // The commands are placed straight into pendingQueue without being sent.
        controller.get().pendingQueue.offer("command-1");
        controller.get().pendingQueue.offer("command-2");
        controller.destroy();
        // The second create is the restart; the stored rows are then read through CommandQueue,
        // and the cursor is closed by the try block.
        Robolectric.buildService(PushService.class).create();

        List<String> stored = new ArrayList<String>();
        try (Cursor cursor = CommandQueue.query(app)) {
            while (cursor.moveToNext()) {
                stored.add(cursor.getString(cursor.getColumnIndex("command")));
            }
        }
        // Both commands come back once each, in the order they were queued.
        assertEquals(2, stored.size());
        assertEquals("command-1", stored.get(0));
        assertEquals("command-2", stored.get(1));
    }
}
