/*
 * Holds the MediaStore row of one photo or video in public fields and serves the MediaItem getters
 * from them. A row arrives through updateFromCursor in one of two ways. loadFromId queries the row
 * by id with a projection built by projection(). updateContent takes a cursor already on the row
 * and moves to a new data version only when changeKey shows a difference. Subclasses name the
 * table through getBaseUri, and that uri serves the query, the content uri and delete alike.
 */
package com.melrolia.gallery.data;

import android.database.Cursor;
import android.net.Uri;

import com.melrolia.gallery.app.GalleryApp;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

/** A photo or video of the MediaStore, filled from its row. */
public abstract class LocalMediaItem extends MediaItem {
    /**
     * Every column updateFromCursor reads by name; a projection missing one of them makes
     * getColumnIndexOrThrow throw.
     */
    private static final String[] COLUMNS = {
            "_id", "title", "mime_type", "_size", "_data", "date_modified", "bucket_id", "width",
            "height", "isfavorite"};

    protected final GalleryApp mApplication;

    public int id;
    public String caption;
    public String mimeType;
    public long fileSize;
    public String filePath;
    public long dateModifiedInSec;
    public int bucketId;
    public int width;
    public int height;
    protected int mIsFavorite;

    public LocalMediaItem(Path path, GalleryApp application, long version) {
        super(path, version);
        mApplication = application;
    }

    /** The columns updateFromCursor reads, and the given ones after them. */
    static String[] projection(String... more) {
        // Copies the base columns into an array long enough for the extras and appends them, so
        // projection("duration") gives eleven names with "duration" last.
        String[] columns = Arrays.copyOf(COLUMNS, COLUMNS.length + more.length);
        System.arraycopy(more, 0, columns, COLUMNS.length, more.length);
        return columns;
    }

    /** The MediaStore table of this kind of item. */
    protected abstract Uri getBaseUri();

    /** Reads the row; true if anything changed. */
    protected boolean updateFromCursor(Cursor cursor) {
        // Snapshot taken before the fields are overwritten; comparing it with a fresh snapshot
        // after the reads is what detects a change.
        Object[] old = changeKey();

        id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        caption = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
        fileSize = cursor.getLong(cursor.getColumnIndexOrThrow("_size"));
        filePath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        dateModifiedInSec = cursor.getLong(cursor.getColumnIndexOrThrow("date_modified"));
        bucketId = cursor.getInt(cursor.getColumnIndexOrThrow("bucket_id"));
        width = cursor.getInt(cursor.getColumnIndexOrThrow("width"));
        height = cursor.getInt(cursor.getColumnIndexOrThrow("height"));
        mIsFavorite = cursor.getInt(cursor.getColumnIndexOrThrow("isfavorite"));

        // Arrays.equals compares the boxed values element by element; bucketId and mimeType are
        // not in the key, so a row differing only in those returns false.
        return !Arrays.equals(old, changeKey());
    }

    /** The values whose change counts as a change of the item. */
    private Object[] changeKey() {
        return new Object[] {id, filePath, fileSize, dateModifiedInSec, width, height,
                mIsFavorite, caption};
    }

    /** Reads the row of the given id; throws if the MediaStore has none. */
    protected void loadFromId(int rowId, String[] projection) {
        // Asks for the rows whose _id equals rowId, passed as a selection argument; only the first
        // row of the result is read.
        Cursor cursor = mApplication.getContentResolver().query(getBaseUri(), projection,
                "_id=?", new String[] {String.valueOf(rowId)}, null);
        if (cursor == null) {
            throw new RuntimeException("cannot get cursor for: " + mPath);
        }
        try {
            if (cursor.moveToNext()) {
                updateFromCursor(cursor);
            } else {
                throw new RuntimeException("cannot find data for: " + mPath);
            }
        } finally {
            // The cursor is closed on the found and the not-found path, and also when
            // updateFromCursor throws.
            cursor.close();
        }
    }

    /** Brings in a newer row of this item; a change gives a new data version. */
    public void updateContent(Cursor cursor) {
        if (updateFromCursor(cursor)) {
            // The number comes from the shared serial of MediaObject, so it is higher than any
            // version handed out before.
            mDataVersion = nextVersionNumber();
        }
    }

    /** DBHelper.FAVORITE_TRUE or FAVORITE_FALSE, from the isfavorite column. */
    public int isFavorite() {
        return mIsFavorite;
    }

    public int getBucketId() {
        return bucketId;
    }

    @Override
    public String getName() {
        return caption;
    }

    @Override
    public long getSize() {
        return fileSize;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public Uri getContentUri() {
        // The table uri with the id as its last segment, so id 42 gives the table uri followed by
        // /42.
        return getBaseUri().buildUpon().appendPath(String.valueOf(id)).build();
    }

    /** Removes the row; the MediaStore removes the file with it. */
    @Override
    public boolean delete() {
        // True when at least one row was removed; false when no row had this id.
        return mApplication.getContentResolver().delete(getBaseUri(), "_id=?",
                new String[] {String.valueOf(id)}) > 0;
    }

    @Override
    public MediaDetails getDetails() {
        MediaDetails details = super.getDetails();
        details.addDetail(MediaDetails.INDEX_PATH, filePath);
        details.addDetail(MediaDetails.INDEX_TITLE, caption);
        details.addDetail(MediaDetails.INDEX_DATETIME,
                DateFormat.getDateTimeInstance().format(new Date(dateModifiedInSec * 1000)));
        details.addDetail(MediaDetails.INDEX_WIDTH, width);
        details.addDetail(MediaDetails.INDEX_HEIGHT, height);
        details.addDetail(MediaDetails.INDEX_MIMETYPE, mimeType);
        details.addDetail(MediaDetails.INDEX_SIZE, fileSize);
        return details;
    }
}
