package com.melrolia.gallery.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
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
    private final ReentrantLock mRenderLock = new ReentrantLock();
    private GLView mContentView;
    private OrientationSource mOrientationSource;
    private boolean mContentLayoutRequested;
    private int mRotation;

    public GLRootView(Context context) {
        this(context, null);
    }

    public GLRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setContentPane(GLView content) {
        if (mContentView == content) return;
        lockRenderThread();
        try {
            if (mContentView != null) {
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
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    @Override
    public void requestLayoutContentPane() {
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

    @Override
    public void setOrientationSource(OrientationSource source) {
        mOrientationSource = source;
        requestLayoutContentPane();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutContentPane();
    }

    private void layoutContentPane() {
        lockRenderThread();
        try {
            mContentLayoutRequested = false;
            mRotation = mOrientationSource == null ? 0 : mOrientationSource.getDisplayRotation();
            if (mContentView == null) return;
            int w = getWidth();
            int h = getHeight();
            if (mRotation % 180 != 0) {
                mContentView.layout(0, 0, h, w);
            } else {
                mContentView.layout(0, 0, w, h);
            }
        } finally {
            unlockRenderThread();
        }
    }

    // Maps the content's coordinates to this view's.
    private Matrix contentMatrix() {
        Matrix m = new Matrix();
        m.setRotate(mRotation);
        switch (mRotation) {
            case 90: m.postTranslate(getWidth(), 0); break;
            case 180: m.postTranslate(getWidth(), getHeight()); break;
            case 270: m.postTranslate(0, getHeight()); break;
        }
        return m;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        lockRenderThread();
        try {
            if (mContentLayoutRequested) layoutContentPane();
            canvas.drawColor(Color.BLACK);
            if (mContentView == null) return;
            canvas.save();
            canvas.concat(contentMatrix());
            GLCanvas glCanvas = new GLCanvas(canvas);
            if (mContentView.getVisibility() == GLView.VISIBLE) mContentView.render(glCanvas);
            canvas.restore();
        } finally {
            unlockRenderThread();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mContentView == null) return false;
        MotionEvent e = event;
        if (mRotation != 0) {
            Matrix inverse = new Matrix();
            contentMatrix().invert(inverse);
            e = MotionEvent.obtain(event);
            e.transform(inverse);
        }
        lockRenderThread();
        try {
            return mContentView.dispatchTouchEvent(e);
        } finally {
            unlockRenderThread();
            if (e != event) e.recycle();
        }
    }
}
