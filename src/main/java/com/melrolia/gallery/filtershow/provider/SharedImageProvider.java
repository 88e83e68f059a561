/*
 * Exposes image files by path through content uris of the form CONTENT_URI + "/image/" + path.
 * getFilePath extracts the path, and each entry point answers null, an empty result or
 * FileNotFoundException when the uri lacks the prefix. A query returns a single row whose _data
 * column holds the path and whose other requested columns are null, and openFile opens the file
 * read-only whatever mode is asked. Inserts, updates and deletes change nothing.
 */
package com.melrolia.gallery.filtershow.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands a photo on by its file path: CONTENT_URI + "/image/" + path. Queries answer _data with
 * that path, and the file opens read-only.
 */
public class SharedImageProvider extends ContentProvider {
    public static final String AUTHORITY =
            "com.melrolia.gallery.filtershow.provider.SharedImageProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    private static final String PREFIX = "/image/";

    @Override
    public boolean onCreate() {
        // There is nothing to set up; returning true marks the provider as loaded.
        return true;
    }

    // The path after "/image/", as QuicklyGroupShare reads it; null for any other uri.
    private static String getFilePath(Uri uri) {
        String path = uri.getPath();
        if (path == null || !path.startsWith(PREFIX)) {
            return null;
        }
        // Everything after the prefix is kept as it stands, leading slashes included.
        return path.substring(PREFIX.length());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        String path = getFilePath(uri);
        if (path == null) {
            return null;
        }
        if (projection == null) {
            // With no projection the cursor has just the _data column.
            projection = new String[] { MediaStore.Images.Media.DATA };
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (MediaStore.Images.Media.DATA.equals(projection[i])) {
                // Columns other than _data stay null in the row.
                row[i] = path;
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = getFilePath(uri);
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The requested mode is not consulted; the descriptor is always read-only.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Any uri under the prefix is reported as some image type, whatever the file holds.
        return getFilePath(uri) == null ? null : "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
