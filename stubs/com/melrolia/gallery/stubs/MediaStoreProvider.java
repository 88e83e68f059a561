/*
 * Each call resolves its URI through the matcher. The match picks the view to read from, and
 * `where` and `whereArgs` then narrow an item URI to the id in its last segment and an images or
 * video URI to that media type. Writes always go to the `files` table behind the views.
 */
package com.melrolia.gallery.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Stands in for the phone's MediaStore provider (authority "media"). One SQLite table `files`
 * holds a row per photo, video and folder; `images` and `video` are views of its photos and its
 * videos, so that selections and sub-selects written against the real tables run unchanged.
 * Besides the platform's columns it has the `social_*` and `isfavorite` columns the app reads.
 * Like the real provider it fills bucket_id, bucket_display_name, parent, _display_name and
 * title from _data, and deleting a photo's or video's row deletes its file. A "limit" query
 * parameter limits a query. Set up through MediaStoreStub.install().
 */
public class MediaStoreProvider extends ContentProvider {
    private static final int FILES = 1;
    private static final int FILES_ID = 2;
    private static final int IMAGES = 3;
    private static final int IMAGES_ID = 4;
    private static final int VIDEO = 5;
    private static final int VIDEO_ID = 6;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(MediaStore.AUTHORITY, "*/file", FILES);
        sMatcher.addURI(MediaStore.AUTHORITY, "*/file/#", FILES_ID);
        sMatcher.addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES);
        sMatcher.addURI(MediaStore.AUTHORITY, "*/images/media/#", IMAGES_ID);
        sMatcher.addURI(MediaStore.AUTHORITY, "*/video/media", VIDEO);
        sMatcher.addURI(MediaStore.AUTHORITY, "*/video/media/#", VIDEO_ID);
    }

    private static final String CREATE_FILES = "CREATE TABLE files ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _size INTEGER,"
            + " parent INTEGER DEFAULT 0, bucket_id INTEGER, bucket_display_name TEXT,"
            + " mime_type TEXT, media_type INTEGER DEFAULT 0, title TEXT, _display_name TEXT,"
            + " width INTEGER DEFAULT 0, height INTEGER DEFAULT 0, orientation INTEGER DEFAULT 0,"
            + " datetaken INTEGER, date_added INTEGER, date_modified INTEGER,"
            + " duration INTEGER DEFAULT 0, isfavorite INTEGER DEFAULT 0,"
            + " social_isscanned INTEGER DEFAULT 0, social_faceid TEXT, social_contactid TEXT,"
            + " socail_facerect_left TEXT, socail_facerect_top TEXT,"
            + " socail_facerect_right TEXT, socail_facerect_bottom TEXT,"
            + " social_face_orientation TEXT, social_face_num INTEGER DEFAULT 0)";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // In memory: each install starts empty.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(CREATE_FILES);
                db.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type = "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                db.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type = "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        int match = sMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static boolean isItem(int match) {
        return match == FILES_ID || match == IMAGES_ID || match == VIDEO_ID;
    }

    private static String table(int match) {
        switch (match) {
            case IMAGES: case IMAGES_ID: return "images";
            case VIDEO: case VIDEO_ID: return "video";
            default: return "files";
        }
    }

    private static int mediaType(int match) {
        switch (match) {
            case IMAGES: case IMAGES_ID: return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case VIDEO: case VIDEO_ID: return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            default: return -1;
        }
    }

    /** The selection limited to the uri's row and, for images and video, to that media type. */
    private static String where(int match, String selection) {
        ArrayList<String> parts = new ArrayList<String>();
        if (isItem(match)) parts.add("_id = ?");
        if (mediaType(match) >= 0) parts.add("media_type = " + mediaType(match));
        if (selection != null && !selection.isEmpty()) parts.add("(" + selection + ")");
        return parts.isEmpty() ? null : String.join(" AND ", parts);
    }

    private static String[] whereArgs(Uri uri, int match, String[] selectionArgs) {
        if (!isItem(match)) return selectionArgs;
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (n > 0) System.arraycopy(selectionArgs, 0, args, 1, n);
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table(match));
        Cursor c = qb.query(mHelper.getReadableDatabase(), projection,
                where(match, selection), whereArgs(uri, match, selectionArgs), null, null,
                sortOrder, uri.getQueryParameter("limit"));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * The platform's MediaStore answers a directory or item MIME type for its image and video
     * URIs. This stub gives null for every URI and never looks at a row's mime_type.
     */
    @Override
    public String getType(Uri uri) {
        // The app names its types itself; nothing asks the store.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = match(uri);
        if (isItem(match)) throw new UnsupportedOperationException("insert into " + uri);
        ContentValues values = new ContentValues(initialValues);
        if (mediaType(match) >= 0) values.put("media_type", mediaType(match));
        SQLiteDatabase db = mHelper.getWritableDatabase();
        long id;
        db.beginTransaction();
        try {
            String data = values.getAsString("_data");
            if (data != null) {
                File file = new File(data);
                fillFromPath(db, values, file);
            }
            id = db.insertOrThrow("files", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    // bucket_id is the hash of the lower-cased folder path, as the platform makes it.
    private void fillFromPath(SQLiteDatabase db, ContentValues values, File file) {
        File dir = file.getParentFile();
        if (dir != null) {
            if (!values.containsKey("bucket_id")) {
                values.put("bucket_id", dir.getPath().toLowerCase().hashCode());
            }
            if (!values.containsKey("bucket_display_name")) {
                values.put("bucket_display_name", dir.getName());
            }
            if (!values.containsKey("parent")) {
                values.put("parent", folderId(db, dir));
            }
        }
        String name = file.getName();
        if (!values.containsKey("_display_name")) values.put("_display_name", name);
        if (!values.containsKey("title")) {
            int dot = name.lastIndexOf('.');
            values.put("title", dot > 0 ? name.substring(0, dot) : name);
        }
    }

    // The row of a folder, made if missing, with rows for its folders up to the storage root.
    private long folderId(SQLiteDatabase db, File dir) {
        Cursor c = db.query("files", new String[] {"_id"}, "_data = ?",
                new String[] {dir.getPath()}, null, null, null);
        try {
            if (c.moveToFirst()) return c.getLong(0);
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("_data", dir.getPath());
        values.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
        values.put("date_modified", dir.lastModified() / 1000);
        File root = Environment.getExternalStorageDirectory();
        File parent = dir.getParentFile();
        if (parent == null || !parent.getPath().startsWith(root.getPath())) {
            values.put("parent", 0);
        }
        fillFromPath(db, values, dir);
        return db.insertOrThrow("files", null, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = mHelper.getWritableDatabase().update("files", values,
                where(match, selection), whereArgs(uri, match, selectionArgs));
        if (count > 0) notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        String where = where(match, selection);
        String[] args = whereArgs(uri, match, selectionArgs);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ArrayList<String> files = new ArrayList<String>();
        Cursor c = db.query("files", new String[] {"_data", "media_type"}, where, args,
                null, null, null);
        try {
            while (c.moveToNext()) {
                int type = c.getInt(1);
                if (c.getString(0) != null
                        && (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        || type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)) {
                    files.add(c.getString(0));
                }
            }
        } finally {
            c.close();
        }
        int count = db.delete("files", where, args);
        for (String path : files) {
            new File(path).delete();
        }
        if (count > 0) notifyChange();
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = match(uri);
        if (!isItem(match)) throw new FileNotFoundException("not a file: " + uri);
        Cursor c = query(uri, new String[] {"_data"}, null, null, null);
        String path;
        try {
            if (!c.moveToFirst() || c.getString(0) == null) {
                throw new FileNotFoundException("no row for " + uri);
            }
            path = c.getString(0);
        } finally {
            c.close();
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    private void notifyChange() {
        Context context = getContext();
        context.getContentResolver().notifyChange(MediaStore.Files.getContentUri("external"), null);
        context.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        context.getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
    }
}
