/*
 * Loads the photo named by the intent's uri and lets the user crop it to a circle or a freehand
 * outline. The cropped region is saved as a new PNG next to the source file. Both crop views share
 * one GeometryMetadata, and saveAndSetPreset is called on the current view before that geometry is
 * read or the view is hidden. Saving turns the kept shape into a path in photo coordinates and
 * draws the photo through it on a background thread. It then writes the file and returns its uri
 * as the result.
 */
package com.melrolia.gallery.filtershow;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melrolia.gallery.R;
import com.melrolia.gallery.filtershow.imageshow.GeometryMetadata;
import com.melrolia.gallery.filtershow.imageshow.ImageCircleCrop;
import com.melrolia.gallery.filtershow.imageshow.ImageGeometry;
import com.melrolia.gallery.filtershow.imageshow.ImageRandomCrop;
import com.melrolia.gallery.filtershow.imageshow.ImageWithIcon;
import com.melrolia.gallery.util.Circle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The photo editor: crops the photo of the intent's uri to a circle or a freehand outline and
 * saves the crop as a PNG copy next to the photo, transparent outside the shape.
 */
public class FilterShowActivity extends Activity {
    private static final String LOGTAG = "FilterShowActivity";

    private final GeometryMetadata mGeometry = new GeometryMetadata();
    private ImageCircleCrop mCircleCrop;
    private ImageRandomCrop mRandomCrop;
    private ImageGeometry mCurrentView;
    private Bitmap mPhoto;
    private File mSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filtershow_activity);
        mCircleCrop = (ImageCircleCrop) findViewById(R.id.imageCircleCrop);
        mRandomCrop = (ImageRandomCrop) findViewById(R.id.imageRandomCrop);

        Uri uri = getIntent().getData();
        // A missing uri, an uri with no file behind it, or a failed decode all leave mPhoto null.
        mSource = uri == null ? null : getSourceFile(uri);
        mPhoto = mSource == null ? null : BitmapFactory.decodeFile(mSource.getPath());
        if (mPhoto == null) {
            Log.w(LOGTAG, "cannot load " + uri);
            Toast.makeText(this, R.string.fail_to_load_image, Toast.LENGTH_SHORT).show();
            finish();
            // Returns so nothing below runs against a null bitmap after finish.
            return;
        }
        mGeometry.setPhotoBounds(new RectF(0, 0, mPhoto.getWidth(), mPhoto.getHeight()));
        mCircleCrop.setImage(mPhoto, mGeometry);
        mRandomCrop.setImage(mPhoto, mGeometry);

        int size = getResources().getDimensionPixelSize(R.dimen.thumbnail_size);
        // extractThumbnail scales and crops the centre into a size by size square, used by both
        // buttons.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(mPhoto, size, size);
        LinearLayout list = (LinearLayout) findViewById(R.id.listGeometry);
        addShapeButton(list, R.id.circleCropButton, thumbnail,
                R.drawable.filtershow_button_geometry_crop_circle, mCircleCrop, size);
        addShapeButton(list, R.id.randomCropButton, thumbnail,
                R.drawable.filtershow_button_geometry_crop_random, mRandomCrop, size);

        findViewById(R.id.saveOperationsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });
        // mCurrentView is still null here, so nothing is saved; the circle view is shown first.
        showView(mCircleCrop);
    }

    private void addShapeButton(LinearLayout list, int id, Bitmap thumbnail, int icon,
            final ImageGeometry view, int size) {
        ImageWithIcon button = new ImageWithIcon(this);
        button.setId(id);
        button.setImage(thumbnail);
        button.setIcon(BitmapFactory.decodeResource(getResources(), icon));
        button.setContentDescription(view.getName());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showView(view);
            }
        });
        list.addView(button, new LinearLayout.LayoutParams(size, size));
    }

    private void showView(ImageGeometry view) {
        if (view == mCurrentView && view == mRandomCrop) {
            // Freehand chosen again: empties the shape, so the next trace starts a new one.
            mRandomCrop.applyClear();
            return;
        }
        // The outgoing view saves its shape while still current, before it is hidden; on the first
        // call there is no such view.
        if (mCurrentView != null) {
            mCurrentView.saveAndSetPreset();
            mCurrentView.setVisibility(View.GONE);
        }
        mCurrentView = view;
        view.setVisibility(View.VISIBLE);
    }

    private File getSourceFile(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        Cursor c = getContentResolver().query(uri,
                new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            // Only the first row counts; no row or no cursor gives null.
            return c.moveToFirst() ? new File(c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    /** The shape the shown view keeps, in photo coordinates. */
    private Path getCropPath() {
        mCurrentView.saveAndSetPreset();
        Path path = new Path();
        if (mGeometry.getCropShape() == GeometryMetadata.CROP_SHAPE_CIRCLE) {
            Circle c = mGeometry.getCircleCropBounds();
            // A circle with centre (100, 100) and radius 50 has bounds 50 to 150 on both axes,
            // which saveImage turns into a 100 by 100 area.
            path.addCircle(c.centerX, c.centerY, c.radius, Path.Direction.CW);
        } else if (mGeometry.getCropShape() == GeometryMetadata.CROP_SHAPE_RANDOM) {
            // The freehand outline is kept in the coordinates of the view that traced it.
            Matrix toPhoto = new Matrix();
            // Inverting the display matrix maps the traced outline from view back to photo pixels;
            // a shape of neither kind leaves the path empty, and saveImage rejects it.
            mRandomCrop.getDisplayMatrix().invert(toPhoto);
            mGeometry.getRandomCropPath().transform(toPhoto, path);
        }
        return path;
    }

    private void saveImage() {
        final Path path = getCropPath();
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        final Rect area = new Rect();
        // Rounding to whole pixels gives the size of the output bitmap; an empty area, from an
        // empty path or one thinner than a pixel, shows the error and saves nothing.
        bounds.round(area);
        if (area.isEmpty()) {
            Toast.makeText(this, R.string.save_error, Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // File work runs off the UI thread; the result is posted back because the toast,
                // setResult and finish belong on the UI thread.
                final File file = writeCrop(path, area);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (file == null) {
                            Toast.makeText(FilterShowActivity.this, R.string.save_error,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                        finish();
                    }
                });
            }
        }, "FilterShowSave").start();
    }

    // Draws the photo inside path onto a transparent bitmap of area and writes it as a PNG.
    private File writeCrop(Path path, Rect area) {
        // An ARGB_8888 bitmap starts fully transparent, so pixels outside the path stay clear.
        Bitmap crop = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(crop);
        // Shifts photo coordinates so the area's top left corner lands at (0, 0) of the crop; for
        // an area at (50, 50), photo pixel (50, 50) is drawn at (0, 0).
        canvas.translate(-area.left, -area.top);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader paints photo pixels at their own coordinates; CLAMP repeats the edge pixels
        // where the path reaches outside the photo.
        paint.setShader(new BitmapShader(mPhoto, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);

        String name = mSource.getName();
        int dot = name.lastIndexOf('.');
        // A name with no dot, or with only a leading dot, is kept whole as the base.
        String base = dot > 0 ? name.substring(0, dot) : name;
        File file = new File(mSource.getParentFile(), base + "_crop.png");
        // IMG.jpg gives IMG_crop.png, then IMG_crop1.png, IMG_crop2.png and so on, taking the
        // first name not yet on disk.
        for (int i = 1; file.exists(); i++) {
            file = new File(mSource.getParentFile(), base + "_crop" + i + ".png");
        }
        // Failing to open or to write the file is an IOException, so both end in null.
        try (OutputStream out = new FileOutputStream(file)) {
            crop.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.w(LOGTAG, "cannot write " + file, e);
            return null;
        } finally {
            crop.recycle();
        }
        // Asks the media scanner to add the new PNG to the MediaStore; the call returns without
        // waiting for the scan.
        MediaScannerConnection.scanFile(this, new String[] { file.getPath() },
                new String[] { "image/png" }, null);
        return file;
    }
}
