/*
 * Draws a bitmap as a thumbnail button. onDraw fits it into a square of side width minus mMargin,
 * set mMargin down from the top and stopping mMargin short of the right edge, and drawImage crops
 * the bitmap's centre so that it fills that square without distortion.
 */
package com.melrolia.gallery.filtershow.imageshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.melrolia.gallery.R;

/**
 * A small square button showing the photo's thumbnail, with a margin on its top and right.
 */
public class ImageSmallFilter extends View {
    protected int mMargin;
    private Bitmap mImage;
    /**
     * Bitmap filtering smooths the scaled thumbnail.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public ImageSmallFilter(Context context) {
        super(context);
        mMargin = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_margin);
    }

    public void setImage(Bitmap image) {
        mImage = image;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mImage != null) {
            // Both sides come to getWidth() - mMargin, so the target is square whatever the view's
            // height.
            drawImage(canvas, mImage, new Rect(0, mMargin, getWidth() - mMargin, getWidth()));
        }
    }

    /** Draws the centre of image, scaled to fill dst. */
    public void drawImage(Canvas canvas, Bitmap image, Rect dst) {
        // The larger ratio makes the source cover dst on both axes. Example: a 400x200 image into
        // 100x100 gives scale max(0.25, 0.5) = 0.5, a 200x200 source with left 100 and top 0, so
        // the middle square of the image is drawn.
        float scale = Math.max((float) dst.width() / image.getWidth(),
                (float) dst.height() / image.getHeight());
        int w = Math.round(dst.width() / scale);
        int h = Math.round(dst.height() / scale);
        int left = (image.getWidth() - w) / 2;
        int top = (image.getHeight() - h) / 2;
        canvas.drawBitmap(image, new Rect(left, top, left + w, top + h), dst, mPaint);
    }
}
