/*
 * Lets the user draw a freehand crop outline over the photo and then drag its vertices. A touch
 * down either starts a new outline or, if it lands within four pen widths of an existing vertex,
 * selects that vertex. Moves then add points or shift the selected vertex, and touch up closes the
 * outline by appending the first point again. Every touch position is clamped to the rotated,
 * straightened photo bounds, and resetShapePath rebuilds the outline and marker paths from
 * mShapePoints after each change. Each draw dims everything outside the outline and writes the
 * points, bounds and paths into the local geometry, and gainedVisibility reads them back.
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
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;

import com.melrolia.gallery.R;

import java.util.ArrayList;

public class ImageRandomCrop extends ImageGeometry {
    private static final String LOGTAG = "ImageRandomCrop";
    private static final boolean LOGV = true;

    /**
     * Values for mShapeAct: idle, drawing a new outline, or dragging the vertex at mAdjustPointId.
     */
    private interface ShapeAction {
        public static final int SHAPE_ACT_NORMAL = 0;
        public static final int SHAPE_ACT_DRAW_CROP = 1;
        public static final int SHAPE_ACT_ADJUST_POINT = 2;
    }

    /**
     * Outline vertices in view coordinates. After touch up, the last entry is the same PointF
     * object as the first, so dragging vertex 0 also moves the closing point.
     */
    private ArrayList<PointF> mShapePoints = new ArrayList<PointF>();
    private RectF mShapeRect = new RectF();
    private int mShapeAct = ShapeAction.SHAPE_ACT_NORMAL;
    /**
     * Index into mShapePoints of the dragged vertex; it is only read while mShapeAct is
     * SHAPE_ACT_ADJUST_POINT.
     */
    private int mAdjustPointId = -1;
    /**
     * Marker radii: one for the selected vertex, one for its two neighbours, and one for the next
     * seven on each side. The inner white dots use half of each.
     */
    private final float BALL_SIZE_1 = 15.0f;
    private final float BALL_SIZE_2 = 7.0f;
    private final float BALL_SIZE_3 = 4.0f;
    private Path mShapePath, mAdjustPath, mAdjustPath2;
    /**
     * Set in onSizeChanged; it stays 0 until the first size change, which makes both touch
     * distance thresholds zero.
     */
    private int mPenWidth = 0;
    /**
     * Alpha of the black wash drawn outside the outline, about half opacity.
     */
    private int mShapeAlpha = 127;

    private Paint gPaint;
    private Paint mAdjustPaint;

    public ImageRandomCrop(Context context, AttributeSet attrs) {
        super(context, attrs);
        gPaint = new Paint();
        gPaint.setAntiAlias(true);
        gPaint.setFilterBitmap(true);
        gPaint.setDither(true);
        gPaint.setARGB(255, 255, 255, 255);
        mAdjustPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAdjustPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mAdjustPaint.setColor(0xff00ff00);
        mShapePath = new Path();
        mAdjustPath = new Path();
        mAdjustPath2 = new Path();
    }

    public ImageRandomCrop(Context context) {
        super(context);
        gPaint = new Paint();
        gPaint.setAntiAlias(true);
        gPaint.setFilterBitmap(true);
        gPaint.setDither(true);
        gPaint.setARGB(255, 255, 255, 255);
        mAdjustPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAdjustPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mAdjustPaint.setColor(0xff00ff00);
        mShapePath = new Path();
        mAdjustPath = new Path();
        mAdjustPath2 = new Path();
    }

    @Override
    protected void drawShape(Canvas canvas, Bitmap image) {
        super.drawShape(canvas, image);

        // drawTransformed leaves gPaint as a 2px white stroke, so the outline drawn next with
        // gPaint is a thin white line rather than a filled shape.
        drawTransformed(canvas, image, gPaint);
        // The mask goes down before the outline so that the outline itself is not dimmed.
        drawShadowMask(canvas);
        canvas.drawPath(mShapePath, gPaint);
        // Green marker discs are drawn first, then white discs of half the radius on top. The
        // color is switched back so the next frame starts green again.
        canvas.drawPath(mAdjustPath, mAdjustPaint);
        mAdjustPaint.setColor(0xffffffff);
        canvas.drawPath(mAdjustPath2, mAdjustPaint);
        mAdjustPaint.setColor(0xff00ff00);

        // Pushes the current outline into the local geometry, which is where gainedVisibility
        // restores it from.
        setCropShape(GeometryMetadata.CROP_SHAPE_RANDOM);
        setLocalRandomCropBounds(mShapePoints, mShapeRect);
        setLocalRandomCropPath(mShapePath);
        setLocalRandomCropAdjustPath(mAdjustPath);
        setLocalRandomCropAdjust2Path(mAdjustPath2);

    }

    @Override
    public void imageLoaded() {
        super.imageLoaded();
        syncLocalToMasterGeometry();
    }

    @Override
    protected void setActionDown(float x, float y) {
        super.setActionDown(x, y);
        float newx = x;
        float newy = y;

        RectF r = getRotatedStraightenBounds();
        // Clamp into the bounds; for example, x = -20 with a left edge of 40 becomes 40.
        newx = Math.max(r.left, Math.min(newx, r.right));
        newy = Math.max(r.top, Math.min(newy, r.bottom));
        // With an existing outline, only a touch within four pen widths of a vertex (88px for a
        // 22px pen) does anything, and the first match in list order wins. A touch elsewhere
        // leaves mShapeAct idle, so the following moves change nothing.
        if (mShapePoints.size() != 0) {
            for (int i = 0; i < mShapePoints.size(); i++) {
                float distanceX = mShapePoints.get(i).x - newx;
                float distanceY = mShapePoints.get(i).y - newy;
                float distance = (float) Math.sqrt(distanceX * distanceX + distanceY * distanceY);
                if (distance < (mPenWidth << 2)) {
                    mShapeAct = ShapeAction.SHAPE_ACT_ADJUST_POINT;
                    mAdjustPointId = i;
                    resetShapePath();
                    invalidate();
                    return;
                }
            }
        } else {
            // An empty outline starts at the touch point with a zero-size bounding box.
            mShapePoints.add(new PointF(newx, newy));
            mShapeRect.set(newx, newy, newx, newy);
            mShapeAct = ShapeAction.SHAPE_ACT_DRAW_CROP;
            resetShapePath();
            invalidate();
        }
    }

    @Override
    protected void setActionMove(float x, float y) {
        float newx = x;
        float newy = y;
        RectF r = getRotatedStraightenBounds();
        newx = Math.max(r.left, Math.min(newx, r.right));
        newy = Math.max(r.top, Math.min(newy, r.bottom));
        // The delta is taken from the position held in mCurrentX/mCurrentY, and the clamped
        // position, not the raw one, is what super.setActionMove receives below.
        float deltaX = newx - mCurrentX;
        float deltaY = newy - mCurrentY;
        if (mShapeAct == ShapeAction.SHAPE_ACT_ADJUST_POINT) {
            // The vertex moves by the finger's delta instead of jumping to the finger, so grabbing
            // it off-centre does not snap it. For example, a vertex at (100,100) with the finger
            // moving 10 right goes to (110,100), then is clamped.
            PointF adjustPnt = mShapePoints.get(mAdjustPointId);
            float tmpX = adjustPnt.x + deltaX;
            float tmpY = adjustPnt.y + deltaY;
            tmpX = Math.max(r.left, Math.min(r.right, tmpX));
            tmpY = Math.max(r.top, Math.min(r.bottom, tmpY));
            adjustPnt.set(tmpX, tmpY);
            // mShapeRect is rebuilt from every point, so dragging a point inward shrinks it.
            mShapeRect.set(tmpX, tmpY, tmpX, tmpY);
            for (PointF p : mShapePoints) {
                mShapeRect.union(p.x, p.y);
            }
        } else if (mShapeAct == ShapeAction.SHAPE_ACT_DRAW_CROP) {
            PointF last = mShapePoints.get(mShapePoints.size() - 1);
            float distance = (float) Math.hypot(newx - last.x, newy - last.y);
            // A point is added only once the finger is more than two pen widths from the last
            // point, which is 44px for a 22px pen. With a pen width of 0, every nonzero move adds
            // a point.
            if (distance > (mPenWidth << 1)) {
                mShapePoints.add(new PointF(newx, newy));
                mShapeRect.left = Math.min(mShapeRect.left, newx);
                mShapeRect.top = Math.min(mShapeRect.top, newy);
                mShapeRect.right = Math.max(mShapeRect.right, newx);
                mShapeRect.bottom = Math.max(mShapeRect.bottom, newy);
            }
        }
        // The paths are rebuilt in both modes so that the markers follow the dragged vertex.
        resetShapePath();
        super.setActionMove(newx, newy);
    }

    @Override
    protected void setActionUp() {
        super.setActionUp();
        // Because the closing entry is the same object as the first, begin.equals(end) holds on
        // later touch ups, so the outline is closed only once. For example, points
        // (0,0),(50,0),(50,50) get (0,0) appended. A single tap leaves one point, and nothing is
        // appended.
        if (mShapePoints.size() > 0) {
            PointF begin = mShapePoints.get(0);
            PointF end = mShapePoints.get(mShapePoints.size() - 1);
            if (!begin.equals(end)) {
                mShapePoints.add(mShapePoints.get(0));
                resetShapePath();
                invalidate();
            }
        }
        mShapeAct = ShapeAction.SHAPE_ACT_NORMAL;
    }

    /**
     * Maps the photo's straightened crop bounds through flip and rotation, then scales them about
     * the view centre and shifts them by mXOffset/mYOffset. The result is the screen rectangle
     * that clamps touches and is outlined on screen, or null when the rotation does not keep
     * rectangles as rectangles.
     */
    private RectF getRotatedStraightenBounds() {
        RectF straightenCropBounds = getUntranslatedStraightenCropBounds(getLocalPhotoBounds(),
                                                                         getLocalStraighten());
        Matrix m = this.getCropRotationMatrix(getLocalRotation(), this.getLocalPhotoBounds());

        if (m == null) {
            if (LOGV) {
                Log.v(LOGTAG, "FAILED TO MAP STRAIGHTEN BOUNDS TO RECTANGLE");
            }
            straightenCropBounds = null;
        } else {
            m.mapRect(straightenCropBounds);
            // need to trans by offset
            Matrix m2 = new Matrix();
            float scale = computeScale(getWidth(), getHeight());
            m2.setScale(scale, scale, mCenterX, mCenterY);
            // preTranslate applies the offset before the scale, so the offset is scaled too; with
            // scale 2, an offset of 10 moves the rectangle 20px.
            m2.preTranslate(mXOffset, mYOffset);
            m2.mapRect(straightenCropBounds);
        }
        return straightenCropBounds;
    }

    /**
     * Builds the flip matrix for the image size followed by a rotation about the image centre. It
     * returns null unless the result maps rectangles to rectangles, so 0, 90, 180 and 270 degrees
     * pass and 45 does not.
     */
    protected Matrix getCropRotationMatrix(float rotation, RectF localImage) {
        Matrix m = this.getLocalGeoFlipMatrix(localImage.width(), localImage.height());
        m.postRotate(rotation, localImage.centerX(), localImage.centerY());

        if (!m.rectStaysRect()) {
            m = null;
        }

        return m;
    }

    /**
     * Rebuilds all three paths from scratch on every call. The outline is a polyline through the
     * points in list order, and markers are added only in adjust mode.
     */
    private void resetShapePath() {
        mShapePath.reset();
        mAdjustPath.reset();
        mAdjustPath2.reset();
        int size = mShapePoints.size();
        if (size > 0) {
            mShapePath.moveTo(mShapePoints.get(0).x, mShapePoints.get(0).y);
            for (int i = 1; i < size; i++) {
                mShapePath.lineTo(mShapePoints.get(i).x, mShapePoints.get(i).y);
            }
            if (mShapeAct == ShapeAction.SHAPE_ACT_ADJUST_POINT) {
                mAdjustPath.addCircle(mShapePoints.get(mAdjustPointId).x, mShapePoints
                        .get(mAdjustPointId).y, BALL_SIZE_1, Path.Direction.CW);
                mAdjustPath2.addCircle(mShapePoints.get(mAdjustPointId).x, mShapePoints
                        .get(mAdjustPointId).y, BALL_SIZE_1 / 2, Path.Direction.CW);
                // Neighbour indices wrap around. With 20 entries and vertex 0 selected, the
                // neighbours are 1 and 19 and the small markers cover 2 to 8 and 18 to 12. After
                // closing, index 19 is vertex 0 itself.
                if (size >= 3) {
                    mAdjustPath.addCircle(mShapePoints.get((mAdjustPointId + 1) % size).x,
                            mShapePoints.get((mAdjustPointId + 1) % size).y, BALL_SIZE_2, Path.Direction.CW);
                    mAdjustPath2.addCircle(mShapePoints.get((mAdjustPointId + 1) % size).x,
                            mShapePoints.get((mAdjustPointId + 1) % size).y, BALL_SIZE_2 / 2, Path.Direction.CW);
                    mAdjustPath.addCircle(
                            mShapePoints.get((mAdjustPointId - 1 + size) % size).x, mShapePoints
                                    .get((mAdjustPointId - 1 + size) % size).y, BALL_SIZE_2,
                            Path.Direction.CW);
                    mAdjustPath2.addCircle(
                            mShapePoints.get((mAdjustPointId - 1 + size) % size).x, mShapePoints
                                    .get((mAdjustPointId - 1 + size) % size).y, BALL_SIZE_2 / 2,
                            Path.Direction.CW);
                    // Small markers appear only above 16 points, so the selected index, its two
                    // neighbours and the seven on each side (17 indices) never wrap onto one
                    // another.
                    if (size > 16) {
                        for (int i = 2; i <= 8; i++) {
                            mAdjustPath.addCircle(
                                    mShapePoints.get((mAdjustPointId + i) % size).x, mShapePoints
                                            .get((mAdjustPointId + i) % size).y, BALL_SIZE_3,
                                    Path.Direction.CW);
                            mAdjustPath2
                                    .addCircle(mShapePoints.get((mAdjustPointId + i) % size).x, mShapePoints
                                                    .get((mAdjustPointId + i) % size).y,
                                            BALL_SIZE_3 / 2,
                                            Path.Direction.CW);
                            mAdjustPath.addCircle(mShapePoints.get(
                                    (mAdjustPointId - i + size) % size).x, mShapePoints.get(
                                    (mAdjustPointId - i + size) % size).y, BALL_SIZE_3,
                                    Path.Direction.CW);
                            mAdjustPath2.addCircle(mShapePoints.get(
                                    (mAdjustPointId - i + size) % size).x, mShapePoints.get(
                                    (mAdjustPointId - i + size) % size).y, BALL_SIZE_3 / 2,
                                    Path.Direction.CW);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For example, a 1080x1920 view gives min(22, 40) = 22.
        mPenWidth = Math.min(w / 48, h / 48);
    }

    /**
     * Clips to everything outside the outline and washes it with translucent black; with an empty
     * path the whole canvas is dimmed. restore drops the clip so later drawing is unaffected.
     */
    private void drawShadowMask(Canvas canvas) {
        if (canvas != null) {
            canvas.save();
            canvas.clipPath(mShapePath, Region.Op.DIFFERENCE);
            canvas.drawARGB(mShapeAlpha, 0, 0, 0);
            canvas.restore();
        }
    }

    @Override
    protected RectF drawTransformed(Canvas canvas, Bitmap photo, Paint p) {
        RectF photoBounds = getLocalPhotoBounds();
        Log.d(LOGTAG, "photoBounds : " + photoBounds.toString());
        float scale = computeScale(getWidth(), getHeight());
        // Odd multiples of 90 swap width and height when fitting. At 90 degrees, (int) 1 % 2 = 1,
        // so they are swapped; at 180 degrees, 2 % 2 = 0, so they are not.
        if ((int) (getLocalRotation() / 90) % 2 != 0) {
            scale = computeScale(getHeight(), getWidth());
        }
        RectF tmpPhoto = GeometryMath.scaleRect(photoBounds, scale);
        Log.d(LOGTAG, "scale = " + scale);
        Log.d(LOGTAG, "scaledPhoto : " + tmpPhoto.toString());

        float[] displayCenter = {getWidth() / 2.0f, getHeight() / 2.0f};

        Matrix m = GeometryMetadata.buildCenteredPhotoMatrix(tmpPhoto, tmpPhoto, getLocalRotation(),
                getLocalStraighten(), getLocalFlip(), displayCenter);
        m.preScale(scale, scale);
        canvas.save();
        canvas.drawBitmap(photo, m, p);
        canvas.restore();
        // Outlines the straighten bounds as a 2px white rectangle, leaving p in that stroke state
        // for the caller.
        RectF rectF = getRotatedStraightenBounds();
        Path p1 = new Path();
        p1.addRect(rectF, Path.Direction.CCW);
        p.setColor(0xffffffff);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2.0f);
        canvas.drawPath(p1, p);

        return rectF;
    }

    @Override
    public String getName() {
        return getContext().getResources().getString(R.string.random);
    }

    @Override
    public void resetParameter() {
        super.resetParameter();
        // Clears the outline only in this view; applyClear also writes the empty outline into the
        // geometry and saves it.
        mShapeRect.setEmpty();
        mShapePath.reset();
        mAdjustPath.reset();
        mAdjustPath2.reset();
        mShapePoints.clear();
    }
    public void applyClear() {
        resetParameter();
        setLocalRandomCropBounds(mShapePoints, mShapeRect);
        saveAndSetPreset();
        invalidate();
    }

    
    @Override
    protected void gainedVisibility() {
        super.gainedVisibility();
        // Restores the outline stored during drawShape so it reappears when the view is shown
        // again.
        mShapePath.set(getLocalRandomCropPath());
        mAdjustPath.set(getLocalRandomCropAdjustPath());
        mAdjustPath2.set(getLocalRandomCropAdjust2Path());
        mShapeRect.set(getLocalRandomOuterRect());
        mShapePoints.clear();
        mShapePoints.addAll(getLocalRandomCropPoints());
    }

}
