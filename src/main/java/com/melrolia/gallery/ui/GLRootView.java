/*
 * Hosts a tree of GLViews inside an ordinary Android View. Layout, drawing and touch handling all
 * run under one render lock, so other threads that take that lock see the tree unchanged. A layout
 * request from any thread sets a flag and is forwarded to the main thread, and then onLayout or
 * the next onDraw sizes the content pane to the whole View. Replacing the pane cancels the old
 * pane's gesture and detaches it before the new one is attached.
 */
package com.melrolia.gallery.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The GLRoot of a window: a plain View that lays out its content pane to its own size, draws
 * it through a GLCanvas on the View's canvas and hands its touch events on.
 */
public class GLRootView extends View implements GLRoot {
    /**
     * Reentrant because onDraw already holds it when it calls layoutContentPane, which locks again
     * on the same thread.
     */
    private final ReentrantLock mRenderLock = new ReentrantLock();
    private GLView mContentView;
    private boolean mContentLayoutRequested;

    public GLRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setContentPane(GLView content) {
        if (mContentView == content) return;
        lockRenderThread();
        try {
            if (mContentView != null) {
                // A synthetic cancel ends any gesture the old pane is tracking, so no child keeps
                // a motion target once it is detached.
                MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                mContentView.dispatchTouchEvent(cancel);
                cancel.recycle();
                mContentView.detachFromRoot();
            }
            mContentView = content;
            if (content != null) content.attachToRoot(this);
        } finally {
            unlockRenderThread();
        }
        requestLayoutContentPane();
    }

    @Override
    public void requestRender() {
        // invalidate may only be called on the main thread; postInvalidate queues the same request
        // from any other thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    @Override
    public void requestLayoutContentPane() {
        // Set before posting, so an onDraw that runs before the posted runnable still lays the
        // pane out first.
        mContentLayoutRequested = true;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            requestLayout();
            invalidate();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                    invalidate();
                }
            });
        }
    }

    @Override
    public void lockRenderThread() {
        mRenderLock.lock();
    }

    @Override
    public void unlockRenderThread() {
        mRenderLock.unlock();
    }

    /** Only null is ever given: the content stays upright. */
    @Override
    public void setOrientationSource(OrientationSource source) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutContentPane();
    }

    private void layoutContentPane() {
        lockRenderThread();
        try {
            mContentLayoutRequested = false;
            if (mContentView != null) mContentView.layout(0, 0, getWidth(), getHeight());
        } finally {
            unlockRenderThread();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        lockRenderThread();
        try {
            if (mContentLayoutRequested) layoutContentPane();
            canvas.drawColor(Color.BLACK);
            if (mContentView != null && mContentView.getVisibility() == GLView.VISIBLE) {
                mContentView.render(new GLCanvas(canvas));
            }
        } finally {
            unlockRenderThread();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for a down event means the View is not sent the rest of that gesture.
        if (!isEnabled() || mContentView == null) return false;
        lockRenderThread();
        try {
            return mContentView.dispatchTouchEvent(event);
        } finally {
            unlockRenderThread();
        }
    }
}
