/*
 * Drives the Gallery activity under Robolectric with native graphics, against a stub MediaStore
 * holding two DCIM albums. Camera has one red photo; Trip has a blue and a green one, and the
 * photos' times make red the newest. The tests cover the empty preview and its fling-up gesture,
 * choosing preview albums through the settings picker, the preview's index, tap and slideshow,
 * pause and resume of the preview's loading, and the download-folder picker. Helpers poll the main
 * looper with real sleeps while pool threads load, read private fields by reflection, and draw the
 * window into a bitmap to check colors.
 */
package com.melrolia.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import com.melrolia.gallery.settings.GallerySettingsPreference;
import com.melrolia.gallery.stubs.MediaStoreStub;
import com.melrolia.gallery.ui.GLView;
import com.melrolia.gallery.ui.MainPhotoView;
import com.melrolia.gallery.util.MediaSetUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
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
        // Modification times in seconds: red at 3000, blue at 2000 and green at 1000, so red is
        // newest, then blue.
        mCamera = photo(new File(dcim, "Camera"), "red.jpg", Color.RED, 3000);
        mTrip = photo(new File(dcim, "Trip"), "blue.jpg", Color.BLUE, 2000);
        photo(mTrip, "green.jpg", Color.GREEN, 1000);
        // Imports the whole DCIM tree, so Camera and Trip become two buckets.
        MediaStoreStub.importFolder(RuntimeEnvironment.getApplication(), dcim);
    }

    /**
     * Returns the folder, not the photo file, so callers can get bucket ids from it and add more
     * photos to it.
     */
    private static File photo(File dir, String name, int color, long seconds) throws Exception {
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a 160×120 solid-color JPEG at quality 95; solid colors let shows match pixels
            // despite compression.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        file.setLastModified(seconds * 1000);
        return dir;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the main looper until the condition holds; pool threads work meanwhile.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        // Up to 300 rounds of a looper idle and a 20 ms real sleep, about 6 s; the sleep gives
        // pool threads real time to finish.
        for (int i = 0; i < 300 && !met; i++) {
            idle();
            Thread.sleep(20);
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    // Whether the preview is done loading its albums (on a pool thread).
    private static BooleanSupplier albumsLoaded(Gallery gallery) throws Exception {
        // The view is read once, from the state on top when this is called, so it must be called
        // while AlbumSetPage is on top.
        Field page = AlbumSetPage.class.getDeclaredField("mMainPhotoView");
        Field loading = MainPhotoView.class.getDeclaredField("mMediaSetGetting");
        page.setAccessible(true);
        loading.setAccessible(true);
        Object view = page.get(gallery.getStateManager().getTopState());
        return () -> {
            try {
                // mMediaSetGetting is true while the albums load, so the condition holds once it
                // turns false.
                return !loading.getBoolean(view);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        };
    }

    private static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Idling after the draw runs the work the frame posted, which may change what the next
        // draw shows.
        idle();
        return bitmap;
    }

    // Whether the window has about that color at (x, y) in its second frame: a frame may change
    // what the next shows (the preview hides its photo view once a slideshow frame is drawn).
    private static boolean shows(Activity activity, int x, int y, int color) {
        draw(activity);
        int c = draw(activity).getPixel(x, y);
        // The window's pixel matches when each channel is within 59 of the expected color, which
        // allows for JPEG and scaling.
        return Math.abs(Color.red(c) - Color.red(color)) < 60
                && Math.abs(Color.green(c) - Color.green(color)) < 60
                && Math.abs(Color.blue(c) - Color.blue(color)) < 60;
    }

    private static ListView albumList(Activity activity) {
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.gallery_root);
        // Returns the first ListView child of the gallery root, which holds the album list.
        for (int i = 0; ; i++) {
            if (root.getChildAt(i) instanceof ListView) return (ListView) root.getChildAt(i);
        }
    }

    private static Gallery startGallery(Intent intent) throws InterruptedException {
        Gallery gallery = Robolectric.buildActivity(Gallery.class, intent).setup().get();
        ListView list = albumList(gallery);
        // The two imported albums, Camera and Trip, must both be listed before any test goes on.
        waitFor(() -> list.getCount() == 2);
        return gallery;
    }

    private static void touch(View view, long downTime, int action, int x, int y) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                x, y, 0));
    }

    @Test
    public void noPreviewAlbumsShowsEmptyPromptAndFlingUpHidesPreview() throws Exception {
        Gallery gallery = startGallery(null);
        View glRoot = gallery.findViewById(R.id.gl_root_view);
        // The touch point is the horizontal center, a third of the way down, inside the preview,
        // which fills the top half.
        int x = glRoot.getWidth() / 2;
        int y = glRoot.getHeight() / 3;
        draw(gallery);
        TextView text = (TextView) gallery.findViewById(R.id.empty_mainphoto_text);
        assertEquals(View.VISIBLE, ((View) text.getParent()).getVisibility());
        assertEquals(gallery.getString(R.string.mainphotoview_no_albums_select), text.getText());
        // While the preview is shown, the album list starts halfway down the GL view.
        assertEquals(glRoot.getHeight() / 2, albumList(gallery).getTop());

        // A fling up on the preview hides it, and the album list takes the whole screen.
        long t = SystemClock.uptimeMillis();
        touch(glRoot, t, MotionEvent.ACTION_DOWN, x, y);
        // A down, then three moves and an up, each 30 px higher and 10 ms apart, give a 120 px
        // fling up in 40 ms.
        for (int i = 1; i <= 4; i++) {
            SystemClock.sleep(10);
            touch(glRoot, t, i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x, y - 30 * i);
        }
        // The layout pass that the fling asked for places the list; none other is needed.
        idle();
        assertEquals(View.GONE, ((View) text.getParent()).getVisibility());
        // With the preview hidden, the list starts at the top of the window.
        assertEquals(0, albumList(gallery).getTop());
    }

    @Test
    public void pickedAlbumsArePreviewedThenSlideshowAndTapOpensPhotoPage() throws Exception {
        // Settings' preview row starts Gallery as the quick-albums picker.
        GallerySettingsActivity settings =
                Robolectric.buildActivity(GallerySettingsActivity.class).setup().get();
        settings.findViewById(R.id.action_preview_album_set).performClick();
        // The preview row's click starts Gallery for a result; that intent is replayed here to
        // start the picker.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        Gallery picker = startGallery(request.intent);
        ListView list = albumList(picker);
        // Both albums are checked, so confirming returns both bucket ids.
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_confirm));
        assertTrue(picker.isFinishing());
        ShadowActivity result = shadowOf(picker);
        ArrayList<Integer> ids = result.getResultIntent().getIntegerArrayListExtra("get-quick-albums");
        // Albums are listed by name: Camera, then Trip.
        assertEquals(Arrays.asList(MediaSetUtils.getBucketId(mCamera.getPath()),
                MediaSetUtils.getBucketId(mTrip.getPath())), ids);
        // Hands the picker's result back to the settings activity, which stores the chosen albums
        // for the preview.
        shadowOf(settings).receiveResult(request.intent, result.getResultCode(),
                result.getResultIntent());

        // The first page previews the newest photo of those albums with its index.
        Gallery gallery = startGallery(null);
        View glRoot = gallery.findViewById(R.id.gl_root_view);
        int x = glRoot.getWidth() / 2;
        int y = glRoot.getHeight() / 4;
        // Red is the newest photo across the two picked albums, so it is previewed first.
        waitFor(() -> shows(gallery, x, y, Color.RED));
        ArrayList<View> found = new ArrayList<View>();
        // The preview counts every photo of the picked albums, one in Camera and two in Trip, so
        // the first of them shows "(1/3)".
        gallery.findViewById(R.id.gallery_root).findViewsWithText(found,
                gallery.getString(R.string.mainphotoview_photo_title) + " (1/3)",
                View.FIND_VIEWS_WITH_TEXT);
        View index = found.get(0);
        assertEquals(View.VISIBLE, ((View) index.getParent()).getVisibility());

        // A tap opens PhotoPage on that photo; back returns to the preview.
        long t = SystemClock.uptimeMillis();
        touch(glRoot, t, MotionEvent.ACTION_DOWN, x, y);
        // A down and an up at the same point make a tap on the preview photo.
        touch(glRoot, t, MotionEvent.ACTION_UP, x, y);
        idle();
        StateManager states = gallery.getStateManager();
        assertTrue(states.getTopState() instanceof PhotoPage);
        // PhotoPage titles the action bar with the photo's name, "red" for red.jpg, once the photo
        // is loaded.
        waitFor(() -> "red".contentEquals(gallery.getActionBar().getTitle()));
        gallery.onBackPressed();
        idle();
        assertTrue(states.getTopState() instanceof AlbumSetPage);
        // Back on the album set, the action bar shows the activity's title again.
        assertEquals(gallery.getTitle().toString(), gallery.getActionBar().getTitle().toString());

        // After 5 s untouched the slideshow takes over: the index goes, and 3 s later the next
        // photo shows. The settings change, applied 500 ms after resume, loads the albums again
        // on a pool thread: that ends before the clock goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The reload must end before the clock moves on, or it could reset the slideshow timing
        // that follows.
        waitFor(albumsLoaded(gallery));
        // 600 ms plus 4500 ms put the clock 5100 ms past resume, beyond the 5 s idle time, so the
        // slideshow starts with red still shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        waitFor(() -> ((View) index.getParent()).getVisibility() == View.GONE
                && shows(gallery, x, y, Color.RED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        // A further 3100 ms passes the 3 s slideshow step, so blue, the second newest photo, is
        // shown.
        waitFor(() -> shows(gallery, x, y, Color.BLUE));
    }

    @Test
    public void previewPhotosFollowPauseAndResumeWhileHidden() throws Exception {
        // Only Camera is set as a preview album before Gallery starts, so the preview loads
        // without the picker.
        GallerySettingsPreference.getInstance(RuntimeEnvironment.getApplication())
                .setPreviewAlbumsList(new ArrayList<Integer>(Arrays.asList(
                        MediaSetUtils.getBucketId(mCamera.getPath()))));
        ActivityController<Gallery> controller = Robolectric.buildActivity(Gallery.class).setup();
        waitFor(albumsLoaded(controller.get()));
        idle();
        Field page = AlbumSetPage.class.getDeclaredField("mMainPhotoView");
        Field model = MainPhotoView.class.getDeclaredField("mPhotoModel");
        // mIsActive is read from the preview's PhotoDataAdapter to see whether its photos are
        // loading.
        Field active = PhotoDataAdapter.class.getDeclaredField("mIsActive");
        page.setAccessible(true);
        model.setAccessible(true);
        active.setAccessible(true);
        MainPhotoView view = (MainPhotoView) page.get(controller.get().getStateManager().getTopState());
        Object photos = model.get(view);

        // Paused while shown, resumed while hidden, then shown again: the photos load.
        controller.pause();
        view.setVisibility(GLView.INVISIBLE);
        controller.resume();
        view.setVisibility(GLView.VISIBLE);
        assertTrue(active.getBoolean(photos));
        // Hidden, then paused: they stop loading.
        view.setVisibility(GLView.INVISIBLE);
        controller.pause();
        assertFalse(active.getBoolean(photos));
    }

    @Test
    public void downloadFolderPickerReturnsTheAlbumFolder() throws Exception {
        // This extra starts Gallery as a picker of an album folder for downloads.
        Gallery picker = startGallery(new Intent(RuntimeEnvironment.getApplication(),
                Gallery.class).putExtra("get-download-folder", true));
        ListView list = albumList(picker);
        // Position 1 is Trip, since albums are listed by name.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result carries the album's folder path, the same path its bucket id was made from.
        assertEquals(mTrip.getPath(), shadowOf(picker).getResultIntent().getStringExtra("album-path"));
    }
}
