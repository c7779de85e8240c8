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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Media in and out of the app: the picker, shares in both directions and the gallery. */
@RunWith(RobolectricTestRunner.class)
public class MediaInOutTest {
    private static File write(File dir, String name) throws Exception {
        File file = new File(dir, name);
        dir.mkdirs();
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void assertCopied(JSONObject resolved, String prefix, File source) throws Exception {
        File copy = new File(resolved.getString("path"));
        assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "vt_out"), copy.getParentFile());
        assertTrue(copy.getName(), copy.getName().matches(prefix + "_\\d+_" + resolved.getString("name")));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
    }

    private static Host.Answer pick(MainActivity app, String type, int resultCode, Uri picked) throws Exception {
        Host.Answer answer = Host.send(app, "pickMedia", "{\"type\":\"" + type + "\"}");
        ShadowActivity.IntentForResult picker = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(type + "/*", picker.intent.getType());
        shadowOf(app).receiveResult(picker.intent, resultCode, new Intent().setData(picked));
        return Host.await(answer);
    }

    @Test
    public void pickMediaCopiesThePickedContentIntoVtOut() throws Exception {
        MainActivity app = Host.start();
        File source = write(app.getFilesDir(), "my clip (1).mp4");

        JSONObject picked = pick(app, "video", Activity.RESULT_OK, Served.uri(source)).resolved;
        assertEquals("my_clip__1_.mp4", picked.getString("name"));
        assertCopied(picked, "picked", source);

        Uri nameless = Uri.parse("content://nameless/1");
        shadowOf(app.getContentResolver()).registerInputStream(nameless, new ByteArrayInputStream(new byte[] {7}));
        assertTrue(pick(app, "audio", Activity.RESULT_OK, nameless).resolved.getString("name").matches("media_\\d+"));

        assertEquals("CANCELLED", pick(app, "video", Activity.RESULT_CANCELED, null).rejected);
        Uri missing = Served.uri(new File(app.getFilesDir(), "gone.mp4"));
        assertTrue(pick(app, "video", Activity.RESULT_OK, missing).rejected.startsWith("PICK_FAILED: "));
    }

    private static Host.Answer shareIn(String type, File file) throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Served.uri(file));
        return Host.call(Host.start(send), "getSharedMedia", "{}");
    }

    @Test
    public void getSharedMediaImportsAVideoOrImageShareOnce() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File video = write(dir, "holiday.mp4");
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Served.uri(video));
        MainActivity app = Host.start(send);

        JSONObject shared = Host.call(app, "getSharedMedia", "{}").resolved;
        assertTrue(shared.getBoolean("has"));
        assertEquals("video", shared.getString("type"));
        assertCopied(shared, "shared", video);
        assertFalse(Host.call(app, "getSharedMedia", "{}").resolved.getBoolean("has"));

        assertEquals("image", shareIn("image/png", write(dir, "logo.png")).resolved.getString("type"));
        assertFalse(shareIn("text/plain", video).resolved.getBoolean("has"));
        assertTrue(shareIn("video/mp4", new File(dir, "gone.mp4")).rejected.startsWith("SHARE_READ_FAILED: "));
        assertFalse(Host.call(Host.start(), "getSharedMedia", "{}").resolved.getBoolean("has"));
    }

    @Test
    public void shareFilesOffersTheExistingFilesThroughTheFileProvider() throws Exception {
        MainActivity app = Host.start();
        File out = new File(app.getCacheDir(), "vt_out");
        String a = write(out, "a.mp4").getPath();
        String b = write(out, "b.mp4").getPath();
        String gone = new File(out, "gone.mp4").getPath();
        String prefix = "content://com.almelor.statusgenerator.fileprovider/vt_out/";

        Host.Answer one = Host.call(app, "shareFiles", "{\"paths\":[\"" + a + "\",\"" + gone + "\"],\"mime\":\"video/mp4\"}");
        assertEquals(null, one.rejected);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertNotEquals(0, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals(Uri.parse(prefix + "a.mp4"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        Host.call(app, "shareFiles", "{\"paths\":[\"" + a + "\",\"" + b + "\"]}");
        send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(List.of(Uri.parse(prefix + "a.mp4"), Uri.parse(prefix + "b.mp4")), uris);

        assertEquals("NOT_FOUND", Host.call(app, "shareFiles", "{\"paths\":[\"" + gone + "\"]}").rejected);
        assertEquals("NO_PATHS", Host.call(app, "shareFiles", "{\"paths\":[]}").rejected);
        assertEquals("NO_PATHS", Host.call(app, "shareFiles", "{}").rejected);
    }

    private static byte[] galleryBytes(MainActivity app, Uri collection, String name) throws Exception {
        try (Cursor c = app.getContentResolver().query(collection, new String[] {MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {name}, null)) {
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
        File out = new File(app.getCacheDir(), "vt_out");
        File video = write(out, "status.mp4");
        File image = write(out, "frame.png");

        assertEquals(null, Host.call(app, "saveToGallery", "{\"path\":\"" + video + "\",\"mime\":\"video/mp4\"}").rejected);
        assertEquals(null, Host.call(app, "saveToGallery", "{\"path\":\"" + image + "\",\"mime\":\"image/png\"}").rejected);
        assertArrayEquals(Files.readAllBytes(video.toPath()), galleryBytes(app,
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "status.mp4"));
        assertArrayEquals(Files.readAllBytes(image.toPath()), galleryBytes(app,
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "frame.png"));

        assertEquals("NOT_FOUND", Host.call(app, "saveToGallery", "{\"path\":\"" + new File(out, "gone.mp4") + "\"}").rejected);
        assertEquals("NO_PATH", Host.call(app, "saveToGallery", "{}").rejected);
    }
}
