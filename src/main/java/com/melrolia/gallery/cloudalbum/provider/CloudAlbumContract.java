/*
 * Names the database file and version, the content provider authority, and the table and column
 * names for five tables: cloud images, all cloud images, upload, download and geo. Each content
 * URI is built by joining the authority with a table path and is parsed once when the class loads.
 * Every table class implements BaseColumns and maps COLUMN_ID to its _id column. The upload and
 * download tables share column names for sync key, paths, group, app id and status.
 */
package com.melrolia.gallery.cloudalbum.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class CloudAlbumContract {
    public static String DB_NAME = "fihgallerycloud.db";
    /**
     * Must stay declared above the URI strings. Static initializers run in textual order, and a
     * forward reference to this field by simple name would not compile. The URIs copy its value
     * once at class load, so reassigning this field later leaves them unchanged.
     */
    public static String authorities = "com.melrolia.gallery.cloudalbum.provider";
    public static int DB_VERSION = 4;
    private static String URI_BASE_STR = "content://" + authorities + "/cloud_images";
    /**
     * Each path segment matches the TABLE_NAME of one table class: cloud_images for CloudImages,
     * cloud_all_images for CloudAllImages, and upload, download and geo for the other three
     * tables.
     */
    public static Uri URI_BASE = Uri.parse(URI_BASE_STR);

    private static String URI_ALL_STR = "content://" + authorities + "/cloud_all_images";
    public static Uri URI_ALL_BASE = Uri.parse(URI_ALL_STR);

    private static String URI_UPLOAD_STR = "content://" + authorities + "/upload";
    public static Uri URI_UPLOAD_BASE = Uri.parse(URI_UPLOAD_STR);

    private static String URI_DOWNLOAD_STR = "content://" + authorities + "/download";
    public static Uri URI_DOWNLOAD_BASE = Uri.parse(URI_DOWNLOAD_STR);

    private static String URI_GEO_STR = "content://" + authorities + "/geo";
    public static Uri URI_GEO_BASE = Uri.parse(URI_GEO_STR);

    /**
     * COLUMN_ID takes _ID from BaseColumns, which makes the key column _id here and in each table
     * below.
     */
    public static abstract class CloudImages implements BaseColumns {
        // 表名
        public static String TABLE_NAME = "cloud_images";
        // 字段
        public static String COLUMN_ID = _ID;
        public static String COLUMN_SIZE = "_size";
        public static String COLUMN_SYNC_KEY = "_sync_key";
        public static String COLUMN_DATE_MODIFIED = "_date_modified";
        public static String COLUMN_LOCAL_PATH = "_local_path";
        public static String COLUMN_CLOUD_PATH = "_cloud_path";
        public static String COLUMN_CLOUD_CREATE_DATE = "_cloud_create_date";
        public static String COLUMN_CLOUD_MODIFY_DATE = "_cloud_modify_date";

    }

    /**
     * Differs from CloudImages by adding an is-folder column. It has no local path, cloud path or
     * date-modified columns.
     */
    public static abstract class CloudAllImages implements BaseColumns {
        // 表名
        public static String TABLE_NAME = "cloud_all_images";
        // 字段
        public static String COLUMN_ID = _ID;
        public static String COLUMN_SIZE = "_size";
        public static String COLUMN_SYNC_KEY = "_sync_key";
        public static String COLUMN_IS_FOLDER = "_is_folder";
        public static String COLUMN_CLOUD_CREATE_DATE = "_cloud_create_date";
        public static String COLUMN_CLOUD_MODIFY_DATE = "_cloud_modify_date";

    }

    /**
     * Columns line up one for one with the UploadData fields, the id included.
     */
    public static abstract class UploadTable implements BaseColumns {
        // 表名
        public static String TABLE_NAME = "upload";
        // 字段
        public static String COLUMN_ID = _ID;
        public static String COLUMN_SYNC_KEY = "_sync_key";
        public static String COLUMN_LOCAL_PATH = "_local_path";
        public static String COLUMN_CLOUD_PATH = "_cloud_path";
        public static String COLUMN_IS_GROUP = "_is_group";
        public static String COLUMN_WHICH_GROUP = "_which_group";
        public static String COLUMN_UPLOAD_PROGRESS = "_upload_progress";
        public static String COLUMN_STATUS = "_status";
        public static String COLUMN_APP_ID = "_app_id";
    }
    
    /**
     * Its columns mirror the DownloadData fields, and the app id sits third, in the same place as
     * in the DownloadData constructor.
     */
    public static abstract class DownloadTable implements BaseColumns {
        // 表名
        public static String TABLE_NAME = "download";
        // 字段
        public static String COLUMN_ID = _ID;
        public static String COLUMN_SYNC_KEY = "_sync_key";
        public static String COLUMN_LOCAL_PATH = "_local_path";
        public static String COLUMN_APP_ID = "_app_id";
        public static String COLUMN_CLOUD_PATH = "_cloud_path";
        public static String COLUMN_IS_GROUP = "_is_group";
        public static String COLUMN_WHICH_GROUP = "_which_group";
        public static String COLUMN_DOWNLOAD_PROGRESS = "_download_progress";
        public static String COLUMN_STATUS = "_status";

        /**
         * Values 0 and 1 equal the list codes in DownloadData.DownloadGroup.
         */
        public static class DownloadGroupStatus {
            public static final int GROUP_DOWNLOADING = 0;
            public static final int GROUP_DOWNLOAD_FINISH = 1;
        }
    }


    /**
     * One row per longitude, latitude and address. Unlike the columns of the other tables, these
     * names have no leading underscore.
     */
    public static abstract class GeoTable implements BaseColumns {
        // 表名
        public static String TABLE_NAME = "geo";
        // 字段
        public static String COLUMN_ID = _ID;
        public static String COLUMN_LNG = "lng";
        public static String COLUMN_LAT = "lat";
        public static String COLUMN_ADDR = "addr";
    }

}
