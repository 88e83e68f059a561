package com.melrolia.gallery.data;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.melrolia.gallery.app.GalleryApp;

import java.util.ArrayList;

/**
 * The local albums, one per MediaStore bucket holding photos ("/local/image"), videos
 * ("/local/video") or either ("/local/all"), by folder name.
 */
public class LocalAlbumSet extends MediaSet {
    private static final String[] PROJECTION = {"DISTINCT bucket_id", "bucket_display_name"};
    private static final String ORDER = "bucket_display_name";

    private final GalleryApp mApplication;
    private final int mMediaType;
    private final ChangeNotifier mNotifier;
    private ArrayList<MediaSet> mAlbums = new ArrayList<MediaSet>();

    public LocalAlbumSet(Path path, GalleryApp application, int mediaType) {
        super(path, nextVersionNumber());
        mApplication = application;
        mMediaType = mediaType;
        mNotifier = new ChangeNotifier(this, new Uri[] {
                Images.Media.EXTERNAL_CONTENT_URI, Video.Media.EXTERNAL_CONTENT_URI},
                application);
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
        Uri uri;
        String where = null;
        if (mMediaType == MEDIA_TYPE_IMAGE) {
            uri = Images.Media.EXTERNAL_CONTENT_URI;
        } else if (mMediaType == MEDIA_TYPE_VIDEO) {
            uri = Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = MediaStore.Files.getContentUri("external");
            where = "media_type IN (1,3)";
        }
        ArrayList<MediaSet> albums = new ArrayList<MediaSet>();
        Cursor cursor = mApplication.getContentResolver().query(uri, PROJECTION, where, null,
                ORDER);
        if (cursor == null) return albums;
        DataManager dataManager = mApplication.getDataManager();
        try {
            while (cursor.moveToNext()) {
                MediaSet album = dataManager.getMediaSet(mPath.getChild(cursor.getInt(0)));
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
        for (MediaSet album : mAlbums) {
            album.reload();
        }
        return mDataVersion;
    }
}
