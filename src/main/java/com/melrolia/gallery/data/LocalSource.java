/*
 * Turns "/local/..." paths into album sets, albums, images and videos, and maps uris and items
 * back to such paths. createMediaObject runs the path through a PathMatcher filled in the
 * constructor and hands the number matched by "*" to the object it makes. findPathByUri and
 * getDefaultSetOf go the other way, from a uri or an item to a path.
 */
package com.melrolia.gallery.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.melrolia.gallery.app.GalleryApp;

/** The media objects of the MediaStore, paths under "/local". */
class LocalSource extends MediaSource {
    private static final int LOCAL_IMAGE_ALBUMSET = 0;
    private static final int LOCAL_IMAGE_ALBUM = 1;
    private static final int LOCAL_ALL_ALBUM = 2;
    private static final int LOCAL_IMAGE_ITEM = 3;
    private static final int LOCAL_VIDEO_ITEM = 4;

    private final GalleryApp mApplication;
    private final PathMatcher mMatcher = new PathMatcher();

    LocalSource(GalleryApp application) {
        super("local");
        mApplication = application;
        // A literal segment wins over "*" in the matcher, so "/local/image/item/5" reaches
        // LOCAL_IMAGE_ITEM with id 5 while "/local/image/7" reaches LOCAL_IMAGE_ALBUM with bucket
        // 7.
        mMatcher.add("/local/image", LOCAL_IMAGE_ALBUMSET);
        mMatcher.add("/local/image/*", LOCAL_IMAGE_ALBUM);
        mMatcher.add("/local/all/*", LOCAL_ALL_ALBUM);
        mMatcher.add("/local/image/item/*", LOCAL_IMAGE_ITEM);
        mMatcher.add("/local/video/item/*", LOCAL_VIDEO_ITEM);
    }

    @Override
    public MediaObject createMediaObject(Path path) {
        // The matcher keeps the variables of its last match.
        synchronized (mMatcher) {
            // A path that fits no pattern, or stops at a node with no kind such as "/local/video",
            // yields NOT_FOUND and lands in default; a non-numeric "*" segment makes getIntVar
            // throw NumberFormatException.
            switch (mMatcher.match(path)) {
                case LOCAL_IMAGE_ALBUMSET:
                    return new LocalAlbumSet(path, mApplication);
                case LOCAL_IMAGE_ALBUM:
                    return new LocalAlbum(path, mApplication, mMatcher.getIntVar(0),
                            MediaObject.MEDIA_TYPE_IMAGE);
                case LOCAL_ALL_ALBUM:
                    // Passes both type bits, 2 | 4 = 6, where the image album passes only 2.
                    return new LocalAlbum(path, mApplication, mMatcher.getIntVar(0),
                            MediaObject.MEDIA_TYPE_IMAGE | MediaObject.MEDIA_TYPE_VIDEO);
                case LOCAL_IMAGE_ITEM:
                    return new LocalImage(path, mApplication, mMatcher.getIntVar(0));
                case LOCAL_VIDEO_ITEM:
                    return new LocalVideo(path, mApplication, mMatcher.getIntVar(0));
                default:
                    throw new RuntimeException("bad path: " + path);
            }
        }
    }

    /** A MediaStore image or video uri, or a file uri of a file the MediaStore has. */
    @Override
    public Path findPathByUri(Uri uri, String type) {
        try {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                // A file uri is looked up in the Files table by its path in _data; column 0 is _id
                // and column 1 is media_type, and only the first matching row counts.
                Cursor cursor = mApplication.getContentResolver().query(
                        MediaStore.Files.getContentUri("external"),
                        new String[] {"_id", "media_type"}, "_data = ?",
                        new String[] {uri.getPath()}, null);
                if (cursor == null) return null;
                try {
                    if (!cursor.moveToNext()) return null;
                    return itemPath(cursor.getInt(1), cursor.getInt(0));
                } finally {
                    cursor.close();
                }
            }
            if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
                long id = ContentUris.parseId(uri);
                String path = uri.getPath();
                if (path.contains("/images/")) return LocalImage.ITEM_PATH.getChild(id);
                if (path.contains("/video/")) return LocalVideo.ITEM_PATH.getChild(id);
            }
        } catch (NumberFormatException | UnsupportedOperationException e) {
            // not the uri of an item
        }
        return null;
    }

    private static Path itemPath(int mediaType, int id) {
        // Media types other than image and video, such as audio, give null.
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            return LocalImage.ITEM_PATH.getChild(id);
        } else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            return LocalVideo.ITEM_PATH.getChild(id);
        }
        return null;
    }

    /** The album of an item: all the photos and videos of its folder. */
    @Override
    public Path getDefaultSetOf(Path item) {
        MediaObject object = mApplication.getDataManager().getMediaObject(item);
        if (object instanceof LocalMediaItem) {
            // Items of other sources give null; a local item in bucket 7 gives "/local/all/7",
            // which createMediaObject turns into an album of both types.
            return Path.fromString("/local/all")
                    .getChild(((LocalMediaItem) object).getBucketId());
        }
        return null;
    }
}
