/*
 * Checks that three factory methods of Trace$$ExternalSyntheticApiModelOutline0 return working
 * platform objects under Robolectric.
 */
package androidx.tracing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.webkit.TracingConfig;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TraceOutlineTest {
    @Test
    public void factoriesBuildThePlatformObjects() {
        ClassLoader parent = getClass().getClassLoader();
        // An empty search path is enough, since only the parent link is checked.
        assertSame(parent, Trace$$ExternalSyntheticApiModelOutline0.newDelegateLastClassLoader("", parent).getParent());

        WebMessagePort[] ports = new WebMessagePort[0];
        WebMessage message = Trace$$ExternalSyntheticApiModelOutline0.newWebMessage("hello", ports);
        assertEquals("hello", message.getData());
        // An empty port array must come back equal, not as null.
        assertArrayEquals(ports, message.getPorts());

        TracingConfig config = Trace$$ExternalSyntheticApiModelOutline0.newTracingConfigBuilder().build();
        // A builder given no settings must yield RECORD_CONTINUOUSLY as its mode.
        assertEquals(TracingConfig.RECORD_CONTINUOUSLY, config.getTracingMode());
    }
}
