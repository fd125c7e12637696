/*
 * Drives one start of the push service end to end against a push server on loopback, and prints
 * what happened instead of asserting. It points PushService at the server, starts the service
 * through ServiceInterface.restartService as an app would, and lets the main looper run. It then
 * pushes two messages, runs the looper again, and prints the server's requests and the
 * notifications and broadcasts posted.
 */
package cn.jpush.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.service.PushService;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.standin.PushServerStandIn;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// The start: Robolectric plays the host, the app is the manifest's, and the stand-in server is on loopback.
// Run with: mvn -B test -Dtest=StartExample
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // try-with-resources closes the server when the test ends or a step throws.
        try (PushServerStandIn server = new PushServerStandIn(0, 0)) {
            PushService.setServerPort(server.getQueryPort() - 10000);
            PushService.setHost("127.0.0.1");
            PushService.setPort(server.getPort());

            // Android starts the service as the app asks it to: register the app's key.
            ServiceInterface.restartService(app);
            // Under Robolectric, startService only records the intent. The test takes that intent
            // and runs the service itself with create and startCommand.
            Intent start = shadowOf(app).getNextStartedService();
            ServiceController<PushService> service = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
            // Idling the main looper for 5 seconds runs the handlers and delayed work the start
            // posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // init runs after the service has started, so the printed key is what the manifest
            // supplies.
            System.out.println("app set up for push (PushContext.init): " + PushContext.init(app)
                    + ", app key: " + PushContext.appKey);

            // Both messages use kind 0; the second one's JSON marks it as custom.
            push(server, 0, 1, "Hello", "A notification", "{\"id\":\"1\"}");
            push(server, 0, 2, "Custom", "A custom message", "{\"id\":\"2\",\"type\":\"custom\"}");
            // A second idle lets the service handle the pushed messages before the counts are
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

            System.out.println("requests the server got: " + server.requests());
            System.out.println("notifications posted: "
                    + shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                            .getAllNotifications().size());
            System.out.println("broadcasts sent: " + shadowOf(app).getBroadcastIntents().size());
            // The service is destroyed before the server closes.
            service.destroy();
        }
    }

    private static void push(PushServerStandIn server, int kind, int id, String title, String content, String text) {
        try {
            // A failed send is printed rather than thrown, so the rest of the run continues.
            server.sendMessage(kind, id, title, content, text);
            System.out.println("pushed message " + id);
        } catch (IOException e) {
            System.out.println("message " + id + " not pushed: " + e.getMessage());
        }
    }
}
