/*
 * Lists local albums, one child set per distinct bucket in the images table, ordered by bucket
 * display name. Each child comes from DataManager by adding the bucket id to this set's path, so
 * the same album object is reused across reloads. reload() queries the buckets again only when the
 * images table changed, but reloads every child on each call.
 */
package com.melrolia.gallery.data;

import android.database.Cursor;
import android.provider.MediaStore.Images;

import com.melrolia.gallery.app.GalleryApp;

import java.util.ArrayList;

/** The local albums ("/local/image"), one per MediaStore bucket holding photos, by folder name. */
public class LocalAlbumSet extends MediaSet {
    /**
     * DISTINCT applies to the whole selection, giving one row per bucket id and name pair.
     */
    private static final String[] PROJECTION = {"DISTINCT bucket_id", "bucket_display_name"};
    private static final String ORDER = "bucket_display_name";

    private final GalleryApp mApplication;
    private final ChangeNotifier mNotifier;
    private ArrayList<MediaSet> mAlbums = new ArrayList<MediaSet>();

    public LocalAlbumSet(Path path, GalleryApp application) {
        super(path, nextVersionNumber());
        mApplication = application;
        mNotifier = new ChangeNotifier(this, Images.Media.EXTERNAL_CONTENT_URI, application);
    }

    @Override
    public String getName() {
        return mPath.getmSegment();
    }

    @Override
    public int getSubMediaSetCount() {
        return mAlbums.size();
    }

    @Override
    public MediaSet getSubMediaSet(int index) {
        return mAlbums.get(index);
    }

    private ArrayList<MediaSet> loadAlbums() {
        ArrayList<MediaSet> albums = new ArrayList<MediaSet>();
        Cursor cursor = mApplication.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                PROJECTION, null, null, ORDER);
        if (cursor == null) return albums;
        DataManager dataManager = mApplication.getDataManager();
        try {
            while (cursor.moveToNext()) {
                // The bucket id is read as an int and becomes the child segment, for example
                // "/local/image/<id>".
                MediaSet album = dataManager.getMediaSet(mPath.getChild(cursor.getInt(0)));
                // Buckets whose path gives no set are skipped.
                if (album != null) albums.add(album);
            }
        } finally {
            cursor.close();
        }
        return albums;
    }

    @Override
    public long reload() {
        if (mNotifier.isDirty()) {
            mAlbums = loadAlbums();
            mDataVersion = nextVersionNumber();
        }
        // Children are reloaded even when the list is unchanged, since each one watches for its
        // own changes.
        for (MediaSet album : mAlbums) {
            album.reload();
        }
        return mDataVersion;
    }
}
