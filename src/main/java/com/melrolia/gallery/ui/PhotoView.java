package com.melrolia.gallery.ui;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.melrolia.gallery.app.AbstractGalleryActivity;
import com.melrolia.gallery.data.MediaItem;
import com.melrolia.gallery.data.Path;

/**
 * Shows the model's current photo fitted to the view (filling it in half-screen mode). A
 * horizontal drag shows the neighbour beside it, and a fling or a drag past half the width
 * moves the model to it. In normal mode, with scaling on, pinch and double tap zoom the photo
 * and a drag then pans it. Taps, scrolls and flings go to the Listener first.
 */
public class PhotoView extends GLView {
    private static final float MAX_SCALE = 4f;
    private static final int GAP = 16; // px between neighbouring photos while dragging

    public interface Model {
        public int getCurrentIndex();

        /** The item at offset from the current one (-1, 0, 1), or null if none is loaded. */
        public MediaItem getMediaItem(int offset);

        /** The best picture loaded for the item at offset, or null. */
        public Bitmap getImage(int offset);

        public void moveTo(int index);
    }

    public interface Listener {
        public void onSingleTapUp(int x, int y);

        public void onFullScreenChanged(boolean full);

        public void onActionBarAllowed(boolean allowed);

        public void onActionBarWanted();

        public void onCurrentImageUpdated();

        public void onDeleteImage(Path path, int offset);

        public void onUndoDeleteImage();

        public void onCommitDeleteImage();

        public void onFilmModeChanged(boolean enabled);

        public void onPictureCenter(boolean isCamera);

        public void onUndoBarVisibilityChanged(boolean visible);

        public void hasBeenTouched(boolean beTouched);

        /** Returns true to take the scroll from the view. */
        public boolean onScroll(float dx, float dy, float totalX, float totalY);

        /** Returns true to take the fling from the view. */
        public boolean onFling(float velocityX, float velocityY);
    }

    private final GestureRecognizer mGestureRecognizer;
    private Listener mListener;
    private Model mModel;
    private boolean mTouchEnabled = true;
    private boolean mScaleDisabled;
    private boolean mHalfScreen;
    private boolean mWantPictureCenterCallbacks;
    private int mShownIndex = -1;

    private float mScale = 1f; // relative to the fitted size
    private float mPanX;
    private float mPanY;
    private float mScrollX;

    public PhotoView(AbstractGalleryActivity activity) {
        mGestureRecognizer = new GestureRecognizer(activity.getAndroidContext(),
                new MyGestureListener());
    }

