/*
 * A crop view that lets the user pick a circular crop, kept as a circle plus the square around it.
 * drawShape paints the photo, dims everything outside the circle, outlines the circle and its
 * dashed square, and puts a resize icon on the top-left and bottom-right corners. A touch-down
 * hit-tests the on-screen square to choose which edges, or the whole block, will follow the
 * finger. Each move then turns the screen delta into image units, edits the square in the rotated
 * frame and writes the circle and square back to the local geometry. Touch-up clears the
 * selection.
 */
package com.melrolia.gallery.filtershow.imageshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;

import com.melrolia.gallery.R;
import com.melrolia.gallery.util.Circle;

public class ImageCircleCrop extends ImageGeometry {
    private static final String LOGTAG = "ImageCircleCrop";
    private static final boolean LOGV = true;

    /**
     * Fraction of the smaller view side used as the smallest crop side; getScaledMinWidthHeight
     * turns it into image units.
     */
    private static final float MIN_CROP_WIDTH_HEIGHT = 0.1f;
    private static final int MOVE_CIRCLE = 1;
    private static final int ZOOM_CIRCLE = 2;
    private static final float PEN_WIDTH = 2;
    private final int mBorderColor = Color.argb(128, 255, 255, 255);

    private Paint gPaint = new Paint();// add for pen
    private Paint mHintPaint = new Paint();
    private int mMoveMode;
    /**
     * Alpha of the black fill that dims the area outside the circle, about half opacity out of
     * 255.
     */
    private int mShapeAlpha = 127;
    /**
     * Grab distance in view pixels around an edge of the displayed square.
     */
    private static int mTouchTolerance = 45;
    private Bitmap mResizeBitmap = null;

    // values below are for moveEdges
    private static final int MOVE_LEFT = 1;
    private static final int MOVE_TOP = 2;
    private static final int MOVE_RIGHT = 4;
    private static final int MOVE_BOTTOM = 8;
    private static final int MOVE_BLOCK = 16;
    /**
     * Bit set of the MOVE_ flags picked on touch-down. Edge bits may combine, such as MOVE_LEFT |
     * MOVE_TOP, while MOVE_BLOCK is only set alone.
     */
    private int mMovingEdges;
    private final Paint borderPaint = new Paint();

