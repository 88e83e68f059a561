/*
 * Wraps one view in a window placed above other apps through the system WindowManager, and tracks
 * whether it is attached so that showing, updating and dismissing each act only in the matching
 * state. Size and place are written into one shared LayoutParams. They take effect when showWindow
 * adds the view or when update pushes them to a view already shown. updateWindowLocation stores x
 * and y and then calls update itself. dismiss removes the view first and tells the listener
 * afterwards.
 */
package com.melrolia.gallery.app;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/** A small window over other apps that holds one view, placed through the WindowManager. */
public class FloatingWindow {

    /**
     * Called from dismiss after the view has been removed, and never when dismiss runs on a window
     * that is not showing.
     */
    public interface OnDismissListener {
        void onDismiss();
    }

    private final View mContentView;
    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mParams;
    private OnDismissListener mOnDismissListener;
    /**
     * True from showWindow until the next dismiss; it keeps addView and removeView from running
     * twice on the same view.
     */
    private boolean mShowing;

    public FloatingWindow(View contentView) {
        mContentView = contentView;
        // Taken from the content view's own context, so no separate Context has to be passed in.
        mWindowManager = (WindowManager) contentView.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        // The window wraps its content, is drawn above other apps, never takes key focus, and
        // passes touches outside the view to what lies beneath; it is translucent so the view's
        // transparent parts show through.
        mParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // With left-top gravity, x and y count in pixels from the screen's top-left corner.
        mParams.gravity = Gravity.LEFT | Gravity.TOP;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    /**
     * Only stored here; it takes effect on the next showWindow or update.
     */
    public void setWidth(int width) {
        mParams.width = width;
    }

    public void setHeight(int height) {
        mParams.height = height;
    }

    public int getWidth() {
        return mParams.width;
    }

    public int getHeight() {
        return mParams.height;
    }

    public int getX() {
        return mParams.x;
    }

    public int getY() {
        return mParams.y;
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void showWindow() {
        if (!mShowing) {
            // Adding the same view twice would fail, so the flag is checked first.
            mWindowManager.addView(mContentView, mParams);
            mShowing = true;
        }
    }

    /** Applies the size and place set since the last call. */
    public void update() {
        // While hidden, the params are only kept, and showWindow applies them later.
        if (mShowing) {
            mWindowManager.updateViewLayout(mContentView, mParams);
        }
    }

    public void updateWindowLocation(int x, int y) {
        mParams.x = x;
        mParams.y = y;
        update();
    }

    /** Removes the window; the listener hears of it once. */
    public void dismiss() {
        if (mShowing) {
            mWindowManager.removeView(mContentView);
            mShowing = false;
            if (mOnDismissListener != null) {
                mOnDismissListener.onDismiss();
            }
        }
    }
}
