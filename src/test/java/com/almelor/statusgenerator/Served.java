/*
 * Serves files by name under one test authority: uri registers the provider and maps the file's
 * name to the file, query reports that name, and openFile opens the mapped file read-only.
 */
package com.almelor.statusgenerator;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/** Test helper: a content provider that serves a file, under its name, as a picker or a sharing app does. */
public class Served extends ContentProvider {
    private static final String AUTHORITY = "com.almelor.statusgenerator.test.served";
    /**
     * Static and keyed by name alone, so it outlives each provider instance, and a later file with
     * the same name replaces an earlier one.
     */
    private static final Map<String, File> FILES = new HashMap<>();

    static Uri uri(File file) {
        Robolectric.setupContentProvider(Served.class, AUTHORITY);
        FILES.put(file.getName(), file);
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.getName()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
        // Answers from the URI alone, whatever the projection asks, so even a missing file reports
        // a display name.
        cursor.addRow(new Object[] {uri.getLastPathSegment()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = FILES.get(uri.getLastPathSegment());
        // Unmapped names fail here; a mapped name whose file does not exist fails inside
        // ParcelFileDescriptor.open instead.
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The remaining operations do nothing: no type is reported and nothing is written.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