    public ImageCircleCrop(Context context) {
        super(context);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(mBorderColor);
        borderPaint.setStrokeWidth(PEN_WIDTH);
        gPaint.setAntiAlias(true);
        gPaint.setFilterBitmap(true);
        gPaint.setDither(true);
        gPaint.setARGB(255, 255, 255, 255);

		mHintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mHintPaint.setStyle(Paint.Style.STROKE);
		mHintPaint.setColor(Color.GRAY);
		mHintPaint.setPathEffect(new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1));
		// The decoded icon is copied into a mutable bitmap and the decoded one is recycled, so
		// only the copy is kept.
		Bitmap tempBitmap= BitmapFactory.decodeResource(context.getResources(), R.drawable.resize);
		mResizeBitmap=tempBitmap.copy(tempBitmap.getConfig(), true);
		tempBitmap.recycle();
    }

    public ImageCircleCrop(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(mBorderColor);
        borderPaint.setStrokeWidth(PEN_WIDTH);
        gPaint.setAntiAlias(true);
        gPaint.setFilterBitmap(true);
        gPaint.setDither(true);
        gPaint.setARGB(255, 255, 255, 255);

        mHintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHintPaint.setStyle(Paint.Style.STROKE);
        mHintPaint.setColor(Color.GRAY);
        mHintPaint.setPathEffect(new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1));
        Bitmap tempBitmap= BitmapFactory.decodeResource(context.getResources(), R.drawable.resize);
        mResizeBitmap=tempBitmap.copy(tempBitmap.getConfig(), true);
        tempBitmap.recycle();
    }

    @Override
    protected void drawShape(Canvas canvas, Bitmap image) {
        // The returned rectangle is the crop square in view coordinates, so the resize icons land
        // on its corners.
        RectF circumscribedRect = drawCircleTransformed(canvas, image, gPaint);
		drawResizeIcon(canvas, circumscribedRect);
        drawStraighten(canvas, gPaint);
        setCropShape(GeometryMetadata.CROP_SHAPE_CIRCLE);
    }

    @Override
    protected void setActionDown(float x, float y) {
        super.setActionDown(x,y);
        detectedMovingEdges(x, y);
    }

    @Override
    protected void setActionMove(float x, float y) {
        // The delta is measured from mCurrentX and mCurrentY as they stand before the superclass
        // handles this move.
        moveEdges(x - mCurrentX, y - mCurrentY);
        super.setActionMove(x, y);
    }

    @Override
    protected void setActionUp() {
        super.setActionUp();
        // Clearing the flags means a later move without a new touch-down changes no edge.
        mMovingEdges = 0;
    }

    @Override
    public void imageLoaded() {
        super.imageLoaded();
        // After the base class loads the image, the local geometry is synced to the master
        // geometry.
        syncLocalToMasterGeometry();
    }

    /***
     * Convert the crop circle into the displayed frame
     */
    protected Circle getCircleCropBoundsDisplayed() {
        // The circle is copied, so mapping below leaves the stored crop unchanged.
        Circle Bounds = getLocalCircleCropBounds();
        Circle crop = new Circle(Bounds);
        Matrix m = getCropRotationMatrix(getLocalRotation(), getLocalPhotoBounds());
        if (m == null) {
            if (LOGV) {
                Log.v(LOGTAG, "FAILED TO MAP CROP BOUNDS TO RECTANGLE");
            }
            m = new Matrix();
        }

        float zoom = computeScale(getWidth(), getHeight());
        // The offset, then the zoom about the view centre, follow the rotation and flip.
        m.postTranslate(mXOffset, mYOffset);
        m.postScale(zoom, zoom, mCenterX, mCenterY);

        // Only zoom scales the radius. The rotation and flip matrix is kept only when it maps
        // rectangles to rectangles, and the offset only moves the centre.
        crop.radius = crop.radius * zoom;
        float[] center = { crop.centerX, crop.centerY };
        m.mapPoints(center);

        crop.centerX = center[0];
        crop.centerY = center[1];
        return crop;
    }

    /***
     * Return the rectangle circumscribed outside the circle crop box,
     * mapped into the displayed frame
     */
    protected RectF getCircumscribedRectBoundsDisplayed() {
        RectF bounds = getLocalCircumscribedRect();
        RectF circumscribedRect = new RectF(bounds);
        // Maps the stored square through rotation and flip, then through offset and zoom, giving
        // the rectangle that detectedMovingEdges hit-tests in view pixels.
        Matrix m = getCropRotationMatrix(getLocalRotation(), getLocalPhotoBounds());
        if (m == null) {
            if (LOGV) {
                Log.v(LOGTAG, "FAILED TO MAP CROP BOUNDS TO RECTANGLE");
            }
            m = new Matrix();
        } else {
            m.mapRect(circumscribedRect);
        }
        m = new Matrix();
        float zoom = computeScale(getWidth(), getHeight());
        m.setScale(zoom, zoom, mCenterX, mCenterY);
        // Pre-translating makes the offset act before the zoom about the view centre, the same
        // order as in getCircleCropBoundsDisplayed.
        m.preTranslate(mXOffset, mYOffset);
        m.mapRect(circumscribedRect);
        return circumscribedRect;
    }

    private Circle getRotatedCropBounds() {
        Circle Bounds = getLocalCircleCropBounds();
        Circle crop = new Circle(Bounds);
        Matrix m = getCropRotationMatrix(getLocalRotation(), getLocalPhotoBounds());
        if (m == null) {
            if (LOGV) {
                Log.v(LOGTAG, "FAILED TO MAP CROP BOUNDS TO RECTANGLE");
            }
            m = new Matrix();
        } else {
            // When the matrix is null, the circle comes back in the unrotated local frame.
            crop.radius = m.mapRadius(crop.radius);
            float[] center = { crop.centerX, crop.centerY };
            m.mapPoints(center);
            crop.centerX = center[0];
            crop.centerY = center[1];
        }
        return crop;
    }

    /***
     * Return the rectangle circumscribed outside the circle
     */
    private RectF getRotatedCropCircumscribedRect() {
        RectF bounds = getLocalCircumscribedRect();
        RectF circumscribedRect = new RectF(bounds);
        Matrix m = getCropRotationMatrix(getLocalRotation(), getLocalPhotoBounds());
        if (m == null) {
            if (LOGV) {
                Log.v(LOGTAG, "FAILED TO MAP CROP BOUNDS TO RECTANGLE");
            }
            // Unlike the circle version, a failed mapping gives null, not the unmapped rectangle.
            circumscribedRect = null;
        } else {
            m.mapRect(circumscribedRect);
        }
        return circumscribedRect;
    }

    protected Matrix getCropRotationMatrix(float rotation, RectF localImage) {
        // Builds the flip, then rotates about the photo centre. The result is null for any
        // rotation that would not keep rectangles axis-aligned.
        Matrix m = getLocalGeoFlipMatrix(localImage.width(), localImage.height());
        m.postRotate(rotation, localImage.centerX(), localImage.centerY());
        if (!m.rectStaysRect()) {
            m = null;
        }
        return m;
    }

    private void detectedMovingEdges(float x, float y) {
        mMovingEdges = 0;
        RectF rect = getCircumscribedRectBoundsDisplayed();
        //left and right
        final float left = Math.abs(x - rect.left);
        final float right = Math.abs(x - rect.right);
        // Picks the closer of the two edges when both are within tolerance. Example: square left
        // 100, right 400, touch x 120 gives left distance 20 and right 280, so MOVE_LEFT is set.
        if (left <= mTouchTolerance && left < right) {
            mMovingEdges |= MOVE_LEFT;
        } else if (right <= mTouchTolerance) {
            mMovingEdges |= MOVE_RIGHT;
        }

        // top and bottom
        final float top = Math.abs(y - rect.top);
        final float bottom = Math.abs(y - rect.bottom);
        if ((top <= mTouchTolerance) & (top < bottom)) {
            mMovingEdges |= MOVE_TOP;
        } else if (bottom <= mTouchTolerance) {
            mMovingEdges |= MOVE_BOTTOM;
        }

        // whole
        if (rect.contains(x, y) && mMovingEdges == 0) {
            mMovingEdges = MOVE_BLOCK;
        }
    }

    private void moveEdges(float dX, float dY) {
        // Edits happen in the rotated frame, where the square and the straighten bounds share
        // axes.
        Circle cropped = getRotatedCropBounds();
        RectF rect = getRotatedCropCircumscribedRect();
        float minWidthHeight = getScaledMinWidthHeight();
        float scale = computeScale(getWidth(), getHeight());
        // Divides by the view zoom to get image units. Example: a 40 pixel drag at scale 2 moves
        // the square by 20.
        float deltaX = dX / scale;
        float deltaY = dY / scale;
        RectF straight = getRotatedStraightenBounds();
        // Clamps each delta so the block cannot leave the straighten bounds. Example: straighten
        // right 500, square right 480 and deltaX 50 give a shift of 20.
        if ((mMovingEdges & MOVE_BLOCK) != 0) {
            if (deltaX > 0) {
                deltaX = Math.min(straight.right - rect.right, deltaX);
            } else {
                deltaX = Math.max(straight.left - rect.left, deltaX);
            }
            if (deltaY > 0) {
                deltaY = Math.min(straight.bottom - rect.bottom, deltaY);
            } else {
                deltaY = Math.max(straight.top - rect.top, deltaY);
            }
            rect.offset(deltaX, deltaY);
        }
        if ((mMovingEdges & MOVE_LEFT) != 0 && ((mMovingEdges & MOVE_TOP) != 0)) {
            // two edges moving together
        	Log.e("ImageCircleCrop","left and top");
            // Each corner coordinate may move only as far as the minimum side allows. Using the
            // smaller of the two changes keeps the drag square.
            float dx = Math.min(rect.left + deltaX, rect.right - minWidthHeight) - rect.left;
            float dy = Math.min(rect.top + deltaY, rect.bottom - minWidthHeight) - rect.top;
            final float minChange = Math.min(dx, dy);
            rect.left += minChange;
            rect.top += minChange;
            rect.intersect(straight);
            //draw a sqare
            if(!(rect.width() == rect.height())) {
                rect.left = rect.right - Math.min(rect.width(), rect.height());
                rect.top = rect.bottom - Math.min(rect.width(), rect.height());
            }
            cropped.centerX = rect.centerX();
            cropped.centerY = rect.centerY();
            // The radius is half the side less PEN_WIDTH, so the stroked circle stays inside the
            // square. Example: side 305 gives radius 150.5.
            cropped.radius = Math.min((rect.width() - 2 * PEN_WIDTH) / 2, (rect.height() - 2 * PEN_WIDTH) / 2);
        }
        if ((mMovingEdges & MOVE_RIGHT) != 0 && ((mMovingEdges & MOVE_BOTTOM) != 0)) {
            // two edges moving together
        	Log.e("ImageCircleCrop","right and botoom");
            // Mirrors the top-left case, with the bottom-right corner moving and the top-left
            // corner fixed.
            float dx = Math.max(rect.right + deltaX, rect.left + minWidthHeight) - rect.right;
            float dy = Math.max(rect.bottom + deltaY, rect.top + minWidthHeight) - rect.bottom;
            final float minChange = Math.min(dx, dy);
            rect.right += minChange;
            rect.bottom += minChange;
            rect.intersect(straight);
            if(!(rect.width() == rect.height())) {
                rect.right = rect.left + Math.min(rect.width(), rect.height());
                rect.bottom = rect.top + Math.min(rect.width(), rect.height());
            }
            cropped.centerX = rect.centerX();
            cropped.centerY = rect.centerY();
            cropped.radius = Math.min((rect.width() - 2 * PEN_WIDTH) / 2, (rect.height() - 2 * PEN_WIDTH) / 2);
        }
        // With no flags set, the rect and circle are stored back unchanged.
        setLocalCircleCropBounds(new Circle(cropped.radius, rect.centerX(), rect.centerY()));
        setLocalCircumscribedRect(rect);
        invalidate();
    }

    private RectF getRotatedStraightenBounds() {
        // Gives the straighten crop area in the same rotated frame as the crop square, or null
        // when the rotation matrix cannot be built.
        RectF straightenBounds = getUntranslatedStraightenCropBounds(
                getLocalPhotoBounds(),
                getLocalStraighten());
        Matrix m = getCropRotationMatrix(getLocalRotation(),
                getLocalPhotoBounds());
        if (m == null) {
            if (LOGV) {
                Log.v(LOGTAG, "FAILED TO MAP STRAIGHTEN BOUNDS TO RECTANGLE");
            }
            straightenBounds = null;
        } else {
            m.mapRect(straightenBounds);
        }
        return straightenBounds;
    }

    protected RectF drawCircleTransformed(Canvas canvas, Bitmap photo, Paint p) {
        p.setARGB(255, 0, 0, 0);
        RectF photoBounds = getLocalPhotoBounds();
        RectF circumscribedRect = getLocalCircumscribedRect();
        Log.d("ImageCircleCrop","circumscribedRect.width() = " + circumscribedRect.width() + ";circumscribedRect.height() = " + circumscribedRect.height());
        float scale = computeScale(getWidth(), getHeight());
        // For odd multiples of 90 degrees the photo is drawn sideways, so width and height are
        // swapped when fitting it. Example: 90 and 270 swap, 180 does not.
        if((int)(getLocalRotation() / 90) % 2 != 0) {// w and h exchange
            scale = computeScale(getHeight(), getWidth());
        }

        RectF scaledCropCircumscribedRect = GeometryMath.scaleRect(circumscribedRect, scale);
        RectF scaledPhoto = GeometryMath.scaleRect(photoBounds, scale);

        float[] displayCenter = new float[] { getWidth() / 2.0f, getHeight() / 2.0f };
        Matrix m = GeometryMetadata.buildCenteredPhotoMatrix(scaledPhoto, scaledCropCircumscribedRect,
                getLocalRotation(), getLocalStraighten(), getLocalFlip(), displayCenter);
        Matrix m1 = GeometryMetadata.buildWanderingCropMatrix(scaledPhoto, scaledCropCircumscribedRect,
                getLocalRotation(), getLocalStraighten(),getLocalFlip(), displayCenter);
        // The crop square goes from scaled image units to view coordinates, and the drawn circle
        // is inscribed in the result.
        m1.mapRect(scaledCropCircumscribedRect);
        Circle c = new Circle(
                scaledCropCircumscribedRect.width() / 2,
                scaledCropCircumscribedRect.centerX(),
                scaledCropCircumscribedRect.centerY());
        
        final android.graphics.Path circumscribedRectPath = new android.graphics.Path();
        circumscribedRectPath.addRect(scaledCropCircumscribedRect, Path.Direction.CCW);
        final android.graphics.Path cropCirclePath = new android.graphics.Path();
        cropCirclePath.addCircle(c.centerX, c.centerY, c.radius, Path.Direction.CCW);
        
        if (LOGV) {
            Log.d(LOGTAG, "c.radius = " + c.radius + ";c.centerX = " + c.centerX + "; c.centerY = " + c.centerY);
        }
        // m is built for the scaled photo bounds, so the bitmap itself must be pre-scaled by the
        // same factor.
        m.preScale(scale, scale);
        canvas.save();
        canvas.drawBitmap(photo, m, p);
        canvas.restore();
        // The dimming is drawn after the photo and before the outlines, so the circle and the
        // dashed square stay fully bright.
        drawShadowMask(canvas, c);
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(PEN_WIDTH);
        canvas.drawPath(cropCirclePath, p);
        canvas.drawPath(circumscribedRectPath, mHintPaint);
        return scaledCropCircumscribedRect;
    }
    
    public void drawRectBox(Canvas canvas, RectF rect) {
        final android.graphics.Path path = new android.graphics.Path();
        path.addRect(rect, Path.Direction.CW);
        canvas.drawPath(path, mHintPaint);
    }

    private void drawShadowMask(Canvas canvas, Circle c) {
        if (canvas != null) {
            canvas.save();
            android.graphics.Path maskPath = new android.graphics.Path();
            maskPath.addCircle(c.centerX, c.centerY, c.radius, Path.Direction.CW);
            // DIFFERENCE clips away the circle, so the fill below dims only the area outside it.
            canvas.clipPath(maskPath, Region.Op.DIFFERENCE);
            canvas.drawARGB(mShapeAlpha, 0, 0, 0);
            canvas.restore();
        }
    }

    private float getScaledMinWidthHeight() {
        RectF disp = new RectF(0, 0, getWidth(), getHeight());
        // Example: a 1080 by 1920 view at scale 2 gives 108 divided by 2, which is 54 image units.
        return Math.min(disp.width(), disp.height()) * MIN_CROP_WIDTH_HEIGHT / computeScale(
                getWidth(), getHeight());
    }

    private void drawResizeIcon(Canvas canvas, RectF rect) {
        if (canvas != null && mResizeBitmap != null) {
            int w = mResizeBitmap.getWidth();
            int h = mResizeBitmap.getHeight();
            // Centres one icon on the top-left corner and one on the bottom-right corner, the two
            // corners that moveEdges resizes.
            canvas.drawBitmap(mResizeBitmap, rect.left - w / 2, rect.top - h / 2, mPaint);
            canvas.drawBitmap(mResizeBitmap, rect.right - w / 2, rect.bottom - h / 2, mPaint);
        }
    }

    @Override
    public String getName() {
        // The label comes from the circle string resource.
        return getContext().getResources().getString(R.string.circle);
    }

}
