package com.almelor.statusgenerator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.MimeTypeMap;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command: starts MainActivity as Android does and makes one VideoTools call, named on
 * the command line, as the app's web page does. Left out of the default test run:
 * <pre>
 * mvn -q test -Dtest=Example -Dmethod=getInfo -Doptions='{"path":"/abs/clip.mp4"}'
 * </pre>
 * -Dshare=/abs/file starts the app with an ACTION_SEND of that file (-DshareType, else from its
 * name); -Dpick=/abs/file answers the system picker with that file, which is cancelled otherwise.
 * Files named in the options are first copied into the app's vt_out, as the app's picker does.
 * Prints each progress event and the answer as JSON; output files go to target/example-out/.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Without -Doptions the call gets an empty object.
        JSObject options = new JSObject(System.getProperty("options", "{}"));
        Intent launch = new Intent(Intent.ACTION_MAIN);
        String share = System.getProperty("share");
        if (share != null) {
            // -DshareType wins over the type guessed from the file's extension.
            String type = System.getProperty("shareType", MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(share)));
            launch = new Intent(Intent.ACTION_SEND).setType(type)
                .putExtra(Intent.EXTRA_STREAM, Served.uri(new File(share)));
        }
        MainActivity app = Host.start(launch);
        // Staging runs before the call, so the options name the vt_out copies.
        stage(app, options);

        // send returns at once, so a picker the call opens can still be answered before waiting.
        Host.Answer answer = Host.send(app, System.getProperty("method", "getInfo"), options);
        // This is non-null only when the called method started an activity for a result.
        ShadowActivity.IntentForResult picker = shadowOf(app).getNextStartedActivityForResult();
        if (picker != null) {
            String pick = System.getProperty("pick");
            // Without -Dpick the picker answers RESULT_CANCELED with no data.
            Intent picked = pick == null ? null : new Intent().setData(Served.uri(new File(pick)));
            shadowOf(app).receiveResult(picker.intent,
                pick == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
        }
        Host.await(answer);

        for (JSObject event : answer.progress) System.out.println("progress " + event);
        // Drains every started activity. A chooser wraps its target in EXTRA_INTENT, so the inner
        // intent is printed instead.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT);
            if (target != null) started = target;
            System.out.println("started " + started + " " + started.getExtras());
        }
        // This is also reached when the call did not settle within the wait, and rejected then
        // prints as null.
        if (answer.resolved == null) {
            System.out.println("reject " + answer.rejected);
            return;
        }
        System.out.println("resolve " + answer.resolved);
        Path outDir = Files.createDirectories(Paths.get("target", "example-out"));
        JSONArray outputs = answer.resolved.optJSONArray("paths");
        // Single-output answers carry "path" rather than "paths". A missing one gives "", which
        // the file check below skips.
        if (outputs == null) outputs = new JSONArray().put(answer.resolved.optString("path"));
        for (int i = 0; i < outputs.length(); i++) {
            Path out = Paths.get(outputs.getString(i));
            if (Files.isRegularFile(out)) {
                Files.copy(out, outDir.resolve(out.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Copies each file named in the options, at any depth, into vt_out, where the app's own inputs
     * live, points the options at the copy and tells the media parser about it.
     */
    private static Object stage(MainActivity app, Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                object.put(key, stage(app, object.get(key)));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) array.put(i, stage(app, array.get(i)));
        } else if (value instanceof String && new File((String) value).isFile()) {
            String copy = Host.copyIn(app, (String) value);
            try {
                Host.describe(app, copy);
            } catch (Exception notMp4) {
                // The device's parser reports nothing for a file that is no MP4 either.
            }
            return copy;
        }
        return value;
    }
}
