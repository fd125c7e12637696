/*
 * Runs PushContext.init on the default Robolectric application, which carries no app key. It
 * checks that init returns false and leaves appKey null, yet still records the application
 * context.
 */
package cn.jpush.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushContextTest {
    @Test
    public void initRefusesAnAppWithoutKey() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(PushContext.init(context));
        assertNull(PushContext.appKey);
        assertEquals(context.getApplicationContext(), PushContext.appContext);
    }
}
