/*
 * Forms a tree of views, each with bounds in its parent's coordinates, that share the GLRoot of
 * the top view. Attaching, detaching, invalidation and layout requests travel through the tree and
 * reach the root. Rendering recurses through visible children, translating and clipping the canvas
 * to each child's bounds. Touch dispatch gives a down event to the topmost visible child whose
 * bounds hold it and that accepts it, keeps that child as the motion target for the rest of the
 * gesture, and otherwise falls back to onTouch; events are shifted into the child's coordinates on
 * the way down.
 */
package com.melrolia.gallery.ui;

import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * A node of the tree a GLRoot lays out, renders and hands touch events to. Bounds are relative
 * to the parent; a child is rendered and touched in its own coordinates.
 */
public class GLView {
    public static final int VISIBLE = 0;
    public static final int INVISIBLE = 1;

    private final Rect mBounds = new Rect();
    private GLRoot mRoot;
    private GLView mParent;
    /**
     * Created on the first addComponent; while it is null the view has no children, and
     * getComponent must not be called.
     */
    private ArrayList<GLView> mComponents;
    /**
     * The child that took the current gesture's down event; it is cleared on up or cancel, on a
     * new down, and when that child is hidden or removed.
     */
    private GLView mMotionTarget;
    private int mVisibility = VISIBLE;
    private int mMeasuredHeight;

    public void setVisibility(int visibility) {
        if (visibility == mVisibility) return;
        mVisibility = visibility;
        // The hidden child gets a cancel and loses its hold on the gesture, so it gets no further
        // events while invisible.
        if (visibility != VISIBLE && mParent != null && mParent.mMotionTarget == this) {
            mParent.cancelMotionTarget();
        }
        invalidate();
    }

    public int getVisibility() {
        return mVisibility;
    }

    public GLRoot getGLRoot() {
        return mRoot;
    }

    void attachToRoot(GLRoot root) {
        mRoot = root;
        for (int i = 0, n = getComponentCount(); i < n; ++i) {
            getComponent(i).attachToRoot(root);
        }
    }

    void detachFromRoot() {
        for (int i = 0, n = getComponentCount(); i < n; ++i) {
            getComponent(i).detachFromRoot();
        }
        mRoot = null;
    }

    public int getComponentCount() {
        return mComponents == null ? 0 : mComponents.size();
    }

    public GLView getComponent(int index) {
        return mComponents.get(index);
    }

    public void addComponent(GLView component) {
        if (component.mParent != null) throw new IllegalStateException("already has a parent");
        if (mComponents == null) mComponents = new ArrayList<GLView>();
        mComponents.add(component);
        component.mParent = this;
        // Only when this view is already attached; otherwise the child gets the root later, when
        // an ancestor is attached.
        if (mRoot != null) component.attachToRoot(mRoot);
        invalidate();
    }

    public boolean removeComponent(GLView component) {
        if (mComponents == null || !mComponents.remove(component)) return false;
        if (mMotionTarget == component) cancelMotionTarget();
        component.detachFromRoot();
        component.mParent = null;
        invalidate();
        return true;
    }

    public int getWidth() {
        return mBounds.width();
    }

    public int getHeight() {
        return mBounds.height();
    }

    public void invalidate() {
        GLRoot root = getGLRoot();
        if (root != null) root.requestRender();
    }

    public void requestLayout() {
        if (mParent != null) {
            mParent.requestLayout();
        } else {
            GLRoot root = getGLRoot();
            if (root != null) root.requestLayoutContentPane();
        }
    }

    public void layout(int left, int top, int right, int bottom) {
        // Compares sizes only: moving from (0,0,100,50) to (10,10,110,60) keeps 100x50 and passes
        // false.
        boolean sizeChanged = right - left != mBounds.width() || bottom - top != mBounds.height();
        mBounds.set(left, top, right, bottom);
        onLayout(sizeChanged, left, top, right, bottom);
        invalidate();
    }

    protected void onLayout(boolean changeSize, int left, int top, int right, int bottom) {
    }

    public void measure(int widthSpec, int heightSpec) {
        onMeasure(widthSpec, heightSpec);
    }

    protected void onMeasure(int widthSpec, int heightSpec) {
    }

    protected void setMeasuredHeight(int height) {
        mMeasuredHeight = height;
    }

    public int getMeasuredHeight() {
        return mMeasuredHeight;
    }

    /** Draws the background, then each visible child in its own coordinates. */
    protected void render(GLCanvas canvas) {
        renderBackground(canvas);
        for (int i = 0, n = getComponentCount(); i < n; ++i) {
            renderChild(canvas, getComponent(i));
        }
    }

    protected void renderBackground(GLCanvas canvas) {
    }

    protected void renderChild(GLCanvas canvas, GLView component) {
        if (component.getVisibility() != VISIBLE) return;
        Rect b = component.mBounds;
        // save and restore bracket the translate and clip, so the child draws from its own (0,0),
        // cannot draw past its bounds, and later siblings start from this view's canvas state.
        canvas.save();
        canvas.translate(b.left, b.top);
        canvas.clipRect(0, 0, b.width(), b.height());
        component.render(canvas);
        canvas.restore();
    }

    protected boolean onTouch(MotionEvent event) {
        return false;
    }

    /**
     * A down event goes to the topmost visible child under it that takes it, and the rest of
     * that gesture to the same child; what no child takes goes to onTouch.
     */
    protected boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (mMotionTarget != null) {
            if (action == MotionEvent.ACTION_DOWN) {
                cancelMotionTarget();
            } else {
                GLView target = mMotionTarget;
                // Cleared before dispatch on up or cancel; the event still goes to the target, and
                // the gesture counts as handled whatever the target returns.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    mMotionTarget = null;
                }
                dispatchTo(target, event);
                return true;
            }
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // Searched from the last child back, since later children are drawn over earlier ones.
            for (int i = getComponentCount() - 1; i >= 0; --i) {
                GLView child = getComponent(i);
                if (child.getVisibility() != VISIBLE) continue;
                if (child.mBounds.contains((int) event.getX(), (int) event.getY())
                        && dispatchTo(child, event)) {
                    mMotionTarget = child;
                    return true;
                }
            }
        }
        return onTouch(event);
    }

    private boolean dispatchTo(GLView child, MotionEvent event) {
        // For a child with left 20 and top 30, a touch at (25, 40) reaches it as (5, 10); the
        // finally block shifts it back even if the child throws.
        event.offsetLocation(-child.mBounds.left, -child.mBounds.top);
        try {
            return child.dispatchTouchEvent(event);
        } finally {
            event.offsetLocation(child.mBounds.left, child.mBounds.top);
        }
    }

    private void cancelMotionTarget() {
        GLView target = mMotionTarget;
        mMotionTarget = null;
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        target.dispatchTouchEvent(cancel);
        cancel.recycle();
    }
}
