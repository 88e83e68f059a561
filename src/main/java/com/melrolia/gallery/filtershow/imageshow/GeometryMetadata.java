package com.melrolia.gallery.filtershow.imageshow;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.melrolia.gallery.util.Circle;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * The editor's geometry of one photo: photo bounds, rotation, straighten, flip and the crop
 * shape. The circle crop is in photo coordinates, the freehand crop in the coordinates of the
 * view that traced it.
 */
public class GeometryMetadata {
    public enum FLIP {
        NONE, VERTICAL, HORIZONTAL, BOTH
    }

    public static final int CROP_SHAPE_CIRCLE = 2;
    public static final int CROP_SHAPE_RANDOM = 4;

    private final RectF mPhotoBounds = new RectF();
    private float mRotation = 0;
    private float mStraighten = 0;
    private FLIP mFlip = FLIP.NONE;
    private int mCropShape = 0;

    private final Circle mCircleCropBounds = new Circle();
    private final RectF mCircumscribedRect = new RectF();

    private ArrayList<PointF> mRandomCropPoints = new ArrayList<PointF>();
    private final RectF mRandomOuterRect = new RectF();
    private final Path mRandomCropPath = new Path();
    private final Path mRandomCropAdjustPath = new Path();
    private final Path mRandomCropAdjust2Path = new Path();

    public void set(GeometryMetadata g) {
        mPhotoBounds.set(g.mPhotoBounds);
        mRotation = g.mRotation;
        mStraighten = g.mStraighten;
        mFlip = g.mFlip;
        mCropShape = g.mCropShape;
        mCircleCropBounds.set(g.mCircleCropBounds);
        mCircumscribedRect.set(g.mCircumscribedRect);
        mRandomCropPoints = copyPoints(g.mRandomCropPoints);
        mRandomOuterRect.set(g.mRandomOuterRect);
        mRandomCropPath.set(g.mRandomCropPath);
        mRandomCropAdjustPath.set(g.mRandomCropAdjustPath);
        mRandomCropAdjust2Path.set(g.mRandomCropAdjust2Path);
    }

    /**
     * Sets the photo bounds, and centres on the photo a circle crop square of half its shorter
     * side.
     */
    public void setPhotoBounds(RectF bounds) {
        mPhotoBounds.set(bounds);
        float half = Math.min(bounds.width(), bounds.height()) / 4;
        mCircumscribedRect.set(bounds.centerX() - half, bounds.centerY() - half,
                bounds.centerX() + half, bounds.centerY() + half);
        mCircleCropBounds.set(half, bounds.centerX(), bounds.centerY());
    }

    public RectF getPhotoBounds() {
        return new RectF(mPhotoBounds);
    }

    public float getRotation() {
        return mRotation;
    }

    public float getStraightenRotation() {
        return mStraighten;
    }

    public FLIP getFlipType() {
        return mFlip;
    }

    public int getCropShape() {
        return mCropShape;
    }

    public void setCropShape(int shape) {
        mCropShape = shape;
    }

    public Circle getCircleCropBounds() {
        return new Circle(mCircleCropBounds);
    }

    public void setCircleCropBounds(Circle c) {
        mCircleCropBounds.set(c);
    }

    public RectF getCircumscribedRect() {
        return new RectF(mCircumscribedRect);
    }

    public void setCircumscribedRect(RectF r) {
        mCircumscribedRect.set(r);
    }

    /** Keeps the points themselves (a closed ring repeats its first point) in a list of its own. */
    public void setRandomCropBounds(List<PointF> points, RectF outer) {
        mRandomCropPoints = new ArrayList<PointF>(points);
        mRandomOuterRect.set(outer);
    }

    public List<PointF> getRandomCropPoints() {
        return mRandomCropPoints;
    }

    public RectF getRandomOuterRect() {
        return mRandomOuterRect;
    }

    public Path getRandomCropPath() {
        return mRandomCropPath;
    }

    public void setRandomCropPath(Path p) {
        mRandomCropPath.set(p);
    }

    public Path getRandomCropAdjustPath() {
        return mRandomCropAdjustPath;
    }

    public void setRandomCropAdjustPath(Path p) {
        mRandomCropAdjustPath.set(p);
    }

    public Path getRandomCropAdjust2Path() {
        return mRandomCropAdjust2Path;
    }

    public void setRandomCropAdjust2Path(Path p) {
        mRandomCropAdjust2Path.set(p);
    }

    /**
     * Draws the photo flipped, turned by rotation and straighten about its centre, with its
     * centre on the display centre. crop is in the same coordinates as photo.
     */
    public static Matrix buildCenteredPhotoMatrix(RectF photo, RectF crop, float rotation,
            float straighten, FLIP type, float[] displayCenter) {
        Matrix m = buildFlipMatrix(type, photo.centerX(), photo.centerY());
        m.postRotate(rotation + straighten, photo.centerX(), photo.centerY());
        m.postTranslate(displayCenter[0] - photo.centerX(), displayCenter[1] - photo.centerY());
        return m;
    }

    /**
     * Places a crop that wanders over the photo: flipped and turned with the photo, not
     * straightened, so it stays upright on the display.
     */
    public static Matrix buildWanderingCropMatrix(RectF photo, RectF crop, float rotation,
            float straighten, FLIP type, float[] displayCenter) {
        Matrix m = buildFlipMatrix(type, photo.centerX(), photo.centerY());
        m.postRotate(rotation, photo.centerX(), photo.centerY());
        m.postTranslate(displayCenter[0] - photo.centerX(), displayCenter[1] - photo.centerY());
        return m;
    }

    /** Mirrors about the point (cx, cy) as the flip type says. */
    public static Matrix buildFlipMatrix(FLIP type, float cx, float cy) {
        Matrix m = new Matrix();
        if (type == FLIP.HORIZONTAL || type == FLIP.BOTH) {
            m.postScale(-1, 1, cx, cy);
        }
        if (type == FLIP.VERTICAL || type == FLIP.BOTH) {
            m.postScale(1, -1, cx, cy);
        }
        return m;
    }

    // Copies a ring's points, keeping a point that appears twice one object.
    private static ArrayList<PointF> copyPoints(List<PointF> points) {
        IdentityHashMap<PointF, PointF> copies = new IdentityHashMap<PointF, PointF>();
        ArrayList<PointF> list = new ArrayList<PointF>();
        for (PointF p : points) {
            PointF c = copies.get(p);
            if (c == null) {
                c = new PointF(p.x, p.y);
                copies.put(p, c);
            }
            list.add(c);
        }
        return list;
    }
}
