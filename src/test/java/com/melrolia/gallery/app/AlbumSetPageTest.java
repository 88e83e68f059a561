package com.melrolia.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.gallery.R;
import com.melrolia.gallery.settings.GallerySettingsActivity;
import com.melrolia.gallery.stubs.MediaStoreStub;
import com.melrolia.gallery.util.MediaSetUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumSetPageTest {
    private File mCamera;
    private File mTrip;

    @Before
    public void setUp() throws Exception {
        // Paths are interned for the whole sandbox: let the media objects of earlier tests go.
        System.gc();
        MediaStoreStub.install();
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        mCamera = new File(dcim, "Camera");
        mTrip = new File(dcim, "Trip");
        photo(mCamera, "red.jpg", Color.RED, 3000);
        photo(mTrip, "blue.jpg", Color.BLUE, 2000);
        photo(mTrip, "green.jpg", Color.GREEN, 1000);
        MediaStoreStub.importFolder(RuntimeEnvironment.getApplication(), dcim);
    }

    private static void photo(File dir, String name, int color, long seconds) throws Exception {
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        file.setLastModified(seconds * 1000);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the main looper until the condition holds; pool threads work meanwhile.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        assertTrue(condition.getAsBoolean());
    }

    private static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        idle();
        return bitmap;
    }

    private static ListView albumList(Activity activity) {
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.gallery_root);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ListView) return (ListView) root.getChildAt(i);
        }
        throw new AssertionError("no album list");
    }

    private static Gallery startGallery(Intent intent) throws InterruptedException {
        Gallery gallery = Robolectric.buildActivity(Gallery.class, intent).setup().get();
        final ListView list = albumList(gallery);
        waitFor(() -> list.getCount() == 2);
        return gallery;
    }

    private static boolean isRed(int color) {
        return Color.red(color) > 200 && Color.green(color) < 60 && Color.blue(color) < 60;
    }

    private static boolean isBlue(int color) {
        return Color.blue(color) > 200 && Color.red(color) < 60 && Color.green(color) < 60;
    }

    private static void tap(View view, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void noPreviewAlbumsShowsEmptyPrompt() {
        Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
        idle();
        draw(gallery);
        TextView text = (TextView) gallery.findViewById(R.id.empty_mainphoto_text);
        assertEquals(View.VISIBLE, ((View) text.getParent()).getVisibility());
        assertEquals(gallery.getString(R.string.mainphotoview_no_albums_select), text.getText());

        // A fling up on the preview hides it and the album list takes the whole screen.
        View glRoot = gallery.findViewById(R.id.gl_root_view);
        assertEquals(glRoot.getHeight() / 2, albumList(gallery).getTop());
        int x = glRoot.getWidth() / 2;
        int y = glRoot.getHeight() / 3;
        long t = SystemClock.uptimeMillis();
        glRoot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 3; i++) {
            glRoot.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x, y - 30 * i, 0));
        }
        glRoot.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP,
                x, y - 120, 0));
        draw(gallery);
        assertEquals(View.GONE, ((View) text.getParent()).getVisibility());
        assertEquals(0, albumList(gallery).getTop());
    }

    @Test
    public void pickedAlbumsArePreviewedThenSlideshowAndTapOpensPhotoPage() throws Exception {
        // Settings' preview row starts Gallery as the quick-albums picker.
        GallerySettingsActivity settings =
                Robolectric.buildActivity(GallerySettingsActivity.class).setup().get();
        settings.findViewById(R.id.action_preview_album_set).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertTrue(request.intent.getBooleanExtra("get-quick-albums", false));

        Gallery picker = startGallery(request.intent);
        ListView list = albumList(picker);
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_confirm));
        assertTrue(picker.isFinishing());
        ShadowActivity pickerShadow = shadowOf(picker);
        ArrayList<Integer> ids = pickerShadow.getResultIntent()
                .getIntegerArrayListExtra("get-quick-albums");
        // Albums are listed by name: Camera, then Trip.
        assertEquals(Arrays.asList(MediaSetUtils.getBucketId(mCamera.getPath()),
                MediaSetUtils.getBucketId(mTrip.getPath())), ids);
        shadowOf(settings).receiveResult(request.intent, pickerShadow.getResultCode(),
                pickerShadow.getResultIntent());
        assertEquals(ids, GallerySettingsActivity.getPreviewAlbumsIDList(settings));

        // The first page previews the first photo of the chosen albums with its index.
        Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
        final View glRoot = gallery.findViewById(R.id.gl_root_view);
        final int x = glRoot.getWidth() / 2;
        final int y = glRoot.getHeight() / 4;
        waitFor(() -> isRed(draw(gallery).getPixel(x, y)));
        String index = gallery.getString(R.string.mainphotoview_photo_title) + " (1/3)";
        TextView indexText = findText(gallery.findViewById(R.id.gallery_root), index);
        assertEquals(View.VISIBLE, ((View) indexText.getParent()).getVisibility());

        // A tap opens PhotoPage on that photo; back returns to the preview.
        tap(glRoot, x, y);
        StateManager states = gallery.getStateManager();
        assertTrue(states.getTopState() instanceof PhotoPage);
        Bundle data = states.getTopState().getData();
        assertEquals(0, data.getInt(PhotoPage.KEY_INDEX_HINT));
        assertTrue(data.getString(PhotoPage.KEY_MEDIA_ITEM_PATH).startsWith("/local/image/item/"));
        gallery.onBackPressed();
        idle();
        assertTrue(states.getTopState() instanceof AlbumSetPage);

        // After 5 s untouched the preview turns to the slideshow: the index goes and, 3 s
        // later, the next photo shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        waitFor(() -> ((View) indexText.getParent()).getVisibility() == View.GONE
                && isRed(draw(gallery).getPixel(x, y)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        waitFor(() -> isBlue(draw(gallery).getPixel(x, y)));
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void downloadFolderPickerReturnsTheAlbumFolder() throws Exception {
        Gallery picker = startGallery(new Intent(RuntimeEnvironment.getApplication(),
                Gallery.class).putExtra("get-download-folder", true));
        ListView list = albumList(picker);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(mTrip.getPath(), shadowOf(picker).getResultIntent().getStringExtra("album-path"));
    }
}
