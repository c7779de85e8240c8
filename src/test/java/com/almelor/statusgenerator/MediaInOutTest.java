/*
 * Exercises how media crosses the app's boundary: pickMedia and getSharedMedia import content URIs
 * from Served into vt_out, shareFiles hands vt_out files to a chooser through the FileProvider,
 * and saveToGallery copies them into the media store. Each test file holds its own name as bytes,
 * so assertCopied can check a copy by name and byte for byte. Robolectric records the activities
 * the plug-in starts, which lets pick answer the picker and the share test read back the chooser's
 * intent.
 */
package com.almelor.statusgenerator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Media in and out of the app: the picker, shares in both directions and the gallery. */
@RunWith(RobolectricTestRunner.class)
public class MediaInOutTest {
    /**
     * Source files live in filesDir, apart from vt_out, so an import has to copy them across.
     */
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    private final File vtOut = new File(RuntimeEnvironment.getApplication().getCacheDir(), "vt_out");

    /**
     * Writing the name as the content gives every file distinct bytes; "a.mp4" holds the five
     * bytes of its name.
     */
    private static File write(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void assertCopied(JSONObject resolved, String prefix, File source) throws Exception {
        File copy = new File(resolved.getString("path"));
        assertEquals(vtOut, copy.getParentFile());
        // Copies are named prefix, digits, then the reported name, such as
        // picked_123_my_clip__1_.mp4.
        assertTrue(copy.getName(), copy.getName().matches(prefix + "_\\d+_" + resolved.getString("name")));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
    }

    private static Host.Answer pick(MainActivity app, String type, int resultCode, Uri picked) throws Exception {
        Host.Answer answer = Host.send(app, "pickMedia", new JSObject().put("type", type));
        // Only an activity started for a result counts as the picker; its intent must ask
        // GET_CONTENT for the wildcard subtype of the requested type.
        ShadowActivity.IntentForResult picker = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(type + "/*", picker.intent.getType());
        shadowOf(app).receiveResult(picker.intent, resultCode, new Intent().setData(picked));
        return Host.await(answer);
    }

    @Test
    public void pickMediaCopiesThePickedContentIntoVtOut() throws Exception {
        MainActivity app = Host.start();
        File source = write(files, "my clip (1).mp4");

        JSONObject picked = pick(app, "video", Activity.RESULT_OK, Served.uri(source)).resolved;
        // The space and both parentheses each become an underscore: "my clip (1).mp4" turns into
        // "my_clip__1_.mp4".
        assertEquals("my_clip__1_.mp4", picked.getString("name"));
        assertCopied(picked, "picked", source);

        Uri nameless = Uri.parse("content://nameless/1");
        // Only an input stream is registered for this URI, so no display name can be read and the
        // name falls back to media_ and digits, with no extension.
        shadowOf(app.getContentResolver()).registerInputStream(nameless, new ByteArrayInputStream(new byte[] {7}));
        assertTrue(pick(app, "audio", Activity.RESULT_OK, nameless).resolved.getString("name").matches("media_\\d+"));

        assertEquals("CANCELLED", pick(app, "video", Activity.RESULT_CANCELED, null).rejected);
        // Served maps the name, but the file was never written, so opening it fails and the pick
        // is rejected.
        Uri missing = Served.uri(new File(files, "gone.mp4"));
        assertTrue(pick(app, "video", Activity.RESULT_OK, missing).rejected.startsWith("PICK_FAILED: "));
    }

    private static Intent share(String type, File file) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Served.uri(file));
    }

    private static Host.Answer shareIn(MainActivity app) throws Exception {
        return Host.call(app, "getSharedMedia", new JSObject());
    }

    @Test
    public void getSharedMediaImportsAVideoOrImageShareOnce() throws Exception {
        File video = write(files, "holiday.mp4");
        MainActivity app = Host.start(share("video/mp4", video));

        JSONObject shared = shareIn(app).resolved;
        assertTrue(shared.getBoolean("has"));
        assertEquals("video", shared.getString("type"));
        assertCopied(shared, "shared", video);
        // The share is consumed by the first call; asking again reports has as false.
        assertFalse(shareIn(app).resolved.getBoolean("has"));

        assertEquals("image", shareIn(Host.start(share("image/png", write(files, "logo.png")))).resolved.getString("type"));
        // A text/plain share is not imported even though it points at a video file.
        assertFalse(shareIn(Host.start(share("text/plain", video))).resolved.getBoolean("has"));
        // A share whose file is missing fails on reading, rather than counting as no share.
        Host.Answer unreadable = shareIn(Host.start(share("video/mp4", new File(files, "gone.mp4"))));
        assertTrue(unreadable.rejected.startsWith("SHARE_READ_FAILED: "));
        assertFalse(shareIn(Host.start()).resolved.getBoolean("has"));
    }

    private static JSObject paths(File... files) {
        JSONArray paths = new JSONArray();
        for (File f : files) paths.put(f.getPath());
        return new JSObject().put("paths", paths);
    }

    @Test
    public void shareFilesOffersTheExistingFilesThroughTheFileProvider() throws Exception {
        MainActivity app = Host.start();
        File a = write(vtOut, "a.mp4");
        File b = write(vtOut, "b.mp4");
        File gone = new File(vtOut, "gone.mp4");
        // The FileProvider serves vt_out under this path, so each URI ends with the file's name.
        String prefix = "content://com.almelor.statusgenerator.fileprovider/vt_out/";

        // The missing file is dropped, leaving one URI, so the send is ACTION_SEND with the given
        // mime type even though the file is an .mp4.
        assertEquals(null, Host.call(app, "shareFiles", paths(a, gone).put("mime", "image/png")).rejected);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertNotEquals(0, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals(Uri.parse(prefix + "a.mp4"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Two existing files and no mime give ACTION_SEND_MULTIPLE, typed video/mp4 here, with the
        // URIs in the given order.
        Host.call(app, "shareFiles", paths(a, b));
        send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("video/mp4", send.getType());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(List.of(Uri.parse(prefix + "a.mp4"), Uri.parse(prefix + "b.mp4")), uris);

        // When no listed file exists the call is NOT_FOUND, while an empty or absent list is
        // NO_PATHS.
        assertEquals("NOT_FOUND", Host.call(app, "shareFiles", paths(gone)).rejected);
        assertEquals("NO_PATHS", Host.call(app, "shareFiles", paths()).rejected);
        assertEquals("NO_PATHS", Host.call(app, "shareFiles", new JSObject()).rejected);
    }

    /**
     * Finds the single row with this display name, then reads its bytes back through the row's id
     * appended to the collection URI.
     */
    private static byte[] galleryBytes(MainActivity app, Uri collection, String name) throws Exception {
        try (Cursor c = app.getContentResolver().query(collection, new String[] {MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {name}, null)) {
            // A count other than one means the save was missing or duplicated.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            try (InputStream in = app.getContentResolver().openInputStream(ContentUris.withAppendedId(collection, c.getLong(0)))) {
                return in.readAllBytes();
            }
        }
    }

    @Test
    public void saveToGalleryCopiesIntoTheMediaStore() throws Exception {
        MainActivity app = Host.start();
        File video = write(vtOut, "status.mp4");
        File image = write(vtOut, "frame.png");

        // No mime is given, yet the file must land in the Video collection; the PNG sent with
        // image/png must land in Images.
        assertEquals(null, Host.call(app, "saveToGallery", new JSObject().put("path", video.getPath())).rejected);
        JSObject saveImage = new JSObject().put("path", image.getPath()).put("mime", "image/png");
        assertEquals(null, Host.call(app, "saveToGallery", saveImage).rejected);
        assertArrayEquals(Files.readAllBytes(video.toPath()), galleryBytes(app,
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "status.mp4"));
        assertArrayEquals(Files.readAllBytes(image.toPath()), galleryBytes(app,
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "frame.png"));

        JSObject missing = new JSObject().put("path", new File(vtOut, "gone.mp4").getPath());
        // A path that does not exist is NOT_FOUND; no path at all is NO_PATH.
        assertEquals("NOT_FOUND", Host.call(app, "saveToGallery", missing).rejected);
        assertEquals("NO_PATH", Host.call(app, "saveToGallery", new JSObject()).rejected);
    }
}
