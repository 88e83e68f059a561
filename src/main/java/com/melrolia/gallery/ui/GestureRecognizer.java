/*
 * Feeds every touch event to both a GestureDetector and a ScaleGestureDetector, and translates
 * their callbacks into plain coordinates for one Listener. Down and up are reported around the
 * detectors: onDown before they see a down event, and onUp after they see an up or cancel. This
 * way the listener's per-gesture state brackets any taps, scrolls, flings or pinches.
 */
package com.melrolia.gallery.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/** Turns a view's touch events into taps, scrolls, flings and pinches for its Listener. */
public class GestureRecognizer {

    public interface Listener {
        boolean onSingleTapUp(float x, float y);

        boolean onDoubleTap(float x, float y);

        /** dx, dy: the move since the last call; totalX, totalY: since the touch went down. */
        boolean onScroll(float dx, float dy, float totalX, float totalY);

        boolean onFling(float velocityX, float velocityY);

        boolean onScaleBegin(float focusX, float focusY);

        boolean onScale(float focusX, float focusY, float scale);

        void onScaleEnd();

        void onDown(float x, float y);

        void onUp();
    }

    private final Listener mListener;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;

    public GestureRecognizer(Context context, Listener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public void onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mListener.onDown(event.getX(), event.getY());
        }
        mGestureDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mListener.onUp();
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return mListener.onSingleTapUp(e.getX(), e.getY());
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return mListener.onDoubleTap(e.getX(), e.getY());
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            // The framework's distances are the last position minus the new one, while the totals
            // run from the down event e1 to e2: a finger moving from x=100 to x=160 gives totalX
            // 60 and negative dx.
            return mListener.onScroll(dx, dy, e2.getX() - e1.getX(), e2.getY() - e1.getY());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return mListener.onFling(velocityX, velocityY);
        }
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning false makes ScaleGestureDetector ignore the rest of that pinch.
            return mListener.onScaleBegin(detector.getFocusX(), detector.getFocusY());
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // getScaleFactor is the ratio to the previous scale event, not to the start of the
            // pinch, so the listener multiplies it in.
            return mListener.onScale(detector.getFocusX(), detector.getFocusY(),
                    detector.getScaleFactor());
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mListener.onScaleEnd();
        }
    }
}
