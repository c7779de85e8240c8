package com.almelor.statusgenerator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import androidx.media3.common.Format;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Test helper: starts the app as Android does and calls VideoTools as the app's web page does. */
final class Host {
    private Host() {
    }

    /** What one call heard back: its answer and the plug-in's progress events. */
    static final class Answer {
        /**
         * The receiver may write these from another thread than the await loop that reads them.
         */
        volatile JSObject resolved;
        volatile String rejected;
        /**
         * Events can arrive while a test iterates the list.
         */
        final List<JSObject> progress = new CopyOnWriteArrayList<>();

        boolean settled() {
            return resolved != null || rejected != null;
        }
    }

    static MainActivity start(Intent launch) {
        // setup() takes the activity through create, start and resume, as a launch does.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** Makes the call and returns at once; {@link #await} waits for its answer. */
    static Answer send(MainActivity app, String method, JSObject options) {
        Answer answer = new Answer();
        app.call("VideoTools", method, options, new PluginCall.Receiver() {
            @Override
            public void resolve(JSObject data) {
                answer.resolved = data;
            }

            @Override
            public void reject(String message) {
                answer.rejected = message;
            }

            @Override
            public void event(String eventName, JSObject data) {
                // Events other than "progress" are ignored.
                if ("progress".equals(eventName)) answer.progress.add(data);
            }
        });
        return answer;
    }

    static Answer call(MainActivity app, String method, JSObject options) throws Exception {
        return await(send(app, method, options));
    }

    /** Runs the main looper in small steps, as the device's clock would, until the call settles. */
    static Answer await(Answer answer) throws InterruptedException {
        // After 90 s it returns unsettled, with both resolved and rejected null.
        long deadline = System.nanoTime() + Duration.ofSeconds(90).toNanos();
        while (!answer.settled() && System.nanoTime() < deadline) {
            // Advances the paused main looper by 10 ms and runs what came due; the sleep gives
            // background threads time to post results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        return answer;
    }

    /** Copies a file into vt_out, where the app's own inputs live; returns the copy's path. */
    static String copyIn(Context context, String path) throws Exception {
        // The copy keeps the source's name, so a second file with that name replaces the first.
        File copy = new File(new File(context.getCacheDir(), "vt_out"), new File(path).getName());
        copy.getParentFile().mkdirs();
        Files.copy(Paths.get(path), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy.getPath();
    }

    /** Copies a file of src/test/resources into vt_out and describes it; returns the copy's path. */
    static String input(Context context, String resource) throws Exception {
        // The path is relative to the working directory, which must be the module root.
        String copy = copyIn(context, "src/test/resources/" + resource);
        describe(context, copy);
        return copy;
    }

    /**
     * Tells Robolectric's MediaMetadataRetriever, which knows no file by itself, what the device's
     * media parser reports for this file, read from the file by Media3's own MP4 parser.
     */
    static void describe(Context context, String path) throws Exception {
        // Mp4Info is reached by reflection with access forced, so its visibility does not bar the
        // call.
        Method create = Class.forName("androidx.media3.transformer.Mp4Info")
            .getMethod("create", Context.class, String.class);
        create.setAccessible(true);
        Object info = create.invoke(null, context, path);
        long durationUs = (long) field(info, "durationUs");
        Format video = (Format) field(info, "videoFormat");
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source,
            MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationUs / 1000));
        // A file with no video track is described by duration alone.
        if (video == null) return;
        ShadowMediaMetadataRetriever.addMetadata(source,
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(video.width));
        ShadowMediaMetadataRetriever.addMetadata(source,
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(video.height));
    }

    private static Object field(Object info, String name) throws ReflectiveOperationException {
        Field f = info.getClass().getField(name);
        f.setAccessible(true);
        return f.get(info);
    }
}
