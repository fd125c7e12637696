/*
 * Robolectric test that loads each listed class by name with initialization turned on, so each
 * static initializer runs. An initializer that throws fails the test, and the name assertion
 * confirms the class found is the one asked for.
 */
package cn.jpush.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HiddenTablesTest {
    // Every hidden string table is empty: each class that unmasks one must still load.
    @Test
    public void classesWithEmptyTablesLoad() throws Exception {
        String[] names = {"zip.JPushUtils", "api.NotificationHelper", "service.UdpPingTask", "service.UdpSendTask",
                "service.PushService", "service.DownloadService", "service.DownloadRunner", "ui.PushActivity"};
        for (String name : names) {
            // The true flag forces static initialization now, instead of waiting for the class's
            // first use.
            Class<?> loaded = Class.forName("cn.jpush.android." + name, true, getClass().getClassLoader());
            assertEquals("cn.jpush.android." + name, loaded.getName());
        }
    }
}
