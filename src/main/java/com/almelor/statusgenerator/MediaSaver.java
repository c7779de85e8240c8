/*
 * Copies a file's bytes into a new media store entry, choosing the Video or Images collection from
 * isVideo and the MIME type from the file's extension. On Android Q and later the entry is
 * inserted with IS_PENDING set, filled, then published by clearing the flag; on earlier versions
 * it is written straight into the legacy collection. A failed copy deletes the entry before the
 * error is rethrown.
 */
package com.almelor.statusgenerator;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/** Copies a file into the device's shared media store as a new video or image entry. */
final class MediaSaver {
    private MediaSaver() {
    }

    /** Throws when the media store refuses the entry or its bytes cannot be written. */
    static void save(Context context, File file, boolean isVideo) throws IOException {
        String name = file.getName();
        // Takes the text after the last dot, lower-cased, so "clip.MP4" gives "mp4"; a name with
        // no dot yields the whole name, since lastIndexOf returns -1 and the substring starts at
        // 0.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // Unknown extensions fall back by kind, so a video named "clip" is still stored as
        // video/mp4.
        if (mime == null) mime = isVideo ? "video/mp4" : "image/jpeg";

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        Uri collection;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The entry stays hidden from other apps until its bytes are written.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            collection = isVideo
                ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            collection = isVideo
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        ContentResolver resolver = context.getContentResolver();
        Uri item = resolver.insert(collection, values);
        if (item == null) throw new IOException("media store refused " + name);
        try (InputStream in = new FileInputStream(file);
             OutputStream out = resolver.openOutputStream(item)) {
            if (out == null) throw new IOException("openOutputStream failed");
            byte[] buf = new byte[64 * 1024];
            int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
        } catch (IOException e) {
            // Both streams are already closed when this runs; removing the entry keeps a partly
            // written file out of the store.
            resolver.delete(item, null, null);
            throw e;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Clearing first makes the update touch only IS_PENDING, leaving the name and path set
            // at insert alone.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(item, values, null, null);
        }
    }
}
