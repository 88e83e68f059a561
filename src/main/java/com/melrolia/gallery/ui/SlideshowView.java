package com.melrolia.gallery.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

/**
 * Shows one slide at a time, each fitted to the view. With crossFade the new slide fades in over
 * the old one; otherwise it replaces it at once. Taps and flings go to its Listener.
 */
public class SlideshowView extends GLView {
    private static final int FADE_DURATION = 1000; // ms

    public interface Listener {
        boolean onSingleTapUp(float x, float y);

        boolean onFling(float velocityX, float velocityY);
    }

    private final boolean mCrossFade;
    private final GestureRecognizer mGestureRecognizer;
    private Listener mListener;
    private boolean mTouchEnabled = true;
    private Bitmap mBitmap;
    private int mRotation;
    private Bitmap mPrevBitmap;
    private int mPrevRotation;
    private long mFadeStart;

    public SlideshowView(Context context, boolean crossFade) {
        mCrossFade = crossFade;
        mGestureRecognizer = new GestureRecognizer(context, new MyGestureListener());
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /** Shows the bitmap, turned clockwise by rotation degrees. */
    public void next(Bitmap bitmap, int rotation) {
        mPrevBitmap = mCrossFade ? mBitmap : null;
        mPrevRotation = mRotation;
        mBitmap = bitmap;
        mRotation = rotation;
        mFadeStart = SystemClock.uptimeMillis();
        invalidate();
    }

    public void release() {
        mBitmap = null;
        mPrevBitmap = null;
        invalidate();
    }

    public void enableTouch() {
        mTouchEnabled = true;
    }

    public void disableTouch() {
        mTouchEnabled = false;
    }

    @Override
    protected void render(GLCanvas canvas) {
        float progress = 1f;
        if (mPrevBitmap != null) {
            progress = (SystemClock.uptimeMillis() - mFadeStart) / (float) FADE_DURATION;
            if (progress >= 1f) {
                mPrevBitmap = null;
                progress = 1f;
            } else {
                drawSlide(canvas, mPrevBitmap, mPrevRotation, 1f - progress);
                invalidate();
            }
        }
        if (mBitmap != null) drawSlide(canvas, mBitmap, mRotation, progress);
    }

    private void drawSlide(GLCanvas canvas, Bitmap bitmap, int rotation, float alpha) {
        if (bitmap.isRecycled()) return;
        boolean turned = rotation % 180 != 0;
        int w = turned ? bitmap.getHeight() : bitmap.getWidth();
        int h = turned ? bitmap.getWidth() : bitmap.getHeight();
        float scale = Math.min((float) getWidth() / w, (float) getHeight() / h);
        canvas.save();
        canvas.multiplyAlpha(alpha);
        canvas.drawBitmapCentered(bitmap, rotation, getWidth() / 2f, getHeight() / 2f, scale);
        canvas.restore();
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        if (!mTouchEnabled) return false;
        mGestureRecognizer.onTouchEvent(event);
        return true;
    }

    private class MyGestureListener implements GestureRecognizer.Listener {
        @Override
        public boolean onSingleTapUp(float x, float y) {
            return mListener != null && mListener.onSingleTapUp(x, y);
        }

        @Override
        public boolean onFling(float velocityX, float velocityY) {
            return mListener != null && mListener.onFling(velocityX, velocityY);
        }

        @Override
        public boolean onDoubleTap(float x, float y) {
            return false;
        }

        @Override
        public boolean onScroll(float dx, float dy, float totalX, float totalY) {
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

        @Override
        public void onDown(float x, float y) {
        }

        @Override
        public void onUp() {
        }
    }
}
