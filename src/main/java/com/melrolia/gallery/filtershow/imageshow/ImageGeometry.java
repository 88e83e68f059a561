/*
 * Shows a bitmap fitted and centred in a view and gives subclasses the tools to edit its geometry
 * on a local copy. Showing the view with setVisibility(VISIBLE) copies the shared master geometry
 * into the local copy and recomputes the centring offsets, and saveAndSetPreset copies the local
 * copy back into the master. Drawing goes through the drawShape hook, for which drawTransformed
 * and drawStraighten supply the fitted photo and its straightened outline. Touch events reach the
 * setAction hooks, and the view is redrawn after each one.
 */
package com.melrolia.gallery.filtershow.imageshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melrolia.gallery.util.Circle;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that shows the editor's photo and edits its geometry. Each view edits a local copy of
 * the master geometry that the editor's views share. The photo is shown fitted to the view and
 * centred: display = zoom * (photo + offset - centre) + centre.
 */
public abstract class ImageGeometry extends View {
    /**
     * Shared paint that subclasses draw with; drawStraighten puts its style back after use.
     */
    protected Paint mPaint = new Paint();
    /**
     * Centre of the view, and the shift that moves the photo centre onto it; updateOffsets keeps
     * all four in step with the view size and the local photo bounds.
     */
    protected float mCenterX;
    protected float mCenterY;
    protected float mXOffset;
    protected float mYOffset;
    // Last touch position.
    protected float mCurrentX;
    protected float mCurrentY;

    /**
     * Final, so subclasses always edit the same object; set() copies values into it rather than
     * replacing it.
     */
    private final GeometryMetadata mLocalGeometry = new GeometryMetadata();
    /**
     * Held by reference, so every view given the same object through setImage reads and writes the
     * same geometry.
     */
    private GeometryMetadata mMasterGeometry = new GeometryMetadata();
    private Bitmap mImage;

    public ImageGeometry(Context context) {
        super(context);
    }

    public ImageGeometry(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows image, whose geometry is master (shared with the editor's other views). */
    public void setImage(Bitmap image, GeometryMetadata master) {
        mImage = image;
        // The local copy does not take up this geometry here, only on the next
        // syncLocalToMasterGeometry (when the view is shown), so until then offsets and scale use
        // the earlier local bounds.
        mMasterGeometry = master;
        imageLoaded();
    }

    public void imageLoaded() {
        invalidate();
    }

    protected void syncLocalToMasterGeometry() {
        mLocalGeometry.set(mMasterGeometry);
        // Offsets depend on the photo bounds just copied, so they are recomputed after every sync.
        updateOffsets();
    }

    /** Hands the local geometry on to the master. */
    public void saveAndSetPreset() {
        // Copies values into the shared object, so other views see them when they next sync.
        mMasterGeometry.set(mLocalGeometry);
    }

    /** Maps photo coordinates to this view's. */
    public Matrix getDisplayMatrix() {
        Matrix m = new Matrix();
        // Example: a 1000x500 photo at (0,0) in a 500x500 view gives zoom min(0.5, 1) = 0.5,
        // centre (250, 250) and offset (-250, 0); photo point (0,0) maps to (0, 125) and
        // (1000,500) to (500, 375), so the photo fills the width and is centred vertically.
        float zoom = computeScale(getWidth(), getHeight());
        m.setScale(zoom, zoom, mCenterX, mCenterY);
        // Pre-translation runs before the scale, so the offset is applied in photo units, not in
        // display units.
        m.preTranslate(mXOffset, mYOffset);
        return m;
    }

    public abstract String getName();

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only becoming visible triggers a sync; hiding does not, and showing an already visible
        // view syncs again.
        if (visibility == VISIBLE) {
            gainedVisibility();
        }
    }

    /** Called when the view is shown: takes up the master geometry. */
    protected void gainedVisibility() {
        syncLocalToMasterGeometry();
        invalidate();
    }

    /** Resets the view's own editing state. */
    public void resetParameter() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The view centre moves with the size, so the offsets must follow.
        updateOffsets();
    }

    private void updateOffsets() {
        RectF photo = getLocalPhotoBounds();
        mCenterX = getWidth() / 2.0f;
        mCenterY = getHeight() / 2.0f;
        mXOffset = mCenterX - photo.centerX();
        mYOffset = mCenterY - photo.centerY();
    }

    /** The zoom that fits the photo into width x height. */
    protected float computeScale(float width, float height) {
        RectF photo = getLocalPhotoBounds();
        // An empty rect has zero width or height, so 1 is returned rather than dividing by zero.
        if (photo.isEmpty()) {
            return 1;
        }
        return Math.min(width / photo.width(), height / photo.height());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setActionDown(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                setActionMove(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setActionUp();
                break;
        }
        invalidate();
        // Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
        // coming to this view.
        return true;
    }

    protected void setActionDown(float x, float y) {
        mCurrentX = x;
        mCurrentY = y;
    }

    protected void setActionMove(float x, float y) {
        mCurrentX = x;
        mCurrentY = y;
    }

    protected void setActionUp() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setImage has given a bitmap.
        if (mImage != null) {
            drawShape(canvas, mImage);
        }
    }

