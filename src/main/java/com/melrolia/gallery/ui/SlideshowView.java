/*
 * Draws only the latest bitmap handed to next, centred and scaled to fit inside the view after its
 * rotation, and draws nothing once that bitmap is released or recycled. Touch events go through a
 * GestureRecognizer whose listener forwards only taps and flings; double taps, scrolls and pinches
 * are refused.
 */
package com.melrolia.gallery.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;

/**
 * Shows one slide at a time, each fitted to the view, in place of the one before (no caller asks
 * for crossFade). Taps and flings go to its Listener.
 */
public class SlideshowView extends GLView {

    public interface Listener {
        boolean onSingleTapUp(float x, float y);

        boolean onFling(float velocityX, float velocityY);
    }

    private final GestureRecognizer mGestureRecognizer;
    private Listener mListener;
    private boolean mTouchEnabled = true;
    private Bitmap mBitmap;
    private int mRotation;

    public SlideshowView(Context context, boolean crossFade) {
        mGestureRecognizer = new GestureRecognizer(context, new MyGestureListener());
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /** Shows the bitmap, turned clockwise by rotation degrees. */
    public void next(Bitmap bitmap, int rotation) {
        mBitmap = bitmap;
        mRotation = rotation;
        invalidate();
    }

    public void release() {
        mBitmap = null;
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
        // Read once, so the check and the drawing use the same bitmap even if next or release
        // changes the field meanwhile.
        Bitmap bitmap = mBitmap;
        if (bitmap == null || bitmap.isRecycled()) return;
        // At 90 or 270 degrees width and height swap: a 400x300 bitmap at 90 in a 1000x500 view
        // fits 300x400, scale min(3.33, 1.25) = 1.25.
        boolean turned = mRotation % 180 != 0;
        int w = turned ? bitmap.getHeight() : bitmap.getWidth();
        int h = turned ? bitmap.getWidth() : bitmap.getHeight();
        float scale = Math.min((float) getWidth() / w, (float) getHeight() / h);
        canvas.drawBitmapCentered(bitmap, mRotation, getWidth() / 2f, getHeight() / 2f, scale);
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        // When touch is disabled the event is refused, so the parent treats it as unhandled.
        if (!mTouchEnabled) return false;
        mGestureRecognizer.onTouchEvent(event);
        return true;
    }

    private class MyGestureListener implements GestureRecognizer.Listener {
        @Override
        public boolean onSingleTapUp(float x, float y) {
            // False when no listener is set, so the tap is left unhandled.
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
            // Refusing here makes the scale detector ignore the rest of the pinch.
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
