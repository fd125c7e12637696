/*
 * Checks helper rules in the zip package and the settings they feed. These are PreferenceUtil's
 * typed reads and writes, its sequence counter and loadSettings, ZipUtil's byte fields and
 * inflating, and FileChecker's md5 match. All tests share one Robolectric application's
 * preferences. The settings test saves and restores the static PushService fields it changes.
 */
package cn.jpush.android.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.jpush.android.service.PushService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilityRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    // Every hidden key is "": a string, an int and a long land on one key, and no read throws.
    @Test
    public void preferenceTypesMeetOnOneKey() {
        // A non-numeric string under the key makes the int and long reads fall back to their
        // default of 7 instead of throwing.
        PreferenceUtil.putString(context, "", "app-key");
        assertEquals(7, PreferenceUtil.getInt(context, "", 7));
        assertEquals(7L, PreferenceUtil.getLong(context, "", 7L));
        // A stored int reads back as the string "42" and as the long 42.
        PreferenceUtil.putInt(context, "", 42);
        assertEquals("42", PreferenceUtil.getString(context, "", "none"));
        assertEquals(42L, PreferenceUtil.getLong(context, "", 0L));
        // 2^40 does not fit in an int, yet its string form parses back to the same long.
        PreferenceUtil.putLong(context, "", 1L << 40);
        assertEquals(1L << 40, Long.parseLong(PreferenceUtil.getString(context, "", "0")));
        // A numeric string reads back as an int.
        PreferenceUtil.putString(context, "", "120");
        assertEquals(120, PreferenceUtil.getInt(context, "", 0));
    }

    @Test
    public void sequenceNumbersRiseAndNeverGiveZero() {
        // Each call returns one more than the last. From a stored -1 the next value would be 0,
        // which is skipped, so 1 comes back.
        int first = PreferenceUtil.nextSequence(context);
        assertEquals(first + 1, PreferenceUtil.nextSequence(context));
        PreferenceUtil.putInt(context, PreferenceUtil.SEQUENCE, -1);
        assertEquals(1, PreferenceUtil.nextSequence(context));
    }

    // Read back under the keys that PushService.applyRemoteConfig stores them under; every hidden key is "" here.
    @Test
    public void storedSettingsComeBackIntoThePushService() {
        String[] keys = PushService.strings;
        // heartbeatSeconds, pushEnabled and keepAliveEnabled are static, so the finally block puts
        // them back for later tests.
        int heartbeat = PushService.heartbeatSeconds;
        try {
            PreferenceUtil.putInt(context, keys[158], 120);
            // Each put is followed by loadSettings, which copies the stored values into
            // PushService's static fields.
            PreferenceUtil.loadSettings(context);
            assertEquals(120, PushService.heartbeatSeconds);
            assertTrue(PushService.keepAliveEnabled);
            PreferenceUtil.putInt(context, keys[162], 0);
            PreferenceUtil.loadSettings(context);
            assertFalse(PushService.keepAliveEnabled);
            PreferenceUtil.putString(context, keys[159], keys[4]);
            PreferenceUtil.loadSettings(context);
            assertFalse(PushService.pushEnabled);
        } finally {
            PushService.heartbeatSeconds = heartbeat;
            PushService.pushEnabled = true;
            PushService.keepAliveEnabled = true;
        }
    }

    // A packet field takes the length asked for, and a cut-off compressed text ends in "" rather than a hang.
    @Test
    public void packetFieldsKeepTheirLengthAndBrokenTextEnds() throws InterruptedException {
        // toBytes writes the value big-endian in the given number of bytes; asking for 2 keeps the
        // low two bytes, 0x0304.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, ZipUtil.toBytes(0x01020304, 4));
        assertArrayEquals(new byte[] {3, 4}, ZipUtil.toBytes(0x01020304, 2));
        // 4096 zero bytes deflate to a short stream, and only its first 8 bytes go to
        // inflateString, so the input stops mid-stream.
        Deflater deflater = new Deflater();
        deflater.setInput(new byte[4096]);
        deflater.finish();
        byte[] packet = new byte[64];
        deflater.deflate(packet);
        String[] text = new String[1];
        // The inflate runs on a daemon thread that is joined for five seconds, so a hang leaves
        // text[0] null and fails the assertion instead of stalling the run.
        Thread inflating = new Thread(() -> text[0] = ZipUtil.inflateString(packet, 0, 8));
        inflating.setDaemon(true);
        inflating.start();
        inflating.join(5000);
        assertEquals("", text[0]);
    }

    @Test
    public void md5CheckOfAFile() throws IOException {
        File file = File.createTempFile("md5", ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("hello".getBytes("UTF-8"));
        }
        assertTrue(FileChecker.matchesMd5("5d41402abc4b2a76b9719d911017c592", file));
        // The expected hex is compared without regard to case.
        assertTrue(FileChecker.matchesMd5("5D41402ABC4B2A76B9719D911017C592", file));
        assertFalse(FileChecker.matchesMd5("00000000000000000000000000000000", file));
        assertTrue(FileChecker.matchesMd5("", file));
        // A file that does not exist does not match.
        assertFalse(FileChecker.matchesMd5("5d41402abc4b2a76b9719d911017c592", new File(file.getPath() + ".gone")));
    }
}
