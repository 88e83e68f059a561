/*
 * Creates and maintains the SQLite schema for cloud images, the upload and download queues and geo
 * data, and offers static helpers that work on the two queues through a ContentResolver at
 * CloudAlbumContract's upload and download URIs, not through this helper's own database. onCreate
 * builds five tables in one transaction and seeds each queue with two header rows, one per group,
 * and onUpgrade drops everything and rebuilds it. Queue rows are keyed by sync key and sorted into
 * group 0 or 1 by which_group, while is_group separates the seeded header rows (1) from real items
 * (0). The clear helpers rely on that split.
 */
package com.melrolia.gallery.cloudalbum.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.melrolia.gallery.cloudalbum.data.DownloadData;
import com.melrolia.gallery.cloudalbum.data.UploadData;

/**
 * Opened by name and version like any SQLiteOpenHelper; the static helpers need only a Context, so
 * they work without an instance of this class.
 */
public class CloudAlbumHelper extends SQLiteOpenHelper {

    private static final String TAG = "CloudAlbumHelper";
    private Context mContext = null;

    /**
     * Arguments go straight to SQLiteOpenHelper, which calls onCreate for a new database file and
     * onUpgrade when the stored version is lower than version.
     */
    public CloudAlbumHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                            int version) {
        super(context, name, factory, version);
        mContext = context;
    }

    /**
     * All table creation and seed inserts run in one transaction. setTransactionSuccessful is
     * reached only after the last statement, so if any execSQL throws, endTransaction in the
     * finally block rolls everything back and leaves no partial schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "-->onCreate");
        StringBuffer sql = new StringBuffer();

        StringBuffer sqlAll = new StringBuffer();
        try {
            db.beginTransaction();
            // Holds cloud image records: size, sync key, modification date, local and cloud paths,
            // and the cloud create and modify dates. AUTOINCREMENT on _id keeps ids from being
            // reused after rows are deleted.
            sql.append("CREATE TABLE "
                    + CloudAlbumContract.CloudImages.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + CloudAlbumContract.CloudImages.COLUMN_SIZE + " INTEGER,"
                    + CloudAlbumContract.CloudImages.COLUMN_SYNC_KEY + " TEXT,"
                    + CloudAlbumContract.CloudImages.COLUMN_DATE_MODIFIED
                    + " INTEGER,"
                    + CloudAlbumContract.CloudImages.COLUMN_LOCAL_PATH
                    + " TEXT,"
                    + CloudAlbumContract.CloudImages.COLUMN_CLOUD_PATH
                    + " TEXT,"
                    + CloudAlbumContract.CloudImages.COLUMN_CLOUD_CREATE_DATE
                    + " INTEGER(0),"
                    + CloudAlbumContract.CloudImages.COLUMN_CLOUD_MODIFY_DATE
                    + " INTEGER)");
            db.execSQL(sql.toString());

            // Holds all cloud entries with an is-folder flag; its two date column names are taken
            // from the CloudImages constants.
            sqlAll.append("CREATE TABLE "
                    + CloudAlbumContract.CloudAllImages.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + CloudAlbumContract.CloudAllImages.COLUMN_SIZE
                    + " INTEGER,"
                    + CloudAlbumContract.CloudAllImages.COLUMN_SYNC_KEY
                    + " TEXT,"
                    + CloudAlbumContract.CloudAllImages.COLUMN_IS_FOLDER
                    + " INTEGER,"
                    + CloudAlbumContract.CloudImages.COLUMN_CLOUD_CREATE_DATE
                    + " INTEGER,"
                    + CloudAlbumContract.CloudImages.COLUMN_CLOUD_MODIFY_DATE
                    + " INTEGER)");
            db.execSQL(sqlAll.toString());

            StringBuffer upload = new StringBuffer();
            // Column order here fixes the positional order the seed INSERTs below depend on: _id,
            // sync key, local path, app id, cloud path, is_group, which_group, progress, status.
            // Adding or reordering a column means changing those VALUES lists too.
            upload.append("CREATE TABLE "
                    + CloudAlbumContract.UploadTable.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + CloudAlbumContract.DownloadTable.COLUMN_SYNC_KEY
                    + " TEXT,"
                    + CloudAlbumContract.UploadTable.COLUMN_LOCAL_PATH
                    + " TEXT,"
                    + CloudAlbumContract.UploadTable.COLUMN_APP_ID + " TEXT,"
                    + CloudAlbumContract.UploadTable.COLUMN_CLOUD_PATH
                    + " TEXT,"
                    + CloudAlbumContract.UploadTable.COLUMN_IS_GROUP
                    + " INTEGER,"
                    + CloudAlbumContract.UploadTable.COLUMN_WHICH_GROUP
                    + " INTEGER,"
                    + CloudAlbumContract.UploadTable.COLUMN_UPLOAD_PROGRESS
                    + " INTEGER,"
                    + CloudAlbumContract.DownloadTable.COLUMN_STATUS
                    + " INTEGER)");
            db.execSQL(upload.toString());

            // Seeds two header rows with explicit _id 1 and 2. Both have is_group 1, with
            // which_group 0 for row 1 and 1 for row 2, and progress and status 0. Because is_group
            // is 1, the clear helpers, which match only is_group = 0, never delete them.
            db.execSQL("INSERT INTO " + CloudAlbumContract.UploadTable.TABLE_NAME
                    + " VALUES (1, 'uploading', '', '', '', 1, 0, 0, 0)");
            db.execSQL("INSERT INTO " + CloudAlbumContract.UploadTable.TABLE_NAME
                    + " VALUES (2, 'upload_finish', '', '', '', 1, 1, 0, 0)");

            StringBuffer download = new StringBuffer();
            // Mirrors the upload table column for column, with download progress in place of
            // upload progress, so the same positional seed layout applies.
            download.append("CREATE TABLE "
                    + CloudAlbumContract.DownloadTable.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + CloudAlbumContract.DownloadTable.COLUMN_SYNC_KEY
                    + " TEXT,"
                    + CloudAlbumContract.DownloadTable.COLUMN_LOCAL_PATH
                    + " TEXT,"
                    + CloudAlbumContract.UploadTable.COLUMN_APP_ID + " TEXT,"
                    + CloudAlbumContract.DownloadTable.COLUMN_CLOUD_PATH
                    + " TEXT,"
                    + CloudAlbumContract.DownloadTable.COLUMN_IS_GROUP
                    + " INTEGER,"
                    + CloudAlbumContract.DownloadTable.COLUMN_WHICH_GROUP
                    + " INTEGER,"
                    + CloudAlbumContract.DownloadTable.COLUMN_DOWNLOAD_PROGRESS
                    + " INTEGER,"
                    + CloudAlbumContract.DownloadTable.COLUMN_STATUS
                    + " INTEGER)");
            db.execSQL(download.toString());

            // Same header layout as the upload table: _id 1 heads group 0 and _id 2 heads group 1.
            db.execSQL("INSERT INTO " + CloudAlbumContract.DownloadTable.TABLE_NAME
                    + " VALUES (1, 'downloading', '', '', '', 1, 0, 0, 0)");
            db.execSQL("INSERT INTO " + CloudAlbumContract.DownloadTable.TABLE_NAME
                    + " VALUES (2, 'download_finish', '', '', '', 1, 1, 0, 0)");

            StringBuffer geo = new StringBuffer();
            // Latitude and longitude are stored as TEXT beside the address.
            geo.append("CREATE TABLE " + CloudAlbumContract.GeoTable.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + CloudAlbumContract.GeoTable.COLUMN_LAT + " TEXT,"
                    + CloudAlbumContract.GeoTable.COLUMN_LNG + " TEXT,"
                    + CloudAlbumContract.GeoTable.COLUMN_ADDR + " TEXT)");
            db.execSQL(geo.toString());

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        Log.i(TAG, "onCreate-->");
    }

    /**
     * Any version change discards all five tables and their rows, including queued uploads and
     * downloads, then onCreate rebuilds them and re-inserts the header rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS "
                + CloudAlbumContract.CloudImages.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "
                + CloudAlbumContract.CloudAllImages.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "
                + CloudAlbumContract.UploadTable.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "
                + CloudAlbumContract.DownloadTable.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "
                + CloudAlbumContract.GeoTable.TABLE_NAME);
        onCreate(db);

    }

    /**
     * Notifies observers registered on the upload base URI; the null observer argument excludes no
     * observer from the notification.
     */
    public static void notifyUploadChanged(Context context) {
        ContentResolver cr = context.getContentResolver();
        cr.notifyChange(CloudAlbumContract.URI_UPLOAD_BASE, null);
    }

    /**
     * Same notification as notifyUploadChanged, on the download base URI.
     */
    public static void notifyDownloadChanged(Context context) {
        ContentResolver cr = context.getContentResolver();
        cr.notifyChange(CloudAlbumContract.URI_DOWNLOAD_BASE, null);
    }

    /**
     * Copies each UploadData field into its column and inserts through the content provider, which
     * assigns _id. No duplicate check happens here; isExistOnUploadList is the test for a key
     * already queued in group 0.
     */
    public static void addItemForUpload(Context context, UploadData uploadData) {
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.clear();
        cv.put(CloudAlbumContract.UploadTable.COLUMN_SYNC_KEY,
                uploadData.getSyncKey());
        cv.put(CloudAlbumContract.UploadTable.COLUMN_LOCAL_PATH,
                uploadData.getLocalPath());
        cv.put(CloudAlbumContract.UploadTable.COLUMN_APP_ID,
                uploadData.getUploadAppId());
        cv.put(CloudAlbumContract.UploadTable.COLUMN_CLOUD_PATH,
                uploadData.getCloudPath());
        cv.put(CloudAlbumContract.UploadTable.COLUMN_IS_GROUP,
                uploadData.isGroup());
        cv.put(CloudAlbumContract.UploadTable.COLUMN_WHICH_GROUP,
                uploadData.getGroup());
        cv.put(CloudAlbumContract.UploadTable.COLUMN_UPLOAD_PROGRESS,
                uploadData.getUploadProgerss());
        cv.put(CloudAlbumContract.UploadTable.COLUMN_STATUS,
                uploadData.getUploadStatus());
        cr.insert(CloudAlbumContract.URI_UPLOAD_BASE, cv);
    }

    public static void addItemForDownload() {

    }

    /**
     * Download counterpart of addItemForUpload: one row per call, with no check for an existing
     * sync key.
     */
    public static void addItemForDownload(Context context,
                                          DownloadData downloadData) {
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.clear();
        cv.put(CloudAlbumContract.DownloadTable.COLUMN_SYNC_KEY,
                downloadData.getSyncKey());
        cv.put(CloudAlbumContract.DownloadTable.COLUMN_LOCAL_PATH,
                downloadData.getLocalPath());
        cv.put(CloudAlbumContract.DownloadTable.COLUMN_APP_ID,
                downloadData.getDownloadAppId());
        cv.put(CloudAlbumContract.DownloadTable.COLUMN_CLOUD_PATH,
                downloadData.getCloudPath());
        cv.put(CloudAlbumContract.DownloadTable.COLUMN_IS_GROUP,
                downloadData.isGroup());
        cv.put(CloudAlbumContract.DownloadTable.COLUMN_WHICH_GROUP,
                downloadData.getGroup());
        cv.put(CloudAlbumContract.DownloadTable.COLUMN_DOWNLOAD_PROGRESS,
                downloadData.getDownloadProgerss());
        cv.put(CloudAlbumContract.DownloadTable.COLUMN_STATUS,
                downloadData.getDownloadStatus());
        cr.insert(CloudAlbumContract.URI_DOWNLOAD_BASE, cv);
    }

    /**
     * Returns true only if a row with this sync key sits in group 0 (which_group = 0). A key
     * present only in group 1, a null cursor or an empty result all give false. The cursor is
     * closed on both the found and the not-found path.
     */
    public static boolean isExistOnUploadList(Context context,
                                              UploadData uploadData) {
        ContentResolver cr = context.getContentResolver();
        String sync_key = uploadData.getSyncKey();
        // Quotes are doubled so the key stays inside the SQL string literal
        String selection = CloudAlbumContract.UploadTable.COLUMN_SYNC_KEY
                + " = '" + String.valueOf(sync_key).replace("'", "''") + "'" + " and "
                + CloudAlbumContract.UploadTable.COLUMN_WHICH_GROUP + " = '"
                + 0 + "'";
        Cursor cursor = cr.query(CloudAlbumContract.URI_UPLOAD_BASE, null,
                selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Log.w(TAG, "image exist in upload list " + sync_key);
                cursor.close();
                return true;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Download counterpart of isExistOnUploadList, with the same group 0 restriction and the same
     * cursor closing on every non-null path.
     */
    public static boolean isExistOnDownloadList(Context context,
                                                DownloadData downloadData) {
        ContentResolver cr = context.getContentResolver();
        String sync_key = downloadData.getSyncKey();
        // Example of the quoting: key a'b becomes 'a''b'. A null key becomes the text null through
        // String.valueOf, so it matches only a stored string null.
        String selection = CloudAlbumContract.DownloadTable.COLUMN_SYNC_KEY
                + " = '" + String.valueOf(sync_key).replace("'", "''") + "'" + " and "
                + CloudAlbumContract.DownloadTable.COLUMN_WHICH_GROUP + " = '"
                + 0 + "'";
        Cursor cursor = cr.query(CloudAlbumContract.URI_DOWNLOAD_BASE, null,
                selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Log.w(TAG, "image exist in download list " + sync_key);
                cursor.close();
                return true;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Writes status and progress together to every upload row whose sync key matches, in either
     * group. which_group is left unchanged, so moving an item between groups is a separate call to
     * updateWhichGroupForUpload. The row count from update is discarded.
     */
    public static void updateUploadStatus(Context context, UploadData uploadData) {
        ContentResolver cr = context.getContentResolver();
        String sync_key = uploadData.getSyncKey();
        int upload_status = uploadData.getUploadStatus();
        int upload_progress = uploadData.getUploadProgerss();

        String selection = CloudAlbumContract.UploadTable.COLUMN_SYNC_KEY
                + " = '" + String.valueOf(sync_key).replace("'", "''") + "'";
        ContentValues cv = new ContentValues();
        cv.clear();
        cv.put(CloudAlbumContract.UploadTable.COLUMN_STATUS, upload_status);
        cv.put(CloudAlbumContract.UploadTable.COLUMN_UPLOAD_PROGRESS,
                upload_progress);
        cr.update(CloudAlbumContract.URI_UPLOAD_BASE, cv, selection, null);
    }

    /**
     * Download counterpart: sets status and progress on every row with this sync key, whatever its
     * group.
     */
    public static void updateDownloadStatus(Context context,
                                            DownloadData downloadData) {
        ContentResolver cr = context.getContentResolver();
        String sync_key = downloadData.getSyncKey();
        int download_status = downloadData.getDownloadStatus();
        int download_progress = downloadData.getDownloadProgerss();

        String selection = CloudAlbumContract.DownloadTable.COLUMN_SYNC_KEY
                + " = '" + String.valueOf(sync_key).replace("'", "''") + "'";
        ContentValues cv = new ContentValues();
        cv.clear();
        cv.put(CloudAlbumContract.DownloadTable.COLUMN_STATUS, download_status);
        cv.put(CloudAlbumContract.DownloadTable.COLUMN_DOWNLOAD_PROGRESS,
                download_progress);
        cr.update(CloudAlbumContract.URI_DOWNLOAD_BASE, cv, selection, null);
    }

    /**
     * Moves every upload row with this sync key to the group in uploadData, for example from 0 to
     * 1. Status and progress are untouched and must be written with updateUploadStatus.
     */
    public static void updateWhichGroupForUpload(Context context,
                                                 UploadData uploadData) {
        ContentResolver cr = context.getContentResolver();
        String sync_key = uploadData.getSyncKey();
        int which_group = uploadData.getGroup();

        String selection = CloudAlbumContract.UploadTable.COLUMN_SYNC_KEY
                + " = '" + String.valueOf(sync_key).replace("'", "''") + "'";
        ContentValues cv = new ContentValues();
        cv.clear();
        cv.put(CloudAlbumContract.UploadTable.COLUMN_WHICH_GROUP, which_group);
        cr.update(CloudAlbumContract.URI_UPLOAD_BASE, cv, selection, null);
    }

    /**
     * Download counterpart: sets which_group on every row matching the sync key, leaving status
     * and progress alone.
     */
    public static void updateWhichGroupForDownload(Context context,
                                                   DownloadData downloadData) {
        ContentResolver cr = context.getContentResolver();
        String sync_key = downloadData.getSyncKey();
        int which_group = downloadData.getGroup();

        String selection = CloudAlbumContract.DownloadTable.COLUMN_SYNC_KEY
                + " = '" + String.valueOf(sync_key).replace("'", "''") + "'";
        ContentValues cv = new ContentValues();
        cv.clear();
        cv.put(CloudAlbumContract.DownloadTable.COLUMN_WHICH_GROUP, which_group);
        cr.update(CloudAlbumContract.URI_DOWNLOAD_BASE, cv, selection, null);
    }

    public static void cancelItemFromUpload() {

    }

    public static void cancelItemFromDownload() {

    }

    /**
     * Deletes real items (is_group 0) in group 0 and returns how many rows were deleted; header
     * row _id 1 survives because its is_group is 1. Example: three items in group 0 and two in
     * group 1 return 3, leaving the two group 1 items and both headers.
     */
    public static int clearUploadingList(Context context) {
        ContentResolver cr = context.getContentResolver();
        String selection = CloudAlbumContract.UploadTable.COLUMN_IS_GROUP
                + " = " + 0 + " and "
                + CloudAlbumContract.UploadTable.COLUMN_WHICH_GROUP + " = "
                + 0;
        return cr.delete(CloudAlbumContract.URI_UPLOAD_BASE, selection, null);
    }

    /**
     * Same as clearUploadingList for group 1: items with which_group 1 go, and header row _id 2
     * stays.
     */
    public static int clearUploadDoneList(Context context) {
        ContentResolver cr = context.getContentResolver();
        String selection = CloudAlbumContract.UploadTable.COLUMN_IS_GROUP
                + " = " + 0 + " and "
                + CloudAlbumContract.UploadTable.COLUMN_WHICH_GROUP + " = "
                + 1;
        return cr.delete(CloudAlbumContract.URI_UPLOAD_BASE, selection, null);
    }

    /**
     * Deletes download items in group 0 and returns the count; the group 0 header row stays
     * because its is_group is 1.
     */
    public static int clearDownloadingList(Context context) {
        ContentResolver cr = context.getContentResolver();
        String selection = CloudAlbumContract.DownloadTable.COLUMN_IS_GROUP
                + " = " + 0 + " and "
                + CloudAlbumContract.DownloadTable.COLUMN_WHICH_GROUP + " = "
                + 0;
        return cr.delete(CloudAlbumContract.URI_DOWNLOAD_BASE, selection, null);
    }

    /**
     * Deletes download items in group 1 and returns the count, keeping header row _id 2.
     */
    public static int clearDownloadDoneList(Context context) {
        ContentResolver cr = context.getContentResolver();
        String selection = CloudAlbumContract.DownloadTable.COLUMN_IS_GROUP
                + " = " + 0 + " and "
                + CloudAlbumContract.DownloadTable.COLUMN_WHICH_GROUP + " = "
                + 1;
        return cr.delete(CloudAlbumContract.URI_DOWNLOAD_BASE, selection, null);
    }

    /**
     * Looks up the upload row with this _id, reading only which_group, and returns true when that
     * value equals UploadData.UploadGroup.GROUP_FINISH_LIST. A null cursor or a missing row logs
     * an error and returns false, the same answer as a row in another group, so the result cannot
     * tell a missing id from an unfinished item.
     */
    public static boolean isBelongToUploadFinishList(Context context, int _id) {
        boolean isFinish;
        ContentResolver cr = context.getContentResolver();

        String[] projection = {
                CloudAlbumContract.UploadTable.COLUMN_WHICH_GROUP
        };
        String selection = CloudAlbumContract.UploadTable.COLUMN_ID
                + " = " + "'" + _id + "'";
        Cursor cursor = cr.query(CloudAlbumContract.URI_UPLOAD_BASE,
                projection, selection, null, null);
        if (cursor == null) {
            Log.e(TAG, "cursor is null in isBelongToUploadFinishList");
            isFinish = false;
        } else if (!cursor.moveToFirst()) {
            Log.e(TAG, "cursor is empty in isBelongToUploadFinishList");
            cursor.close();
            isFinish = false;
        } else {
            // The column index is found because the projection asked for this column. The value is
            // read before close, since a closed cursor can no longer be read.
            int which_group_column = cursor
                    .getColumnIndex(CloudAlbumContract.UploadTable.COLUMN_WHICH_GROUP);
            int which_group = cursor.getInt(which_group_column);
            if (cursor != null) {
                cursor.close();
            }
            if (which_group == UploadData.UploadGroup.GROUP_FINISH_LIST) {
                isFinish = true;
            } else {
                isFinish = false;
            }
        }
        return isFinish;
    }

    /**
     * Download counterpart of isBelongToUploadFinishList: true only when the row's which_group
     * equals DownloadData.DownloadGroup.GROUP_FINISH_LIST, and false for a null cursor, a missing
     * id or any other group.
     */
    public static boolean isBelongToDownloadFinishList(Context context, int _id) {
        boolean isFinish;
        ContentResolver cr = context.getContentResolver();

        String[] projection = {
                CloudAlbumContract.DownloadTable.COLUMN_WHICH_GROUP
        };
        String selection = CloudAlbumContract.DownloadTable.COLUMN_ID
                + " = " + "'" + _id + "'";
        Cursor cursor = cr.query(CloudAlbumContract.URI_DOWNLOAD_BASE,
                projection, selection, null, null);
        if (cursor == null) {
            Log.e(TAG, "cursor is null in isBelongToDownloadFinishList");
            isFinish = false;
        } else if (!cursor.moveToFirst()) {
            Log.e(TAG, "cursor is empty in isBelongToDownloadFinishList");
            cursor.close();
            isFinish = false;
        } else {
            int which_group_column = cursor
                    .getColumnIndex(CloudAlbumContract.DownloadTable.COLUMN_WHICH_GROUP);
            // The group value is copied out before the cursor is closed, so the comparison below
            // no longer needs the cursor.
            int which_group = cursor.getInt(which_group_column);
            if (cursor != null) {
                cursor.close();
            }
            if (which_group == DownloadData.DownloadGroup.GROUP_FINISH_LIST) {
                isFinish = true;
            } else {
                isFinish = false;
            }
        }
        return isFinish;
    }
}
