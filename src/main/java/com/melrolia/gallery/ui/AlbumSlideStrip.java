package com.melrolia.gallery.ui;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.melrolia.gallery.app.AbstractGalleryActivity;
import com.melrolia.gallery.data.ContentListener;
import com.melrolia.gallery.data.MediaItem;
import com.melrolia.gallery.data.MediaSet;
import com.melrolia.gallery.data.Path;
import com.melrolia.gallery.util.Future;
import com.melrolia.gallery.util.FutureListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/** The film strip of an album's photos, and where the pages leave their photos on screen. */
public class AlbumSlideStrip {

    /**
     * Where the pages leave their photos on screen, for a page that animates from them. No page
     * here reads them back, so nothing is kept.
     */
    public static class PositionRepository {
        private static final PositionRepository sInstance = new PositionRepository();

        public static class Position {
            public float x;
            public float y;
            public float z;
        }

        public static PositionRepository getInstance(AbstractGalleryActivity activity) {
            return sInstance;
        }

        public void setOffset(int offsetX, int offsetY) {
        }

        public void putPosition(int identity, Position position) {
        }

        public void clear() {
        }
    }

    /**
     * A row of the set's thumbnails that scrolls sideways. A tapped slot goes to the Listener;
     * setFocusIndex toggles a slot's selection and marks it as the focused one. Selected slots
     * are marked blue, or red in delete mode. One form has a scroll bar with a grip under the
     * row; the other raises the focused thumbnail above the row, larger.
     */
    public static class FilmStripViewForASS extends GLView {
        private static final int BACKGROUND_COLOR = 0xB0000000;
        private static final int PLACEHOLDER_COLOR = 0xFF404040;
        private static final int SELECTED_COLOR = 0xFF33B5E5;
        private static final int DELETE_COLOR = 0xFFE53935;
        private static final int FOCUS_COLOR = 0xFFFFFFFF;
        private static final int BAR_COLOR = 0xFF606060;

        public interface Listener {
            /** Returns true if the view took the selection. */
            boolean onSlotSelected(int slotIndex);
        }

        private final AbstractGalleryActivity mActivity;
        private final MediaSet mMediaSet;
        private final int mTopMargin;
        private final int mMidMargin;
        private final int mBottomMargin;
        private final int mContentSize;
        private final int mThumbSize;
        private final boolean mHasBar;
        private final int mBarSize;
        private final int mGripSize;
        private final int mGripWidth;
        private final int mThumbFloatSize;
        private final int mThumbFloatGap;

        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final GestureRecognizer mGestureRecognizer;
        private final HashMap<Path, Bitmap> mThumbs = new HashMap<Path, Bitmap>();
        private final HashMap<Path, Future<Bitmap>> mTasks = new HashMap<Path, Future<Bitmap>>();
        private final HashSet<Path> mSelected = new HashSet<Path>();
        private ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();
        private Listener mListener;
        private UserInteractionListener mUserInteractionListener;
        private int mFocusIndex = -1;
        private int mScrollX;
        private boolean mDeleteMode;
        private boolean mShown = true;
        private boolean mActive;
        private boolean mTouchEnabled = true;

