package com.melrolia.gallery.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** A drawable resource drawn on a GLCanvas; the drawable is loaded on first use. */
public class ResourceTexture {
    private final Context mContext;
    private final int mResId;
    private Drawable mDrawable;

    public ResourceTexture(Context context, int resId) {
        mContext = context;
        mResId = resId;
    }

    public void draw(GLCanvas canvas, int x, int y, int width, int height) {
        if (mDrawable == null) {
            mDrawable = mContext.getResources().getDrawable(mResId).mutate();
        }
        canvas.drawDrawable(mDrawable, x, y, width, height);
    }
}
