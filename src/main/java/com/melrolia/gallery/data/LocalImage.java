/*
 * A MediaStore photo, built from a cursor row or loaded by id, that adds the orientation column to
 * the common LocalMediaItem fields. A change in rotation counts as a content change. requestImage
 * and requestLargeImage capture the file path when called and return jobs that decode a scaled
 * thumbnail or a region decoder when run on the thread pool.
 */
package com.melrolia.gallery.data;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.net.Uri;
import android.provider.MediaStore.Images;

import com.melrolia.gallery.app.GalleryApp;
import com.melrolia.gallery.util.ThreadPool.Job;
import com.melrolia.gallery.util.ThreadPool.JobContext;

/** A photo of the MediaStore, path "/local/image/item/<id>". */
public class LocalImage extends LocalMediaItem {
    static final Path ITEM_PATH = Path.fromString("/local/image/item");

    static final String[] PROJECTION = projection("orientation");

    public int rotation;

    public LocalImage(Path path, GalleryApp application, Cursor cursor) {
        super(path, application, nextVersionNumber());
        updateFromCursor(cursor);
    }

    public LocalImage(Path path, GalleryApp application, int id) {
        super(path, application, nextVersionNumber());
        loadFromId(id, PROJECTION);
    }

    @Override
    protected boolean updateFromCursor(Cursor cursor) {
        boolean changed = super.updateFromCursor(cursor);
        int oldRotation = rotation;
        rotation = cursor.getInt(cursor.getColumnIndexOrThrow("orientation"));
        // Reports a change when either the base fields or the rotation changed, so a rotation-only
        // edit still counts.
        return changed || oldRotation != rotation;
    }

    @Override
    protected Uri getBaseUri() {
        return Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public Job<Bitmap> requestImage(final int type) {
        // The path is copied when the job is requested, so a later update to the item doesn't
        // change which file the job decodes.
        final String path = filePath;
        return new Job<Bitmap>() {
            @Override
            public Bitmap run(JobContext jc) {
                return DecodeUtils.decodeThumbnail(jc, path, getTargetSize(type));
            }
        };
    }

    @Override
    public Job<BitmapRegionDecoder> requestLargeImage() {
        final String path = filePath;
        return new Job<BitmapRegionDecoder>() {
            @Override
            public BitmapRegionDecoder run(JobContext jc) {
                // Asks for a decoder that is not shareable.
                return DecodeUtils.createBitmapRegionDecoder(jc, path, false);
            }
        };
    }

    @Override
    public int getSupportedOperations() {
        // Photos offer delete, share and edit and no other operations.
        return SUPPORT_DELETE | SUPPORT_SHARE | SUPPORT_EDIT;
    }

    @Override
    public int getMediaType() {
        return MEDIA_TYPE_IMAGE;
    }

    @Override
    public int getRotation() {
        return rotation;
    }

    @Override
    public MediaDetails getDetails() {
        MediaDetails details = super.getDetails();
        details.addDetail(MediaDetails.INDEX_ORIENTATION, rotation);
        return details;
    }
}
