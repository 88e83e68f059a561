/*
 * Keeps a window of up to 33 items, DATA_RANGE on each side, around the current index. A
 * thread-pool job refills the window when the set reports a change, when a photo is set, or when a
 * move brings a neighbour to the window's edge. Only one reload runs at a time: requests made
 * meanwhile set a pending flag, and a move counter lets a finished reload tell whether its index
 * is stale. Per-path thumbnails for offsets -1, 0 and 1, plus a screen-sized full image of the
 * current still image, live in a map; entries that leave that range are cancelled. resume and
 * pause attach and detach the content listener and gate all loading.
 */
package com.melrolia.gallery.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.melrolia.gallery.data.ContentListener;
import com.melrolia.gallery.data.MediaItem;
import com.melrolia.gallery.data.MediaObject;
import com.melrolia.gallery.data.MediaSet;
import com.melrolia.gallery.data.Path;
import com.melrolia.gallery.ui.PhotoView;
import com.melrolia.gallery.util.Future;
import com.melrolia.gallery.util.FutureListener;
import com.melrolia.gallery.util.ThreadPool;
import com.melrolia.gallery.util.ThreadPool.Job;
import com.melrolia.gallery.util.ThreadPool.JobContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The PhotoView model of a set. It keeps the items around the current index, reloading them on
 * the thread pool when the set changes or the index leaves them, and loads the thumbnails of
 * the current photo and its neighbours and the full picture of the current one (a preview
 * loads thumbnails only). Everything but the jobs runs on the main thread.
 */
public class PhotoDataAdapter implements PhotoPage.Model {
    private static final String TAG = "PhotoDataAdapter";
    private static final int DATA_RANGE = 16; // items kept on each side of the current one
    private static final int IMAGE_RANGE = 1; // neighbours whose thumbnails are kept

    public interface DataListener {
        public void onLoadingStarted();

        public void onLoadingFinished(boolean loadingFailed);

        /** The current photo is now the one at index, with the path item. */
        public void onPhotoChanged(int index, Path item);

        /** The model is about to move to index. */
        public void moveTo(int index);
    }

    /**
     * A future stays set after its result arrives, so a finished or failed load is not started
     * again while the entry lives.
     */
    private static class ImageEntry {
        Bitmap thumb;
        Bitmap full;
        Future<Bitmap> thumbTask;
        Future<Bitmap> fullTask;
    }

    /**
     * The result of one reload: set size, current index clamped to that size, set index of the
     * first kept item, the kept items, and the move counter the job started from.
     */
    private static class ReloadResult {
        int size;
        int index;
        int start;
        ArrayList<MediaItem> items;
        int moveVersion;
    }

    private final AbstractGalleryActivity mActivity;
    private final PhotoView mPhotoView;
    private final MediaSet mSource;
    private final boolean mPreview;
    private final ThreadPool mThreadPool;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by item path; it holds only the current photo and its two neighbours after each
     * updateImageRequests.
     */
    private final HashMap<Path, ImageEntry> mImages = new HashMap<Path, ImageEntry>();

    private ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();
    /**
     * Set index of mItems.get(0); set index i lives at mItems.get(i - mContentStart).
     */
    private int mContentStart;
    private int mSize;
    private int mCurrentIndex;
    private Path mItemPath;
    /**
     * Bumped by every move and every setCurrentPhoto, so reloadDone can tell whether the user
     * moved while the job ran.
     */
    private int mMoveVersion;
    /**
     * Last index and path given to onPhotoChanged, so the listener hears only of real changes; -1
     * means nothing has been reported yet.
     */
    private int mReportedIndex = -1;
    private Path mReportedPath;
    private DataListener mDataListener;
    private boolean mIsActive;
    private Future<ReloadResult> mReloadTask;
    /**
     * Set when a reload is asked for while one runs; reloadDone then starts exactly one more, so a
     * burst of requests collapses into a single follow-up.
     */
    private boolean mReloadPending;

