package com.melrolia.gallery.stubs;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Stands in for the phone's MediaStore and its media scanner.
 *
 * <pre>
 *   MediaStoreStub.install();                        // once per test or start, before use
 *   MediaStoreStub.importFolder(context, folder);    // its photos and videos, subfolders too
 * </pre>
 *
 * install() registers MediaStoreProvider (authority "media", empty) with Robolectric, and a
 * receiver for the scanner's broadcasts: ACTION_MEDIA_SCANNER_SCAN_FILE of a file or folder and
 * ACTION_MEDIA_MOUNTED of a storage root scan it as importFolder/importFile do (they run when
 * the main looper is idled). importFolder scans a folder: each photo and video (by extension)
 * gets or updates its row, and rows of files under it that are gone are removed.
 */
public class MediaStoreStub {
    private static Application sApplication;

    public static synchronized void install() {
        Application app = RuntimeEnvironment.getApplication();
        if (sApplication == app) return;
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        sApplication = app;

        BroadcastReceiver scanner = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Uri data = intent.getData();
                if (data == null || data.getPath() == null) return;
                File file = new File(data.getPath());
                if (file.isDirectory()) {
                    importFolder(context, file);
                } else if (file.exists()) {
                    importFile(context, file);
                } else {
                    context.getContentResolver().delete(
                            MediaStore.Files.getContentUri("external"), "_data = ?",
                            new String[] {file.getPath()});
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addDataScheme(ContentResolver.SCHEME_FILE);
        app.registerReceiver(scanner, filter);
    }

    /** Scans the folder and its subfolders; returns how many photos and videos it holds. */
    public static int importFolder(Context context, File folder) {
        int count = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    count += importFolder(context, file);
                } else if (importFile(context, file) != null) {
                    count++;
                }
            }
        }
        // Rows of files that are gone
        ContentResolver resolver = context.getContentResolver();
        Uri filesUri = MediaStore.Files.getContentUri("external");
        Cursor c = resolver.query(filesUri, new String[] {"_data"}, "_data LIKE ?",
                new String[] {folder.getPath() + "/%"}, null);
        ArrayList<String> gone = new ArrayList<String>();
        try {
            while (c.moveToNext()) {
                if (!new File(c.getString(0)).exists()) gone.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        for (String path : gone) {
            resolver.delete(filesUri, "_data = ?", new String[] {path});
        }
        return count;
    }

    /** Adds or updates the row of one photo or video; its uri, or null for other files. */
    public static Uri importFile(Context context, File file) {
        String mimeType = mimeTypeOf(file.getName());
        if (mimeType == null) return null;
        boolean isImage = mimeType.startsWith("image/");
        Uri base = isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("mime_type", mimeType);
        values.put("_size", file.length());
        values.put("datetaken", file.lastModified());
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        if (isImage) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            values.put("width", Math.max(options.outWidth, 0));
            values.put("height", Math.max(options.outHeight, 0));
            values.put("orientation", orientationOf(file));
        }

        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(MediaStore.Files.getContentUri("external"),
                new String[] {"_id"}, "_data = ?", new String[] {file.getPath()}, null);
        long id = -1;
        try {
            if (c.moveToFirst()) id = c.getLong(0);
        } finally {
            c.close();
        }
        if (id < 0) return resolver.insert(base, values);
        Uri uri = base.buildUpon().appendPath(String.valueOf(id)).build();
        resolver.update(uri, values, null, null);
        return uri;
    }

    private static int orientationOf(File file) {
        try {
            switch (new ExifInterface(file.getPath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private static String mimeTypeOf(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) return null;
        switch (name.substring(dot + 1).toLowerCase(Locale.ROOT)) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "bmp": return "image/bmp";
            case "webp": return "image/webp";
            case "mp4": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "webm": return "video/webm";
            case "mkv": return "video/x-matroska";
            default: return null;
        }
    }
}