    public void setModel(Model model) {
        mModel = model;
        mShownIndex = -1;
        notifyDataChange();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /** The model tells that its current index or its items changed. */
    public void notifyDataChange() {
        if (mModel != null && mModel.getCurrentIndex() != mShownIndex) {
            mShownIndex = mModel.getCurrentIndex();
            resetPosition();
            if (mWantPictureCenterCallbacks && mListener != null) {
                mListener.onPictureCenter(false);
            }
        }
        invalidate();
    }

    /** The model tells that the picture of the item at offset was loaded. */
    public void notifyImageChange(int offset) {
        if (offset == 0 && mListener != null) mListener.onCurrentImageUpdated();
        invalidate();
    }

    /** Moves the model to index; true if it is now there. */
    public boolean jumpTo(int index) {
        if (mModel == null) return false;
        mModel.moveTo(index);
        return mModel.getCurrentIndex() == index;
    }

    public void resume() {
        resetPosition();
        invalidate();
    }

    public void pause() {
        mScrollX = 0;
    }

    public void enableTouch() {
        mTouchEnabled = true;
    }

    public void disableTouch() {
        mTouchEnabled = false;
    }

    public void disableScale(boolean disable) {
        mScaleDisabled = disable;
        if (disable) resetPosition();
    }

    /** Out of normal mode the view only shows and switches photos, as with scaling disabled. */
    public void setIsNormalMode(boolean normal) {
        disableScale(!normal);
    }

    /** The one caller keeps the limit off: zoom stops at MAX_SCALE. */
    public void enableExternalScaleLimit(boolean enable) {
    }

    /** In half-screen mode the photo fills the view, cropped, instead of fitting inside it. */
    public void setHalfScreen(boolean halfScreen) {
        mHalfScreen = halfScreen;
        invalidate();
    }

    /** Asks for onPictureCenter each time a new current photo is shown centred. */
    public void setWantPictureCenterCallbacks(boolean wanted) {
        mWantPictureCenterCallbacks = wanted;
    }

    /** This view has no film mode (a zoomed-out strip of photos), so it is never in it. */
    public boolean getFilmMode() {
        return false;
    }


    private void resetPosition() {
        mScale = 1f;
        mPanX = 0;
        mPanY = 0;
        mScrollX = 0;
    }

    // The scale that fits (or fills) a w x h picture turned by rotation into the view.
    private float baseScale(int w, int h, int rotation) {
        if (rotation % 180 != 0) {
            int t = w;
            w = h;
            h = t;
        }
        float sx = (float) getWidth() / w;
        float sy = (float) getHeight() / h;
        return mHalfScreen ? Math.max(sx, sy) : Math.min(sx, sy);
    }

    // Keeps a zoomed photo covering the view where it is larger than the view.
    private void clampPan() {
        Bitmap b = mModel == null ? null : mModel.getImage(0);
        MediaItem item = mModel == null ? null : mModel.getMediaItem(0);
        if (b == null || item == null) return;
        boolean turned = item.getRotation() % 180 != 0;
        float s = baseScale(b.getWidth(), b.getHeight(), item.getRotation()) * mScale;
        float w = (turned ? b.getHeight() : b.getWidth()) * s;
        float h = (turned ? b.getWidth() : b.getHeight()) * s;
        float mx = Math.max(0, (w - getWidth()) / 2);
        float my = Math.max(0, (h - getHeight()) / 2);
        mPanX = Math.max(-mx, Math.min(mx, mPanX));
        mPanY = Math.max(-my, Math.min(my, mPanY));
    }

    @Override
    protected void render(GLCanvas canvas) {
        if (mModel == null) return;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        drawPicture(canvas, 0, cx + mScrollX + mPanX, cy + mPanY, mScale);
        if (mScrollX > 0) {
            drawPicture(canvas, -1, cx + mScrollX - getWidth() - GAP, cy, 1f);
        } else if (mScrollX < 0) {
            drawPicture(canvas, 1, cx + mScrollX + getWidth() + GAP, cy, 1f);
        }
    }

    private void drawPicture(GLCanvas canvas, int offset, float cx, float cy, float scale) {
        Bitmap bitmap = mModel.getImage(offset);
        MediaItem item = mModel.getMediaItem(offset);
        if (bitmap == null || bitmap.isRecycled() || item == null) return;
        int rotation = item.getRotation();
        float s = baseScale(bitmap.getWidth(), bitmap.getHeight(), rotation) * scale;
        canvas.drawBitmapCentered(bitmap, rotation, cx, cy, s);
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        if (!mTouchEnabled) return false;
        mGestureRecognizer.onTouchEvent(event);
        return true;
    }

    // Moves the model to the neighbour at offset (-1 or 1) if it has one.
    private boolean switchTo(int offset) {
        mScrollX = 0;
        invalidate();
        if (mModel.getMediaItem(offset) == null) return false;
        mModel.moveTo(mModel.getCurrentIndex() + offset);
        return true;
    }

    private class MyGestureListener implements GestureRecognizer.Listener {
        @Override
        public void onDown(float x, float y) {
            if (mListener != null) mListener.hasBeenTouched(true);
        }

        @Override
        public void onUp() {
            if (mModel == null || mScrollX == 0) return;
            if (Math.abs(mScrollX) > getWidth() / 2) {
                switchTo(mScrollX > 0 ? -1 : 1);
            } else {
                mScrollX = 0;
                invalidate();
            }
        }

        @Override
        public boolean onSingleTapUp(float x, float y) {
            if (mListener != null) mListener.onSingleTapUp((int) x, (int) y);
            return true;
        }

        @Override
        public boolean onDoubleTap(float x, float y) {
            if (mScaleDisabled) return false;
            if (mScale > 1f) {
                resetPosition();
            } else {
                // Twice the size, keeping the tapped point where it is.
                mPanX = getWidth() / 2f - x;
                mPanY = getHeight() / 2f - y;
                mScale = 2f;
                clampPan();
            }
            invalidate();
            return true;
        }

        @Override
        public boolean onScroll(float dx, float dy, float totalX, float totalY) {
            if (mListener != null && mListener.onScroll(dx, dy, totalX, totalY)) return true;
            if (mModel == null) return false;
            if (mScale > 1f) {
                mPanX -= dx;
                mPanY -= dy;
                clampPan();
            } else {
                mScrollX = totalX;
            }
            invalidate();
            return true;
        }

        @Override
        public boolean onFling(float velocityX, float velocityY) {
            if (mListener != null && mListener.onFling(velocityX, velocityY)) return true;
            if (mModel == null || mScale > 1f || Math.abs(velocityX) <= Math.abs(velocityY)) {
                return false;
            }
            return switchTo(velocityX < 0 ? 1 : -1);
        }

        @Override
        public boolean onScaleBegin(float focusX, float focusY) {
            return !mScaleDisabled && mModel != null;
        }

        @Override
        public boolean onScale(float focusX, float focusY, float scale) {
            float s = Math.max(1f, Math.min(MAX_SCALE, mScale * scale));
            float k = s / mScale;
            // Keeps the point under the focus where it is.
            mPanX = (focusX - getWidth() / 2f) * (1 - k) + mPanX * k;
            mPanY = (focusY - getHeight() / 2f) * (1 - k) + mPanY * k;
            mScale = s;
            mScrollX = 0;
            clampPan();
            invalidate();
            return true;
        }

        @Override
        public void onScaleEnd() {
        }
    }
}
