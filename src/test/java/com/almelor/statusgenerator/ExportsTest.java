/*
 * Drives each export method of VideoTools on the copied test clip, first with options that finish
 * a job and then with options it must reject. Host.input puts clip.mp4 into vt_out and registers
 * its metadata. assertExport then checks the folder and name of the result and reads its length
 * back through getInfo. Rejections are compared by code, or by code prefix where a detail message
 * follows.
 */
package com.almelor.statusgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.io.File;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The Transformer exports. Robolectric has no GPU and no video codecs, so only exports that pass
 * the clip's streams through can finish here; each test runs its job as far as that allows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportsTest {
    private MainActivity app;
    /**
     * Set anew before each test by startApp.
     */
    private String clip;

    @Before
    public void startApp() throws Exception {
        app = Host.start();
        clip = Host.input(app, "clip.mp4");
    }

    private Host.Answer call(String method, JSObject options) throws Exception {
        return Host.call(app, method, options);
    }

    /** Checks the output's name and reads its length back through getInfo, as the app would. */
    private void assertExport(String path, String pattern, long lengthMs) throws Exception {
        File out = new File(path);
        assertEquals(new File(app.getCacheDir(), "vt_out"), out.getParentFile());
        assertTrue(out.getName(), out.getName().matches(pattern));
        // Registers the output's metadata first; without it getInfo would have no duration to
        // report for a file made during the test.
        Host.describe(app, path);
        // Allows 100 ms either way, so a 1000 ms trim passes anywhere from 900 to 1100 ms.
        assertEquals(lengthMs, call("getInfo", new JSObject().put("path", path)).resolved.getLong("durationMs"), 100);
    }

    /**
     * Every event names the phase and the part of total it is in, with a progress within 0..1.
     * Under Robolectric Transformer reports its progress only late in an export, if at all, so
     * whether an event arrives depends on the machine's speed.
     */
    private static void assertProgress(Host.Answer answer, String phase, int total) throws Exception {
        // An empty progress list passes, which keeps the check valid on machines where no event
        // arrives.
        for (JSObject event : answer.progress) {
            assertEquals(phase, event.getString("phase"));
            // Segments count from 1, so a 3-part split allows segment values 1, 2 and 3.
            assertTrue(event.toString(), event.getInt("segment") >= 1 && event.getInt("segment") <= total);
            assertEquals(total, event.getInt("total"));
            double progress = event.getDouble("progress");
            assertTrue(event.toString(), progress >= 0 && progress <= 1);
        }
    }

    @Test
    public void processScrollVideoExportsTheClipAndFallsBackToVideoOnly() throws Exception {
        Host.Answer plain = call("processScrollVideo", new JSObject().put("videoPath", clip));
        assertExport(plain.resolved.getString("path"), "scroll_\\d+\\.mp4", 3000);
        // With no audioPath there is nothing to mix, so audioMixed is false.
        assertFalse(plain.resolved.getBoolean("audioMixed"));
        assertProgress(plain, "process", 1);

        // Mixing in the music needs the device's codecs: the export falls back to video-only.
        String music = Host.input(app, "music.m4a");
        Host.Answer mixed = call("processScrollVideo", new JSObject()
            .put("videoPath", clip).put("audioPath", music).put("musicVolume", 0.5));
        assertExport(mixed.resolved.getString("path"), "scroll_\\d+\\.mp4", 3000);
        assertFalse(mixed.resolved.getBoolean("audioMixed"));

        // Options without videoPath are rejected as NO_VIDEO.
        assertEquals("NO_VIDEO", call("processScrollVideo", new JSObject()).rejected);
    }

    @Test
    public void trimVideoKeepsTheRange() throws Exception {
        JSObject options = new JSObject().put("path", clip).put("startMs", 0).put("endMs", 1000);
        assertExport(call("trimVideo", options).resolved.getString("path"), "trim_\\d+\\.mp4", 1000);

        // put changes options in place: with startMs raised to 1000 the range 1000..1000 is empty
        // and rejected.
        assertEquals("BAD_ARGS", call("trimVideo", options.put("startMs", 1000)).rejected);
        assertEquals("BAD_ARGS", call("trimVideo", new JSObject().put("path", clip)).rejected);
    }

    @Test
    public void removeSegmentsKeepsTheForwardRanges() throws Exception {
        // The range [2000,1000] runs backward and is dropped, leaving [0,1500], which is why the
        // export lasts 1500 ms.
        JSObject options = new JSObject().put("videoPath", clip)
            .put("keepRanges", new JSONArray("[[2000,1000],[0,1500]]"));
        assertExport(call("removeSegments", options).resolved.getString("path"), "cut_\\d+\\.mp4", 1500);

        // When every range runs backward none is left, which is NO_RANGES rather than BAD_RANGES.
        assertEquals("NO_RANGES", call("removeSegments", options.put("keepRanges", new JSONArray("[[2000,1000]]"))).rejected);
        // A range with one number is malformed; the code is followed by a detail message.
        assertTrue(call("removeSegments", options.put("keepRanges", new JSONArray("[[0]]"))).rejected.startsWith("BAD_RANGES: "));
        assertEquals("BAD_ARGS", call("removeSegments", new JSObject().put("videoPath", clip)).rejected);
    }

    @Test
    public void concatVideosExportsTheClipsInOne() throws Exception {
        // One clip, cut to its first second, so the joined export should last 1000 ms.
        JSONArray clips = new JSONArray().put(new JSObject().put("path", clip).put("startMs", 0).put("endMs", 1000));
        JSObject options = new JSObject().put("clips", clips).put("width", 320).put("height", 240);
        assertExport(call("concatVideos", options).resolved.getString("path"), "concat_\\d+\\.mp4", 1000);

        assertEquals("NO_CLIPS", call("concatVideos", options.put("clips", new JSONArray())).rejected);
        // A clip object with no path or bounds is rejected with BAD_CLIPS and a detail.
        options.put("clips", new JSONArray().put(new JSObject()));
        assertTrue(call("concatVideos", options).rejected.startsWith("BAD_CLIPS: "));
    }

    @Test
    public void splitVideoExportsThePartsInOrder() throws Exception {
        // A 60000 ms segment exceeds the 3000 ms clip, so the whole clip becomes a single part
        // numbered _01.
        Host.Answer whole = call("splitVideo", new JSObject().put("path", clip).put("segmentMs", 60000));
        JSONArray paths = whole.resolved.getJSONArray("paths");
        assertEquals(1, paths.length());
        assertExport(paths.getString(0), "part_\\d+_01\\.mp4", 3000);

        // Part 2 starts after 0 ms and needs the device's video decoder.
        Host.Answer parts = call("splitVideo", new JSObject().put("path", clip).put("segmentMs", 1000));
        assertTrue(parts.rejected, parts.rejected.startsWith("SPLIT_FAILED (part 2): "));
        // The 3000 ms clip at 1000 ms per part gives a total of 3.
        assertProgress(parts, "split", 3);
        // Part 1 of the failed run stays on disk; the filter excludes the earlier whole-clip part
        // so exactly one file matches.
        String wholePart = new File(paths.getString(0)).getName();
        File[] firstParts = new File(app.getCacheDir(), "vt_out")
            .listFiles((dir, name) -> name.endsWith("_01.mp4") && !name.equals(wholePart));
        assertEquals(1, firstParts.length);
        assertExport(firstParts[0].getPath(), "part_\\d+_01\\.mp4", 1000);

        String missing = new File(app.getCacheDir(), "gone.mp4").getPath();
        // A missing input is rejected with INFO_FAILED and a detail.
        assertTrue(call("splitVideo", new JSObject().put("path", missing)).rejected.startsWith("INFO_FAILED: "));
        assertEquals("NO_PATH", call("splitVideo", new JSObject()).rejected);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void overlayImageRejectsWhatIsNoImage() throws Exception {
        // overlayPng holds bytes that do not form an image, as the expected message shows.
        JSObject options = new JSObject().put("videoPath", clip).put("overlayPng", "bm90IGFuIGltYWdl");
        assertEquals("OVERLAY_FAILED: bad overlay bitmap", call("overlayImage", options).rejected);
        assertEquals("BAD_ARGS", call("overlayImage", new JSObject().put("videoPath", clip)).rejected);
    }
}
