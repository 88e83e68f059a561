package com.melrolia.gallery.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** The drawing surface the GLView tree renders on. It paints on an android.graphics.Canvas. */
public class GLCanvas {
    private final Canvas mCanvas;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public GLCanvas(Canvas canvas) {
        mCanvas = canvas;
    }

    /** Fills the whole clip area with black, as a cleared frame buffer. */
    public void clearBuffer() {
        mCanvas.drawColor(Color.BLACK);
    }

    public void save() {
        mCanvas.save();
    }

    public void restore() {
        mCanvas.restore();
    }

    public void translate(float x, float y) {
        mCanvas.translate(x, y);
    }

    public void scale(float sx, float sy) {
        mCanvas.scale(sx, sy);
    }

    public void rotate(float degrees) {
        mCanvas.rotate(degrees);
    }

    public void clipRect(int left, int top, int right, int bottom) {
        mCanvas.clipRect(left, top, right, bottom);
    }

    private Paint paint(int color) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
        return mPaint;
    }

    public void fillRect(float x, float y, float width, float height, int color) {
        mCanvas.drawRect(x, y, x + width, y + height, paint(color));
    }

    public void drawRect(float x, float y, float width, float height, int color, float lineWidth) {
        Paint p = paint(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(lineWidth);
        mCanvas.drawRect(x, y, x + width, y + height, p);
    }

    public void fillCircle(float cx, float cy, float radius, int color) {
        mCanvas.drawCircle(cx, cy, radius, paint(color));
    }

    /** Draws the source part of the bitmap (all of it when source is null) into target. */
    public void drawBitmap(Bitmap bitmap, Rect source, RectF target) {
        mCanvas.drawBitmap(bitmap, source, target, paint(Color.BLACK));
    }

    /** Draws the bitmap turned clockwise by rotation degrees and scaled, centred on (cx, cy). */
    public void drawBitmapCentered(Bitmap bitmap, int rotation, float cx, float cy, float scale) {
        save();
        translate(cx, cy);
        rotate(rotation);
        scale(scale, scale);
        float w = bitmap.getWidth() / 2f;
        float h = bitmap.getHeight() / 2f;
        drawBitmap(bitmap, null, new RectF(-w, -h, w, h));
        restore();
    }

    public void drawDrawable(Drawable drawable, int x, int y, int width, int height) {
        drawable.setBounds(x, y, x + width, y + height);
        drawable.draw(mCanvas);
    }

    /** Draws one line of text whose top left corner is at (x, y). */
    public void drawText(String text, float x, float y, float textSize, int color) {
        Paint p = paint(color);
        p.setTextSize(textSize);
        mCanvas.drawText(text, x, y - p.ascent(), p);
    }
}
