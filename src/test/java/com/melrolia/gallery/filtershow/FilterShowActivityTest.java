/*
 * Robolectric tests, with native graphics, of the editor's crop tools. Setup writes a 160 px PNG
 * in which each pixel's red and green equal its x and y, then opens it with an ACTION_EDIT intent.
 * Each test touches the crop views in photo coordinates, presses save and decodes the copy
 * returned as the activity's result. A pixel's colour in that copy shows which photo point it came
 * from, so size and position can be checked from colours alone.
 */
package com.melrolia.gallery.filtershow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.melrolia.gallery.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterShowActivityTest {
    /**
     * 160 keeps every x and y below 256, so each fits in one colour channel.
     */
    private static final int SIZE = 160;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private File mPhoto;
    private FilterShowActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Each pixel tells its place: red = x, green = y.
        Bitmap b = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                b.setPixel(x, y, Color.rgb(x, y, 128));
            }
        }
        mPhoto = mFolder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(mPhoto)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(mPhoto), "image/png");
        // setup() takes the activity through create, start and resume until it is visible, so its
        // views have the sizes that touch() depends on.
        mActivity = Robolectric.buildActivity(FilterShowActivity.class, intent).setup().get();
    }

    @Test
    public void circleMovedAndResizedIsSavedAsItsSquare() throws Exception {
        View view = mActivity.findViewById(R.id.imageCircleCrop);
        // The circle starts on the photo's centre in the square (40,40)-(120,120).
        drag(view, 80, 80, 100, 90);      // moves it to (60,50)-(140,130)
        drag(view, 140, 130, 150, 140);   // bottom-right corner: (60,50)-(150,140)
        Bitmap crop = save(view);

        // The circle, inset by the 2 px pen: centre (105,95), radius 43.
        assertEquals(86, crop.getWidth());
        assertEquals(86, crop.getHeight());
        // The crop starts at (62, 52), inside the square by the pen width, so crop (43, 43) is
        // photo (105, 95) and crop (43, 2) is photo (105, 54), at the circle's top.
        assertEquals(Color.rgb(105, 95, 128), crop.getPixel(43, 43));
        assertEquals(Color.rgb(105, 54, 128), crop.getPixel(43, 2));
        // The corners lie outside the circle, so they are left transparent.
        assertEquals(0, Color.alpha(crop.getPixel(0, 0)));
        assertEquals(0, Color.alpha(crop.getPixel(85, 85)));
        // The original is kept.
        assertEquals(Color.rgb(7, 9, 128), BitmapFactory.decodeFile(mPhoto.getPath()).getPixel(7, 9));
    }

    @Test
    public void freehandOutlineKeepsInsideOnly() throws Exception {
        // Idling runs the work the click posts before the freehand view is checked for visibility.
        mActivity.findViewById(R.id.randomCropButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View view = mActivity.findViewById(R.id.imageRandomCrop);
        assertEquals(View.VISIBLE, view.getVisibility());
        // A triangle (20,20), (140,20), (20,140).
        touch(view, MotionEvent.ACTION_DOWN, 20, 20);
        touch(view, MotionEvent.ACTION_MOVE, 140, 20);
        touch(view, MotionEvent.ACTION_MOVE, 20, 140);
        touch(view, MotionEvent.ACTION_UP, 20, 140);
        Bitmap crop = save(view);

        // The triangle's bounding box, 20 to 140 on each axis, gives 120 by 120.
        assertEquals(120, crop.getWidth());
        assertEquals(120, crop.getHeight());
        assertEquals(Color.rgb(30, 30, 128), crop.getPixel(10, 10));
        // Crop (50, 40) is photo (70, 60), with x + y = 130, which is inside the edge where x + y
        // = 160. Crop (110, 110) and (70, 70) map to sums of 260 and 180, which are outside.
        assertEquals(Color.rgb(70, 60, 128), crop.getPixel(50, 40));
        assertEquals(0, Color.alpha(crop.getPixel(110, 110)));
        assertEquals(0, Color.alpha(crop.getPixel(70, 70)));
    }

    @Test
    public void freehandChosenAgainStartsANewTrace() throws Exception {
        View button = mActivity.findViewById(R.id.randomCropButton);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View view = mActivity.findViewById(R.id.imageRandomCrop);
        drag(view, 150, 150, 150, 100);   // a straight line: nothing to cut
        draw(view);
        mActivity.findViewById(R.id.saveOperationsButton).performClick();
        // A straight line encloses nothing, so save shows the error toast and the activity stays
        // open.
        assertEquals(mActivity.getString(R.string.save_error), ShadowToast.getTextOfLatestToast());

        // Choosing the tool again discards the failed line, so the triangle alone gives the 120 px
        // crop.
        button.performClick();
        touch(view, MotionEvent.ACTION_DOWN, 20, 20);
        touch(view, MotionEvent.ACTION_MOVE, 140, 20);
        touch(view, MotionEvent.ACTION_MOVE, 20, 140);
        touch(view, MotionEvent.ACTION_UP, 20, 140);
        assertEquals(120, save(view).getWidth());
    }

    @Test
    public void freehandTracedInSmallMovesIsCut() throws Exception {
        mActivity.findViewById(R.id.randomCropButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View view = mActivity.findViewById(R.id.imageRandomCrop);
        // The same triangle, traced as a finger gives it: a move every 4 px.
        touch(view, MotionEvent.ACTION_DOWN, 20, 20);
        // Thirty steps of 4 px reach (140, 20), and thirty more go down the diagonal back to (20,
        // 140).
        for (int i = 1; i <= 30; i++) {
            touch(view, MotionEvent.ACTION_MOVE, 20 + 4 * i, 20);
        }
        for (int i = 1; i <= 30; i++) {
            touch(view, MotionEvent.ACTION_MOVE, 140 - 4 * i, 20 + 4 * i);
        }
        touch(view, MotionEvent.ACTION_UP, 20, 140);
        assertEquals(120, save(view).getWidth());
    }

    @Test
    public void shapeButtonsDrawIconOverThumbnail() {
        Bitmap circle = draw(mActivity.findViewById(R.id.circleCropButton));
        Bitmap random = draw(mActivity.findViewById(R.id.randomCropButton));
        // Icons: an orange circle and a green polygon on the middle of the picture area.
        int cx = (circle.getWidth() - 4) / 2;
        int cy = 4 + cx;
        assertEquals(Color.rgb(0xFF, 0x8C, 0x00), circle.getPixel(cx, cy));
        assertEquals(Color.rgb(0x33, 0xCC, 0x33), random.getPixel(cx, cy));
        // Around the icon the thumbnail shows: the photo's dark top-left corner.
        for (Bitmap b : new Bitmap[] { circle, random }) {
            // Here the thumbnail shows through: it is opaque, with red and green near 0 and blue
            // near 128, as in the photo's top-left corner.
            int p = b.getPixel(2, 6);
            assertEquals(255, Color.alpha(p));
            assertTrue(Color.red(p) < 20 && Color.green(p) < 20 && Math.abs(Color.blue(p) - 128) < 3);
        }
    }

    // Drags in photo coordinates, shown fitted and centred in view.
    private void drag(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        touch(view, MotionEvent.ACTION_MOVE, x1, y1);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    private void touch(View view, int action, float x, float y) {
        // The photo is fitted by the view's shorter side. For a 320 x 480 view, the scale is 2 and
        // photo point (80, 80) becomes view point (160, 240).
        float scale = Math.min(view.getWidth(), view.getHeight()) / (float) SIZE;
        MotionEvent e = MotionEvent.obtain(0, 0, action,
                view.getWidth() / 2f + (x - SIZE / 2f) * scale,
                view.getHeight() / 2f + (y - SIZE / 2f) * scale, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private static Bitmap draw(View view) {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    // Shows the view as a person sees it, saves, and reads the copy the editor hands back.
    private Bitmap save(View view) throws Exception {
        draw(view);
        mActivity.findViewById(R.id.saveOperationsButton).performClick();
        // Saving finishes on other work, so the loop sleeps 10 ms and idles the main looper up to
        // 500 times (about 5 s) until the activity is finishing.
        for (int i = 0; i < 500 && !mActivity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(mActivity.isFinishing());
        Intent result = shadowOf(mActivity).getResultIntent();
        File copy = new File(result.getData().getPath());
        // The copy is written beside the photo, and the photo file itself is left unchanged.
        assertEquals(mPhoto.getParentFile(), copy.getParentFile());
        return BitmapFactory.decodeFile(copy.getPath());
    }
}