    private final ContentListener mSourceListener = new ContentListener() {
        @Override
        public void onContentDirty() {
            // The set may report changes from any thread; the post moves the reload to the main
            // thread, where all this state is read and written.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    requestReload();
                }
            });
        }
    };

    /**
     * cameraIndex, isPanorama and isStaticCamera place a camera preview in the set; this app
     * shows none, so callers pass -1, false and false.
     */
    public PhotoDataAdapter(AbstractGalleryActivity activity, PhotoView view, MediaSet mediaSet,
            Path itemPath, int indexHint, int cameraIndex, boolean isPanorama,
            boolean isStaticCamera) {
        this(activity, view, mediaSet, itemPath, indexHint, cameraIndex, isPanorama,
                isStaticCamera, false);
    }

    /** With preview, only thumbnails are loaded, no full pictures. */
    public PhotoDataAdapter(AbstractGalleryActivity activity, PhotoView view, MediaSet mediaSet,
            Path itemPath, int indexHint, int cameraIndex, boolean isPanorama,
            boolean isStaticCamera, boolean preview) {
        mActivity = activity;
        mPhotoView = view;
        mSource = mediaSet;
        mItemPath = itemPath;
        // A negative hint becomes 0.
        mCurrentIndex = Math.max(0, indexHint);
        mPreview = preview;
        mThreadPool = activity.getThreadPool();
    }

    public void setDataListener(DataListener listener) {
        mDataListener = listener;
    }

    public void releaseDataListener() {
        mDataListener = null;
    }

    @Override
    public void resume() {
        // A second resume does nothing, so the listener is added only once.
        if (mIsActive) return;
        mIsActive = true;
        mSource.addContentListener(mSourceListener);
        requestReload();
    }

    @Override
    public void pause() {
        if (!mIsActive) return;
        mIsActive = false;
        mSource.removeContentListener(mSourceListener);
        // With the task cleared, a result that arrives later fails the identity check in
        // reloadDone and is dropped.
        if (mReloadTask != null) {
            mReloadTask.cancel();
            mReloadTask = null;
        }
        mReloadPending = false;
        for (ImageEntry entry : mImages.values()) cancel(entry);
        // An emptied map makes imageDone ignore late bitmaps, and the next resume loads everything
        // afresh.
        mImages.clear();
    }

    @Override
    public boolean isEmpty() {
        return mSize == 0;
    }

    @Override
    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    @Override
    public MediaItem getMediaItem(int offset) {
        ArrayList<MediaItem> items = mItems;
        int index = mCurrentIndex + offset;
        // Example: current 40 and a window starting at 24 with 33 items; offset 1 gives index 41
        // and list position 17. Any index outside the set or the window gives null.
        int i = index - mContentStart;
        if (index < 0 || index >= mSize || i < 0 || i >= items.size()) return null;
        return items.get(i);
    }

    @Override
    public MediaItem getCurrentMediaItem() {
        return getMediaItem(0);
    }

    @Override
    public Bitmap getImage(int offset) {
        MediaItem item = getMediaItem(offset);
        ImageEntry entry = item == null ? null : mImages.get(item.getPath());
        if (entry == null) return null;
        // Once loaded, the full picture is returned in preference to the thumbnail.
        return entry.full != null ? entry.full : entry.thumb;
    }

    @Override
    public void moveTo(int index) {
        // Same index or out of range: nothing happens. Otherwise the listener hears of the move
        // before any field changes.
        if (index == mCurrentIndex || index < 0 || index >= mSize) return;
        if (mDataListener != null) mDataListener.moveTo(index);
        mCurrentIndex = index;
        mMoveVersion++;
        MediaItem item = getMediaItem(0);
        mItemPath = item == null ? null : item.getPath();
        reportPhoto();
        mPhotoView.notifyDataChange();
        // Reloads when the kept items no longer reach past the neighbours.
        int end = mContentStart + mItems.size();
        // Example with 100 items and window 24..56 (end 57): moving to 56 gives 57 >= 57 with 57 <
        // 100, so a reload recentres. The first test cannot fire once the start is 0, and the
        // second cannot fire once the window reaches the set's end.
        if ((index - IMAGE_RANGE < mContentStart && mContentStart > 0)
                || (index + IMAGE_RANGE >= end && end < mSize)) {
            requestReload();
        }
        // Runs without waiting for the reload, so neighbours already in the window start loading
        // at once.
        updateImageRequests();
    }

    @Override
    public void setCurrentPhoto(Path path, int indexHint) {
        // The window is not touched here; the reload job looks up the path and corrects the index.
        mItemPath = path;
        mCurrentIndex = Math.max(0, indexHint);
        mMoveVersion++;
        mPhotoView.notifyDataChange();
        requestReload();
    }

    private void reportPhoto() {
        if (mItemPath == null) return;
        // The path is compared by reference, not with equals.
        if (mCurrentIndex == mReportedIndex && mItemPath == mReportedPath) return;
        mReportedIndex = mCurrentIndex;
        mReportedPath = mItemPath;
        if (mDataListener != null) mDataListener.onPhotoChanged(mCurrentIndex, mItemPath);
    }

    private void requestReload() {
        if (!mIsActive) return;
        // Only one reload at a time; this request is served when the running one finishes.
        if (mReloadTask != null) {
            mReloadPending = true;
            return;
        }
        if (mDataListener != null) mDataListener.onLoadingStarted();
        // These are copied on the main thread, so the job never reads fields the main thread keeps
        // changing.
        final int indexHint = mCurrentIndex;
        final Path path = mItemPath;
        final int moveVersion = mMoveVersion;
        mReloadTask = mThreadPool.submit(new Job<ReloadResult>() {
            @Override
            public ReloadResult run(JobContext jc) {
                return reload(path, indexHint, moveVersion);
            }
        }, new FutureListener<ReloadResult>() {
            @Override
            public void onFutureDone(final Future<ReloadResult> future) {
                // onFutureDone runs on a pool thread; posting keeps reloadDone on the main thread.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reloadDone(future);
                    }
                });
            }
        });
    }

    // Runs on the thread pool: finds the current item and reads the items around it.
    private ReloadResult reload(Path path, int indexHint, int moveVersion) {
        ReloadResult r = new ReloadResult();
        r.moveVersion = moveVersion;
        mSource.reload();
        r.size = mSource.getMediaItemCount();
        int index = indexHint;
        if (path != null) {
            // The search starts from the hint; if the path is not found, the hint is used as the
            // index.
            int found = mSource.getIndexOfItem(path, indexHint);
            if (found != MediaSet.INDEX_NOT_FOUND) index = found;
        }
        // Clamped to [0, size-1]; for an empty set, min gives -1 and max lifts it back to 0.
        r.index = Math.max(0, Math.min(index, r.size - 1));
        // Example: index 40 gives start 24 and a request for 33 items, 24..56. Index 5 gives start
        // 0 and items 0..32, so near the start the current item is not centred.
        r.start = Math.max(0, r.index - DATA_RANGE);
        r.items = r.size == 0 ? new ArrayList<MediaItem>()
                : mSource.getMediaItem(r.start, 2 * DATA_RANGE + 1);
        return r;
    }

    private void reloadDone(Future<ReloadResult> future) {
        // Results of cancelled or superseded reloads are ignored.
        if (future != mReloadTask) return;
        mReloadTask = null;
        ReloadResult r = future.get();
        // A null result counts as failure, and the previous window is kept.
        if (r == null) {
            Log.w(TAG, "reload failed");
            if (mDataListener != null) mDataListener.onLoadingFinished(true);
            return;
        }
        mSize = r.size;
        mContentStart = r.start;
        mItems = r.items;
        if (r.moveVersion == mMoveVersion) {
            mCurrentIndex = r.index;
        } else {
            // The user moved while it ran: keep the new index and read around it.
            mReloadPending = true;
            // The size may have shrunk, so the user's index is clamped to it.
            mCurrentIndex = Math.max(0, Math.min(mCurrentIndex, mSize - 1));
        }
        MediaItem item = getMediaItem(0);
        mItemPath = item == null ? null : item.getPath();
        reportPhoto();
        mPhotoView.notifyDataChange();
        updateImageRequests();
        if (mDataListener != null) mDataListener.onLoadingFinished(false);
        // The follow-up runs after listeners have been told, and it reads around the index as it
        // is now.
        if (mReloadPending) {
            mReloadPending = false;
            requestReload();
        }
    }

    private void cancel(ImageEntry entry) {
        if (entry.thumbTask != null) entry.thumbTask.cancel();
        if (entry.fullTask != null) entry.fullTask.cancel();
    }

    // Starts the loads the current photo and its neighbours lack and drops the others.
    private void updateImageRequests() {
        if (!mIsActive) return;
        HashSet<Path> keep = new HashSet<Path>();
        // The current photo comes first, so its thumbnail is submitted before those of its
        // neighbours.
        for (int offset : new int[] {0, 1, -1}) {
            MediaItem item = getMediaItem(offset);
            if (item == null) continue;
            Path path = item.getPath();
            keep.add(path);
            ImageEntry entry = mImages.get(path);
            if (entry == null) {
                entry = new ImageEntry();
                mImages.put(path, entry);
            }
            if (entry.thumb == null && entry.thumbTask == null) {
                entry.thumbTask = submit(path, item.requestImage(MediaItem.TYPE_THUMBNAIL));
            }
            // A full picture is loaded only for the current item, only outside preview, and only
            // for still images.
            if (offset == 0 && !mPreview && entry.full == null && entry.fullTask == null
                    && item.getMediaType() == MediaObject.MEDIA_TYPE_IMAGE) {
                entry.fullTask = submit(path, fullImageJob(item, mActivity));
            }
        }
        // The keys are copied so entries can be removed while iterating; each dropped entry has
        // both of its loads cancelled.
        for (Path path : new ArrayList<Path>(mImages.keySet())) {
            if (!keep.contains(path)) cancel(mImages.remove(path));
        }
    }

    private Future<Bitmap> submit(final Path path, Job<Bitmap> job) {
        return mThreadPool.submit(job, new FutureListener<Bitmap>() {
            @Override
            public void onFutureDone(final Future<Bitmap> future) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageDone(path, future);
                    }
                });
            }
        });
    }

    private void imageDone(Path path, Future<Bitmap> future) {
        ImageEntry entry = mImages.get(path);
        // Entries removed meanwhile, and futures that are no longer the entry's current task, are
        // ignored.
        if (entry == null) return;
        if (future == entry.thumbTask) {
            entry.thumb = future.get();
        } else if (future == entry.fullTask) {
            entry.full = future.get();
        } else {
            return;
        }
        // Each visible offset that now shows this path is told to redraw.
        for (int offset = -IMAGE_RANGE; offset <= IMAGE_RANGE; offset++) {
            MediaItem item = getMediaItem(offset);
            if (item != null && item.getPath() == path) mPhotoView.notifyImageChange(offset);
        }
    }

    /** A job that decodes the whole picture of the item, halved until it fits the screen. */
    static Job<Bitmap> fullImageJob(final MediaItem item, AbstractGalleryActivity activity) {
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        // Example: a 4000x3000 picture on a 1920x1080 screen has target 1920. Since 4000/1 and
        // 4000/2 both exceed it, the sample size becomes 4, giving about 1000x750.
        final int targetSize = Math.max(m.widthPixels, m.heightPixels);
        return new Job<Bitmap>() {
            @Override
            public Bitmap run(JobContext jc) {
                BitmapRegionDecoder decoder = item.requestLargeImage().run(jc);
                // A missing decoder or a cancelled job yields null, which imageDone stores as-is.
                if (decoder == null || jc.isCancelled()) return null;
                try {
                    int w = decoder.getWidth();
                    int h = decoder.getHeight();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    while (Math.max(w, h) / options.inSampleSize > targetSize) {
                        options.inSampleSize *= 2;
                    }
                    return decoder.decodeRegion(new Rect(0, 0, w, h), options);
                } finally {
                    // The decoder is recycled whether or not decodeRegion succeeds.
                    decoder.recycle();
                }
            }
        };
    }
}
