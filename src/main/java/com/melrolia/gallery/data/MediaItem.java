package com.melrolia.gallery.data;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;

import com.melrolia.gallery.util.ThreadPool.Job;

/** A single photo or video. */
public abstract class MediaItem extends MediaObject {
    // requestImage types
    public static final int TYPE_THUMBNAIL = 1;
    public static final int TYPE_MICROTHUMBNAIL = 2;

    private static final int THUMBNAIL_TARGET_SIZE = 640;
    private static final int MICROTHUMBNAIL_TARGET_SIZE = 200;

    public MediaItem(Path path, long version) {
        super(path, version);
    }

    /** The side, in pixels, that a bitmap of the request type is decoded to. */
    public static int getTargetSize(int type) {
        return type == TYPE_MICROTHUMBNAIL ? MICROTHUMBNAIL_TARGET_SIZE : THUMBNAIL_TARGET_SIZE;
    }

    public String getName() {
        return null;
    }

    public long getSize() {
        return 0;
    }

    /** Clockwise degrees the picture is to be turned to show upright. */
    public int getRotation() {
        return 0;
    }

    public String getFilePath() {
        return null;
    }

    /** Stops a download started for this item; only items fetched from a server have one. */
    public void cancelDownload() {
    }

    public abstract Job<Bitmap> requestImage(int type);

    public abstract Job<BitmapRegionDecoder> requestLargeImage();

    public abstract String getMimeType();

    public abstract int getWidth();

    public abstract int getHeight();
}
