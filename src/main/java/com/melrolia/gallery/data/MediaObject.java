package com.melrolia.gallery.data;

import android.net.Uri;

/**
 * Something a Path names: a photo, a video or a set of them. Its data version changes each time
 * its content does.
 */
public abstract class MediaObject {
    // Media types
    public static final int MEDIA_TYPE_UNKNOWN = 1;
    public static final int MEDIA_TYPE_IMAGE = 2;
    public static final int MEDIA_TYPE_VIDEO = 4;

    // Operations an object supports (getSupportedOperations)
    public static final int SUPPORT_DELETE = 0x1;
    public static final int SUPPORT_SHARE = 0x4;
    public static final int SUPPORT_PLAY = 0x80;
    public static final int SUPPORT_EDIT = 0x200;

    private static long sVersionSerial = 0;

    protected final Path mPath;
    protected long mDataVersion;

    public MediaObject(Path path, long version) {
        path.setObject(this);
        mPath = path;
        mDataVersion = version;
    }

    public static synchronized long nextVersionNumber() {
        return ++sVersionSerial;
    }

    public Path getPath() {
        return mPath;
    }

    public int getSupportedOperations() {
        return 0;
    }

    public int getMediaType() {
        return MEDIA_TYPE_UNKNOWN;
    }

    public Uri getContentUri() {
        return null;
    }

    public Uri getPlayUri() {
        return null;
    }

    public MediaDetails getDetails() {
        return new MediaDetails();
    }

    /** Removes the object; true when it is gone. */
    public boolean delete() {
        return false;
    }
}