        private final ContentListener mContentListener = new ContentListener() {
            @Override
            public void onContentDirty() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mActive) reloadItems();
                    }
                });
            }
        };

        /** The form with a scroll bar under the row. */
        public FilmStripViewForASS(AbstractGalleryActivity activity, MediaSet mediaSet,
                int topMargin, int midMargin, int bottomMargin, int contentSize, int thumbSize,
                int barSize, int gripSize, int gripWidth) {
            this(activity, mediaSet, topMargin, midMargin, bottomMargin, contentSize, thumbSize,
                    true, barSize, gripSize, gripWidth, 0, 0);
        }

        /** The form whose focused thumbnail floats above the row. */
        public FilmStripViewForASS(AbstractGalleryActivity activity, MediaSet mediaSet,
                int topMargin, int midMargin, int bottomMargin, int contentSize, int thumbSize,
                int thumbFloatSize, int thumbFloatGap) {
            this(activity, mediaSet, topMargin, midMargin, bottomMargin, contentSize, thumbSize,
                    false, 0, 0, 0, thumbFloatSize, thumbFloatGap);
        }

        private FilmStripViewForASS(AbstractGalleryActivity activity, MediaSet mediaSet,
                int topMargin, int midMargin, int bottomMargin, int contentSize, int thumbSize,
                boolean hasBar, int barSize, int gripSize, int gripWidth, int thumbFloatSize,
                int thumbFloatGap) {
            mActivity = activity;
            mMediaSet = mediaSet;
            mTopMargin = topMargin;
            mMidMargin = midMargin;
            mBottomMargin = bottomMargin;
            mContentSize = contentSize;
            mThumbSize = thumbSize;
            mHasBar = hasBar;
            mBarSize = barSize;
            mGripSize = gripSize;
            mGripWidth = gripWidth;
            mThumbFloatSize = thumbFloatSize;
            mThumbFloatGap = thumbFloatGap;
            mGestureRecognizer = new GestureRecognizer(activity.getAndroidContext(),
                    new MyGestureListener());
            reloadItems();
        }

        private synchronized void reloadItems() {
            if (mMediaSet == null) return;
            mMediaSet.reload();
            mItems = mMediaSet.getMediaItem(0, mMediaSet.getMediaItemCount());
            HashSet<Path> paths = new HashSet<Path>();
            for (MediaItem item : mItems) paths.add(item.getPath());
            mSelected.retainAll(paths);
            mThumbs.keySet().retainAll(paths);
            if (mFocusIndex >= mItems.size()) mFocusIndex = -1;
            setScroll(mScrollX);
            invalidate();
        }

        public void setListener(Listener listener) {
            mListener = listener;
        }

        public void setUserInteractionListener(UserInteractionListener listener) {
            mUserInteractionListener = listener;
        }

        /** Scrolls the row so that the slot is the first one shown. */
        public synchronized void setStartIndex(int index) {
            setScroll(index * pitch());
            invalidate();
        }

        /** Toggles the slot's selection, makes it the focused slot and scrolls it into view. */
        public synchronized void setFocusIndex(int index) {
            if (index < 0 || index >= mItems.size()) return;
            Path path = mItems.get(index).getPath();
            if (!mSelected.remove(path)) mSelected.add(path);
            mFocusIndex = index;
            int x = index * pitch();
            if (x < mScrollX) {
                setScroll(x);
            } else if (x + pitch() > mScrollX + getWidth() && getWidth() > 0) {
                setScroll(x + pitch() - getWidth());
            }
            invalidate();
        }

        public synchronized void selectAll() {
            for (MediaItem item : mItems) mSelected.add(item.getPath());
            invalidate();
        }

        public synchronized void unSelectAll() {
            mSelected.clear();
            invalidate();
        }

        /** One entry per slot: 1 if it is selected, else 0. */
        public synchronized int[] getSelectedIndexs() {
            int[] result = new int[mItems.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = mSelected.contains(mItems.get(i).getPath()) ? 1 : 0;
            }
            return result;
        }

        /** Marks the selected slots as ones to delete. */
        public void setDeleteMode() {
            mDeleteMode = true;
            invalidate();
        }

        /** The number of slots. */
        public synchronized int getAmount() {
            return mItems.size();
        }

        public int getNumber() {
            return getAmount();
        }

        public synchronized Path getItemPath(int index) {
            return index >= 0 && index < mItems.size() ? mItems.get(index).getPath() : null;
        }

        public void show() {
            mShown = true;
            requestThumbs();
            invalidate();
        }

        /** Hides the row and stops loading thumbnails until show. */
        public void hide() {
            mShown = false;
            cancelTasks();
            invalidate();
        }

        public void resume() {
            if (mActive) return;
            mActive = true;
            if (mMediaSet != null) mMediaSet.addContentListener(mContentListener);
            reloadItems();
        }

        public void pause() {
            if (!mActive) return;
            mActive = false;
            if (mMediaSet != null) mMediaSet.removeContentListener(mContentListener);
            cancelTasks();
        }

        public synchronized void release() {
            pause();
            mThumbs.clear();
        }

        public void enableTouch() {
            mTouchEnabled = true;
        }

        public void disableTouch() {
            mTouchEnabled = false;
        }

        private int pitch() {
            return mThumbSize + mMidMargin;
        }

        private void setScroll(int x) {
            int max = Math.max(0, mItems.size() * pitch() - getWidth());
            mScrollX = Math.max(0, Math.min(max, x));
            requestThumbs();
        }

        private synchronized void cancelTasks() {
            for (Future<Bitmap> task : mTasks.values()) task.cancel();
            mTasks.clear();
        }

        // Starts loading the thumbnails of the slots on screen that have none yet.
        private synchronized void requestThumbs() {
            if (!mActive || !mShown || getWidth() == 0) return;
            int last = (mScrollX + getWidth()) / pitch();
            for (int i = mScrollX / pitch(); i <= last && i < mItems.size(); i++) {
                final Path path = mItems.get(i).getPath();
                if (mThumbs.containsKey(path) || mTasks.containsKey(path)) continue;
                mTasks.put(path, mActivity.getThreadPool().submit(
                        mItems.get(i).requestImage(MediaItem.TYPE_MICROTHUMBNAIL),
                        new FutureListener<Bitmap>() {
                            @Override
                            public void onFutureDone(final Future<Bitmap> future) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        thumbLoaded(path, future);
                                    }
                                });
                            }
                        }));
            }
        }

        private synchronized void thumbLoaded(Path path, Future<Bitmap> future) {
            if (mTasks.get(path) != future) return;
            mTasks.remove(path);
            if (future.isCancelled()) return;
            mThumbs.put(path, future.get());
            invalidate();
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int height = mTopMargin + mContentSize + mBottomMargin;
            if (mHasBar) height += mMidMargin + mBarSize;
            setMeasuredHeight(height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            setScroll(mScrollX);
        }

        @Override
        protected synchronized void render(GLCanvas canvas) {
            if (!mShown) return;
            canvas.fillRect(0, 0, getWidth(), getHeight(), BACKGROUND_COLOR);
            int pitch = pitch();
            int first = mScrollX / pitch;
            int last = (mScrollX + getWidth()) / pitch;
            int y = mTopMargin + (mContentSize - mThumbSize) / 2;
            for (int i = first; i <= last && i < mItems.size(); i++) {
                if (i == mFocusIndex && !mHasBar) continue;
                drawThumb(canvas, i, i * pitch - mScrollX + mMidMargin / 2, y, mThumbSize);
            }
            if (mHasBar) {
                int barY = mTopMargin + mContentSize + mMidMargin;
                canvas.fillRect(0, barY, getWidth(), mBarSize, BAR_COLOR);
                int range = mItems.size() * pitch - getWidth();
                float at = range > 0 ? (float) mScrollX / range : 0f;
                canvas.fillRect(at * (getWidth() - mGripWidth), barY + (mBarSize - mGripSize) / 2f,
                        mGripWidth, mGripSize, FOCUS_COLOR);
            } else if (mFocusIndex >= first && mFocusIndex <= last) {
                int x = mFocusIndex * pitch - mScrollX + (pitch - mThumbFloatSize) / 2;
                int fy = mTopMargin + (mContentSize - mThumbFloatSize) / 2 - mThumbFloatGap;
                drawThumb(canvas, mFocusIndex, x, fy, mThumbFloatSize);
            }
        }

        private void drawThumb(GLCanvas canvas, int index, int x, int y, int size) {
            Path path = mItems.get(index).getPath();
            Bitmap thumb = mThumbs.get(path);
            if (thumb == null || thumb.isRecycled()) {
                canvas.fillRect(x, y, size, size, PLACEHOLDER_COLOR);
            } else {
                // Crops the middle square of the thumbnail.
                int w = thumb.getWidth();
                int h = thumb.getHeight();
                int side = Math.min(w, h);
                Rect source = new Rect((w - side) / 2, (h - side) / 2,
                        (w + side) / 2, (h + side) / 2);
                canvas.drawBitmap(thumb, source, new RectF(x, y, x + size, y + size));
            }
            if (mSelected.contains(path)) {
                int color = mDeleteMode ? DELETE_COLOR : SELECTED_COLOR;
                canvas.drawRect(x + 2, y + 2, size - 4, size - 4, color, 4);
                canvas.fillCircle(x + size - size / 6f, y + size / 6f, size / 8f, color);
            }
            if (index == mFocusIndex) canvas.drawRect(x, y, size, size, FOCUS_COLOR, 1);
        }

        @Override
        protected boolean onTouch(MotionEvent event) {
            if (!mTouchEnabled || !mShown) return false;
            mGestureRecognizer.onTouchEvent(event);
            return true;
        }

        private class MyGestureListener implements GestureRecognizer.Listener {
            @Override
            public void onDown(float x, float y) {
                if (mUserInteractionListener != null) {
                    mUserInteractionListener.onUserInteractionBegin();
                }
            }

            @Override
            public void onUp() {
                if (mUserInteractionListener != null) {
                    mUserInteractionListener.onUserInteractionEnd();
                }
            }

            @Override
            public boolean onSingleTapUp(float x, float y) {
                if (mUserInteractionListener != null) {
                    mUserInteractionListener.onUserInteraction();
                }
                int slot = ((int) x + mScrollX) / pitch();
                if (slot >= getAmount() || mListener == null) return false;
                return mListener.onSlotSelected(slot);
            }

            @Override
            public boolean onScroll(float dx, float dy, float totalX, float totalY) {
                if (mUserInteractionListener != null) {
                    mUserInteractionListener.onUserInteraction();
                }
                synchronized (FilmStripViewForASS.this) {
                    setScroll(mScrollX + Math.round(dx));
                }
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(float velocityX, float velocityY) {
                return false;
            }

            @Override
            public boolean onDoubleTap(float x, float y) {
                return false;
            }

            @Override
            public boolean onScaleBegin(float focusX, float focusY) {
                return false;
            }

            @Override
            public boolean onScale(float focusX, float focusY, float scale) {
                return false;
            }

            @Override
            public void onScaleEnd() {
            }
        }
    }
}
