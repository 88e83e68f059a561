/*
 * A video row of the MediaStore: adds the duration column to what LocalMediaItem reads and gives
 * thumbnails made from the video file. It is built either from a cursor already on its row or by
 * querying the row by id with PROJECTION.
 */
package com.melrolia.gallery.data;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.melrolia.gallery.app.GalleryApp;
import com.melrolia.gallery.util.ThreadPool.Job;
import com.melrolia.gallery.util.ThreadPool.JobContext;

/** A video of the MediaStore, path "/local/video/item/<id>". */
public class LocalVideo extends LocalMediaItem {
    static final Path ITEM_PATH = Path.fromString("/local/video/item");

    /**
     * The base columns plus "duration", so loadFromId fetches everything updateFromCursor reads.
     */
    private static final String[] PROJECTION = projection("duration");

    public int durationInSec;

    public LocalVideo(Path path, GalleryApp application, Cursor cursor) {
        super(path, application, nextVersionNumber());
        updateFromCursor(cursor);
    }

    public LocalVideo(Path path, GalleryApp application, int id) {
        super(path, application, nextVersionNumber());
        loadFromId(id, PROJECTION);
    }

    @Override
    protected boolean updateFromCursor(Cursor cursor) {
        boolean changed = super.updateFromCursor(cursor);
        int oldDuration = durationInSec;
        // The column holds milliseconds and the division truncates, so 90500 becomes 90.
        durationInSec = (int) (cursor.getLong(cursor.getColumnIndexOrThrow("duration")) / 1000);
        // A change of the duration alone still counts, so updateContent gives a new version for it
        // too.
        return changed || oldDuration != durationInSec;
    }

    @Override
    protected Uri getBaseUri() {
        return Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public Job<Bitmap> requestImage(final int type) {
        // The path is taken when the job is made, so a later row update does not change what this
        // job decodes.
        final String path = filePath;
        return new Job<Bitmap>() {
            @Override
            public Bitmap run(JobContext jc) {
                // TYPE_MICROTHUMBNAIL asks for the micro kind; every other type gets the mini
                // kind.
                return ThumbnailUtils.createVideoThumbnail(path, type == TYPE_MICROTHUMBNAIL
                        ? Images.Thumbnails.MICRO_KIND : Images.Thumbnails.MINI_KIND);
            }
        };
    }

    @Override
    public Job<BitmapRegionDecoder> requestLargeImage() {
        throw new UnsupportedOperationException("a video has no large image");
    }

    @Override
    public int getSupportedOperations() {
        // 0x1 | 0x4 | 0x80 = 0x85; SUPPORT_EDIT is not offered for videos.
        return SUPPORT_DELETE | SUPPORT_SHARE | SUPPORT_PLAY;
    }

    @Override
    public int getMediaType() {
        return MEDIA_TYPE_VIDEO;
    }

    @Override
    public Uri getPlayUri() {
        return getContentUri();
    }

    @Override
    public MediaDetails getDetails() {
        MediaDetails details = super.getDetails();
        details.addDetail(MediaDetails.INDEX_DURATION, durationInSec);
        return details;
    }
}