    /** Hook: draws the photo and the view's shape over it. */
    protected void drawShape(Canvas canvas, Bitmap image) {
    }

    /** Draws the photo fitted and centred, and returns its displayed bounds. */
    protected RectF drawTransformed(Canvas canvas, Bitmap photo, Paint p) {
        Matrix m = getDisplayMatrix();
        canvas.drawBitmap(photo, m, p);
        RectF bounds = getLocalPhotoBounds();
        // getLocalPhotoBounds returns a new rect, so mapping it in place leaves the geometry
        // unchanged.
        m.mapRect(bounds);
        return bounds;
    }

    /** Outlines the straightened photo bounds on the display. */
    protected void drawStraighten(Canvas canvas, Paint p) {
        RectF bounds = getUntranslatedStraightenCropBounds(getLocalPhotoBounds(),
                getLocalStraighten());
        getDisplayMatrix().mapRect(bounds);
        // The caller's paint style is saved and put back so that only this outline is stroked.
        Paint.Style style = p.getStyle();
        p.setStyle(Paint.Style.STROKE);
        canvas.drawRect(bounds, p);
        p.setStyle(style);
    }

    /**
     * The largest rect of the photo's shape, centred on it, that stays inside the photo turned
     * by straighten degrees.
     */
    protected RectF getUntranslatedStraightenCropBounds(RectF photo, float straighten) {
        double a = Math.toRadians(straighten);
        // Taking absolute values makes a negative straighten give the same rect as the positive
        // one.
        float cos = (float) Math.abs(Math.cos(a));
        float sin = (float) Math.abs(Math.sin(a));
        float w = photo.width();
        float h = photo.height();
        // Example: a 100x100 photo at 45 degrees has cos = sin = 0.707, so both terms are 100 /
        // 141.4 = 0.707 and the rect is about 70.7 wide, centred; at 0 degrees s = 1 and the rect
        // equals the photo.
        float s = Math.min(w / (w * cos + h * sin), h / (w * sin + h * cos));
        return new RectF(photo.centerX() - s * w / 2, photo.centerY() - s * h / 2,
                photo.centerX() + s * w / 2, photo.centerY() + s * h / 2);
    }

    protected Matrix getLocalGeoFlipMatrix(float w, float h) {
        // Mirrors about the centre of a w x h rect, such as a bitmap drawn from its origin.
        return GeometryMetadata.buildFlipMatrix(getLocalFlip(), w / 2, h / 2);
    }

    protected RectF getLocalPhotoBounds() {
        return mLocalGeometry.getPhotoBounds();
    }

    protected float getLocalRotation() {
        return mLocalGeometry.getRotation();
    }

    protected float getLocalStraighten() {
        return mLocalGeometry.getStraightenRotation();
    }

    protected GeometryMetadata.FLIP getLocalFlip() {
        return mLocalGeometry.getFlipType();
    }

    protected void setCropShape(int shape) {
        mLocalGeometry.setCropShape(shape);
    }

    protected Circle getLocalCircleCropBounds() {
        // Circle and circumscribed rect come back as copies, so edits take effect only through the
        // matching setter.
        return mLocalGeometry.getCircleCropBounds();
    }

    protected void setLocalCircleCropBounds(Circle c) {
        mLocalGeometry.setCircleCropBounds(c);
    }

    protected RectF getLocalCircumscribedRect() {
        return mLocalGeometry.getCircumscribedRect();
    }

    protected void setLocalCircumscribedRect(RectF r) {
        mLocalGeometry.setCircumscribedRect(r);
    }

    protected void setLocalRandomCropBounds(ArrayList<PointF> points, RectF outer) {
        // The list is copied but its points are the same objects, so later changes to those points
        // reach the local geometry.
        mLocalGeometry.setRandomCropBounds(points, outer);
    }

    protected List<PointF> getLocalRandomCropPoints() {
        // The list, outer rect and paths below are the geometry's own objects, so changing them
        // changes the local geometry directly.
        return mLocalGeometry.getRandomCropPoints();
    }

    protected RectF getLocalRandomOuterRect() {
        return mLocalGeometry.getRandomOuterRect();
    }

    protected void setLocalRandomCropPath(Path p) {
        mLocalGeometry.setRandomCropPath(p);
    }

    protected Path getLocalRandomCropPath() {
        return mLocalGeometry.getRandomCropPath();
    }

    protected void setLocalRandomCropAdjustPath(Path p) {
        mLocalGeometry.setRandomCropAdjustPath(p);
    }

    protected Path getLocalRandomCropAdjustPath() {
        return mLocalGeometry.getRandomCropAdjustPath();
    }

    protected void setLocalRandomCropAdjust2Path(Path p) {
        mLocalGeometry.setRandomCropAdjust2Path(p);
    }

    protected Path getLocalRandomCropAdjust2Path() {
        return mLocalGeometry.getRandomCropAdjust2Path();
    }
}
