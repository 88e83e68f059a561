/*
 * Serves one media item to a PhotoView as a model with a single position, offset 0. resume starts
 * up to two loads on the activity's thread pool: the thumbnail always, and the full picture only
 * for images. Each load reports back on the main thread, where the result is stored and the view
 * is told to redraw. getImage prefers the full picture once it has arrived and falls back to the
 * thumbnail. pause cancels both loads and forgets them, so a later resume starts again any image
 * not yet stored.
 */
package com.melrolia.gallery.app;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.melrolia.gallery.data.MediaItem;
import com.melrolia.gallery.data.MediaObject;
import com.melrolia.gallery.data.Path;
import com.melrolia.gallery.ui.PhotoView;
import com.melrolia.gallery.util.Future;
import com.melrolia.gallery.util.FutureListener;
import com.melrolia.gallery.util.ThreadPool.Job;

/** The PhotoView model of one item: its thumbnail, then its full picture. */
public class SinglePhotoDataAdapter implements PhotoPage.Model {
    private final AbstractGalleryActivity mActivity;
    private final PhotoView mPhotoView;
    private final MediaItem mItem;
    /**
     * Loads finish on pool threads, and posting through this handler keeps every write to mThumb
     * and mFull on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Future<Bitmap> mThumbTask;
    private Future<Bitmap> mFullTask;
    private Bitmap mThumb;
    private Bitmap mFull;

    public SinglePhotoDataAdapter(AbstractGalleryActivity activity, PhotoView view,
            MediaItem item) {
        mActivity = activity;
        mPhotoView = view;
        mItem = item;
    }

    @Override
    public void resume() {
        if (mItem == null) return;
        // A pending task or an already stored image means nothing new is started, so calling
        // resume again without a pause does not start a second load.
        if (mThumb == null && mThumbTask == null) {
            mThumbTask = submit(mItem.requestImage(MediaItem.TYPE_THUMBNAIL));
        }
        // Only image items get a full picture; any other media type shows its thumbnail alone.
        if (mFull == null && mFullTask == null
                && mItem.getMediaType() == MediaObject.MEDIA_TYPE_IMAGE) {
            mFullTask = submit(PhotoDataAdapter.fullImageJob(mItem, mActivity));
        }
    }

    @Override
    public void pause() {
        if (mThumbTask != null) mThumbTask.cancel();
        if (mFullTask != null) mFullTask.cancel();
        mThumbTask = null;
        mFullTask = null;
    }

    private Future<Bitmap> submit(Job<Bitmap> job) {
        return mActivity.getThreadPool().submit(job, new FutureListener<Bitmap>() {
            @Override
            public void onFutureDone(final Future<Bitmap> future) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Comparing against the current task fields tells which image finished. A
                        // task that pause has cancelled and set to null no longer matches, so its
                        // late result is dropped without a redraw.
                        if (future == mThumbTask) {
                            mThumb = future.get();
                        } else if (future == mFullTask) {
                            mFull = future.get();
                        } else {
                            return;
                        }
                        mPhotoView.notifyImageChange(0);
                    }
                });
            }
        });
    }

    @Override
    public boolean isEmpty() {
        return mItem == null;
    }

    @Override
    public int getCurrentIndex() {
        return 0;
    }

    @Override
    public MediaItem getMediaItem(int offset) {
        return offset == 0 ? mItem : null;
    }

    @Override
    public MediaItem getCurrentMediaItem() {
        return mItem;
    }

    @Override
    public Bitmap getImage(int offset) {
        // Only offset 0 exists here, so getImage(1) or getImage(-1) always returns null.
        if (offset != 0) return null;
        return mFull != null ? mFull : mThumb;
    }

    /** There is no other photo to move to. */
    @Override
    public void moveTo(int index) {
    }

    /** There is no other photo to show. */
    @Override
    public void setCurrentPhoto(Path path, int indexHint) {
    }
}
