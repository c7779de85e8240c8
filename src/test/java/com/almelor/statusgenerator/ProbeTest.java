package com.almelor.statusgenerator;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void getInfoReportsTheClipsDurationAndSize() throws Exception {
        MainActivity app = Host.start();
        File clip = new File(app.getCacheDir(), "clip.mp4");
        Files.copy(Paths.get("src/test/resources/clip.mp4"), clip.toPath());
        Host.describe(app, clip.getPath());

        Host.Answer answer = Host.call(app, "getInfo", "{\"path\":\"" + clip + "\"}");

        assertEquals(null, answer.rejected);
        assertEquals(3000, answer.resolved.getLong("durationMs"), 100);
        assertEquals(320, answer.resolved.getInt("width"));
        assertEquals(240, answer.resolved.getInt("height"));
        assertEquals("NO_PATH", Host.call(app, "getInfo", "{}").rejected);
    }
}
