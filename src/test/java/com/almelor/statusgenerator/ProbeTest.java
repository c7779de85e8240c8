/*
 * Checks that getInfo reports the duration, width and height of the test clip, and rejects a call
 * without path as NO_PATH.
 */
package com.almelor.statusgenerator;

import static org.junit.Assert.assertEquals;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void getInfoReportsTheClipsDurationAndSize() throws Exception {
        MainActivity app = Host.start();
        String clip = Host.input(app, "clip.mp4");

        Host.Answer answer = Host.call(app, "getInfo", new JSObject().put("path", clip));

        assertEquals(null, answer.rejected);
        // Duration may differ by up to 100 ms; width and height must match exactly.
        assertEquals(3000, answer.resolved.getLong("durationMs"), 100);
        assertEquals(320, answer.resolved.getInt("width"));
        assertEquals(240, answer.resolved.getInt("height"));
        assertEquals("NO_PATH", Host.call(app, "getInfo", new JSObject()).rejected);
    }
}
