/*
 * Reads one MediaStore bucket as a media set. The constructor picks the table and filter: the
 * images table for photos, or the files table limited to image and video rows otherwise. Items are
 * read a page at a time through a limit query parameter. They are matched with existing objects
 * through DataManager, so a path keeps one object whose fields get refreshed. Count and name are
 * cached until reload() finds the notifier dirty, which happens on any change to the image or
 * video tables. Then both caches are cleared and a new version is taken.
 */
package com.melrolia.gallery.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.melrolia.gallery.app.GalleryApp;

import java.util.ArrayList;

/**
 * The photos ("/local/image/<bucket id>") or the photos and videos ("/local/all/<bucket id>") of
 * one MediaStore bucket, that is one folder, newest first.
 */
public class LocalAlbum extends MediaSet {
    private static final int INVALID_COUNT = -1;
    /**
     * Rows with the same date are ordered by id, so the order stays the same from one page query
     * to the next.
     */
    private static final String ORDER = "datetaken DESC, _id DESC";
    private static final String[] COUNT_PROJECTION = {"count(*)"};
    private static final String[] ALL_PROJECTION =
            LocalMediaItem.projection("orientation", "duration", "media_type");

    private final GalleryApp mApplication;
    private final ContentResolver mResolver;
    private final int mBucketId;
    private final Uri mBaseUri;
    private final String mWhere;
    private final String[] mProjection;
    private final ChangeNotifier mNotifier;
    private int mCachedCount = INVALID_COUNT;
    private String mName;

    /** mediaType: MEDIA_TYPE_IMAGE, or both it and MEDIA_TYPE_VIDEO for all. */
    public LocalAlbum(Path path, GalleryApp application, int bucketId, int mediaType) {
        super(path, nextVersionNumber());
        mApplication = application;
        mResolver = application.getContentResolver();
        mBucketId = bucketId;
        if (mediaType == MEDIA_TYPE_IMAGE) {
            mBaseUri = Images.Media.EXTERNAL_CONTENT_URI;
            mWhere = "bucket_id = ?";
            mProjection = LocalImage.PROJECTION;
        } else {
            mBaseUri = MediaStore.Files.getContentUri("external");
            // In the files table, media types 1 and 3 are images and videos.
            mWhere = "bucket_id = ? AND media_type IN (1,3)";
            mProjection = ALL_PROJECTION;
        }
        mNotifier = new ChangeNotifier(this, new Uri[] {
                Images.Media.EXTERNAL_CONTENT_URI, Video.Media.EXTERNAL_CONTENT_URI},
                application);
    }

    public int getBucketId() {
        return mBucketId;
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        if (count <= 0) return list;
        Uri uri = mBaseUri.buildUpon()
                .appendQueryParameter("limit", start + "," + count).build();
        Cursor cursor = mResolver.query(uri, mProjection, mWhere,
                new String[] {String.valueOf(mBucketId)}, ORDER);
        if (cursor == null) return list;
        try {
            int typeIndex = cursor.getColumnIndex("media_type");
            while (cursor.moveToNext()) {
                // The images-only projection has no media_type column, so then every row counts as
                // an image.
                boolean isImage = typeIndex < 0
                        || cursor.getInt(typeIndex) == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                list.add(loadOrUpdateItem(cursor, isImage));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private MediaItem loadOrUpdateItem(Cursor cursor, boolean isImage) {
        int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        // Images and videos go under different item paths, each keyed by the row's id.
        Path path = (isImage ? LocalImage.ITEM_PATH : LocalVideo.ITEM_PATH).getChild(id);
        // Peek and create happen under the shared lock, so a concurrent getMediaObject can't make
        // a second object for the same path in between.
        synchronized (DataManager.LOCK) {
            LocalMediaItem item =
                    (LocalMediaItem) mApplication.getDataManager().peekMediaObject(path);
            if (item == null) {
                item = isImage ? new LocalImage(path, mApplication, cursor)
                        : new LocalVideo(path, mApplication, cursor);
            } else {
                item.updateContent(cursor);
            }
            return item;
        }
    }

    @Override
    public int getMediaItemCount() {
        if (mCachedCount == INVALID_COUNT) {
            Cursor cursor = mResolver.query(mBaseUri, COUNT_PROJECTION, mWhere,
                    new String[] {String.valueOf(mBucketId)}, null);
            // A null cursor gives 0 without caching it, so the next call queries again.
            if (cursor == null) return 0;
            try {
                // A bucket with no rows caches 0.
                mCachedCount = cursor.moveToNext() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
            }
        }
        return mCachedCount;
    }

    /** The folder's name, as the MediaStore gives it for the bucket. */
    @Override
    public String getName() {
        if (mName == null) {
            Cursor cursor = mResolver.query(mBaseUri, new String[] {"bucket_display_name"},
                    mWhere, new String[] {String.valueOf(mBucketId)}, null);
            // As with the count, a null cursor is not cached.
            if (cursor == null) return "";
            try {
                // The name comes from the first matching row; a bucket with no rows caches "".
                mName = cursor.moveToNext() ? cursor.getString(0) : "";
            } finally {
                cursor.close();
            }
        }
        return mName;
    }

    @Override
    public long reload() {
        // The caches are cleared only when the notifier reports a change since the last check.
        if (mNotifier.isDirty()) {
            mDataVersion = nextVersionNumber();
            mCachedCount = INVALID_COUNT;
            mName = null;
        }
        return mDataVersion;
    }
}
