/*
 * The loader job and the nextSlide jobs hand slides over through the adapter's own monitor. The
 * loader fills the queue, nextSlide drains it, and each side wakes the other with notifyAll. A
 * generation counter ties each loader job to one resume, so a job left over from an earlier resume
 * quits once it sees a newer generation or a pause. The content listener only sets mNeedReload;
 * the loader does the actual reload under the lock before it reads further items.
 */
package com.melrolia.gallery.app;

import android.graphics.Bitmap;

import com.melrolia.gallery.app.SlideshowPage.Slide;
import com.melrolia.gallery.data.ContentListener;
import com.melrolia.gallery.data.MediaItem;
import com.melrolia.gallery.data.Path;
import com.melrolia.gallery.util.Future;
import com.melrolia.gallery.util.FutureListener;
import com.melrolia.gallery.util.ThreadPool;
import com.melrolia.gallery.util.ThreadPool.Job;
import com.melrolia.gallery.util.ThreadPool.JobContext;

import java.util.LinkedList;

/**
 * A slideshow model over a SlideshowSource. While resumed, a job on the thread pool loads the
 * thumbnails of the next items, from the start index on, into a queue of a few slides, and
 * nextSlide takes them out in order. A change of the source reloads it and goes on after the
 * last slide loaded.
 */
public class SlideshowDataAdapter implements SlideshowPage.Model {
    /**
     * Once this many slides are queued, the loader waits, which bounds how many thumbnails are
     * held at a time.
     */
    private static final int QUEUE_CAPACITY = 3;

    public interface SlideshowSource {
        public void addContentListener(ContentListener listener);

        public void removeContentListener(ContentListener listener);

        /** Brings in changes; returns the data version. */
        public long reload();

        /** The item at index, or null past the end. */
        public MediaItem getMediaItem(int index);

        public int findItemIndex(Path path, int hint);
    }

    private final ThreadPool mThreadPool;
    private final SlideshowSource mSource;
    private final LinkedList<Slide> mQueue = new LinkedList<Slide>();
    private int mLoadIndex;
    private Path mLastPath; // of the last item loaded
    private boolean mNeedReload = true;
    private boolean mDataEnded;
    private boolean mIsActive;
    /**
     * Raised by each resume. A loader keeps running only while the value it captured still equals
     * this field.
     */
    private int mLoaderGeneration;

    private final ContentListener mSourceListener = new ContentListener() {
        @Override
        public void onContentDirty() {
            synchronized (SlideshowDataAdapter.this) {
                mNeedReload = true;
                SlideshowDataAdapter.this.notifyAll();
            }
        }
    };

    /** The show starts at index; the callers give no initialPath. */
    public SlideshowDataAdapter(AbstractGalleryActivity activity, SlideshowSource source,
            int index, Path initialPath) {
        mThreadPool = activity.getThreadPool();
        mSource = source;
        mLoadIndex = index;
    }

    @Override
    public synchronized void resume() {
        if (mIsActive) return;
        mIsActive = true;
        mNeedReload = true;
        mSource.addContentListener(mSourceListener);
        final int generation = ++mLoaderGeneration;
        mThreadPool.submit(new Job<Void>() {
            @Override
            public Void run(JobContext jc) {
                jc.setMode(ThreadPool.MODE_NONE);
                load(jc, generation);
                return null;
            }
        });
    }

    @Override
    public synchronized void pause() {
        if (!mIsActive) return;
        mIsActive = false;
        mSource.removeContentListener(mSourceListener);
        notifyAll();
    }

    private synchronized boolean loading(int generation) {
        return mIsActive && generation == mLoaderGeneration;
    }

    private void load(JobContext jc, int generation) {
        while (true) {
            synchronized (this) {
                // Sleeps while the queue is full, or while the data has ended and no change has
                // come in. A pause, a content change, a new slide and a taken slide all call
                // notifyAll, which wakes this wait to check again.
                while (loading(generation)
                        && (mQueue.size() >= QUEUE_CAPACITY || (mDataEnded && !mNeedReload))) {
                    waitHere();
                }
                if (!loading(generation)) return;
                if (mNeedReload) {
                    mNeedReload = false;
                    mDataEnded = false;
                    mSource.reload();
                    // A reload may shift indices, so the last loaded item is looked up again, with
                    // its old index as the hint, and loading continues right after it. If it is
                    // not found, mLoadIndex stays as it was. Example: the last item was at 4, so
                    // mLoadIndex is 5; two items are inserted before it, findItemIndex returns 6,
                    // and loading goes on at 7.
                    if (mLastPath != null) {
                        int index = mSource.findItemIndex(mLastPath, mLoadIndex - 1);
                        if (index >= 0) mLoadIndex = index + 1;
                    }
                }
            }
            // Reading the item and decoding its thumbnail happen outside the lock, so nextSlide
            // and pause are not blocked meanwhile.
            MediaItem item = mSource.getMediaItem(mLoadIndex);
            if (item == null) {
                synchronized (this) {
                    mDataEnded = true;
                    notifyAll();
                }
                // Back at the top of the loop, mDataEnded makes the loader wait until a reload is
                // requested or it is stopped.
                continue;
            }
            Bitmap bitmap = item.requestImage(MediaItem.TYPE_THUMBNAIL).run(jc);
            synchronized (this) {
                if (!loading(generation)) return;
                // An item whose thumbnail came back null gets no slide, but the index still moves
                // past it.
                if (bitmap != null) mQueue.add(new Slide(item, mLoadIndex, bitmap));
                mLastPath = item.getPath();
                mLoadIndex++;
                notifyAll();
            }
        }
    }

    private void waitHere() {
        try {
            wait();
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public Future<Slide> nextSlide(FutureListener<Slide> listener) {
        return mThreadPool.submit(new Job<Slide>() {
            @Override
            public Slide run(JobContext jc) {
                jc.setMode(ThreadPool.MODE_NONE);
                // While active, this waits for a slide to arrive. It returns null once paused, or
                // once the data has ended and the queue is empty.
                synchronized (SlideshowDataAdapter.this) {
                    while (mIsActive && mQueue.isEmpty() && !mDataEnded) waitHere();
                    Slide slide = mQueue.poll();
                    // Taking a slide frees room, so this wakes a loader that may be waiting on a
                    // full queue.
                    SlideshowDataAdapter.this.notifyAll();
                    return slide;
                }
            }
        }, listener);
    }
}
