/*
 * Tests BurstShootingPage on a burst of four colored frames in DCIM/Camera/1234, as the camera
 * leaves it. open loads the burst's media set, starts Gallery with the burst extras and a mode,
 * then polls until slot 0 of the film strip is no longer black. Slots are located from
 * Config.PhotoPage's film-strip sizes, used both to read a slot's pixel and to tap it. doneAndWait
 * confirms the done dialog, then polls until the activity finishes and the DCIM bucket holds the
 * expected number of rows. The tests check which frames end up in DCIM in modes 1 and 2, select
 * all, a mode switch and smile selection.
 */
package com.melrolia.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.melrolia.gallery.R;
import com.melrolia.gallery.data.MediaItem;
import com.melrolia.gallery.data.MediaSet;
import com.melrolia.gallery.stubs.MediaStoreStub;
import com.melrolia.gallery.util.MediaSetUtils;
import com.melrolia.gallery.util.SocialToolkit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BurstShootingPageTest {
    private File mDcim;
    private File mBurst;
    private String mSetPath;
    private ArrayList<MediaItem> mItems;
    private Gallery mActivity;

    /** A burst of four frames in DCIM/Camera/1234, as the camera leaves it. */
    @Before
    public void setUp() throws Exception {
        MediaStoreStub.install();
        mDcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        mBurst = new File(mDcim, "Camera/1234");
        mBurst.mkdirs();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i]);
            File file = new File(mBurst, "IMG_20140101_120000_" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            // Times of 4000000, 3000000, 2000000 and 1000000 ms make frame 0 the newest and frame
            // 3 the oldest.
            file.setLastModified(1000000L * (4 - i));
        }
        MediaStoreStub.importFolder(RuntimeEnvironment.getApplication(), mBurst);
        // The set path joins "/local/image/" with the burst folder's bucket id, the same id the
        // stub gives its rows.
        mSetPath = "/local/image/" + MediaSetUtils.getBucketId(mBurst.getPath());
    }

    @After
    public void tearDown() {
        // SOCIAL_FEATURE_ON is static, so the smile test's change is undone before the next test.
        SocialToolkit.SOCIAL_FEATURE_ON = false;
    }

    /** Starts Gallery as the camera does after a burst, and waits for the film strip. */
    private void open(int mode) throws Exception {
        MediaSet set = ((GalleryApp) RuntimeEnvironment.getApplication()).getDataManager()
                .getMediaSet(mSetPath);
        // Reloads the set so it sees the rows just imported before its items are read.
        set.reload();
        mItems = set.getMediaItem(0, 4);
        // Item 0 is both the page's first item and the index hint, and mode sets
        // KEY_SELECTED_TYPE.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Gallery.class)
                .putExtra(BurstShootingPage.KEY_MEDIA_SET_PATH, mSetPath)
                .putExtra(BurstShootingPage.KEY_MEDIA_ITEM_PATH, mItems.get(0).getPath().toString())
                .putExtra(BurstShootingPage.KEY_INDEX_HINT, 0)
                .putExtra(BurstShootingPage.KEY_SELECTED_TYPE, mode);
        mActivity = Robolectric.buildActivity(Gallery.class, intent).setup().get();
        waitForStrip();
    }

    private void waitForStrip() throws Exception {
        // Up to 500 rounds of a looper idle and a 10 ms sleep; a slot that is still black means no
        // thumbnail has been drawn yet.
        for (int i = 0; i < 500 && Color.BLACK == slotPixel(0); i++) {
            idle();
        }
        assertTrue("no film strip", Color.BLACK != slotPixel(0));
    }

    private void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    private int[] slotCenter(int slot) {
        Config.PhotoPage c = Config.PhotoPage.get(mActivity);
        View root = mActivity.findViewById(R.id.gl_root_view);
        // Slot pitch is one thumbnail plus the gap between thumbnails, e.g. 100 + 10 gives 110.
        int pitch = c.filmstripThumbSize + c.filmstripMidMargin;
        // The strip height is measured up from the bottom of the GL view: top margin, content,
        // bottom margin, a mid margin and the bar.
        int stripHeight = c.filmstripTopMargin + c.filmstripContentSize + c.filmstripBottomMargin
                + c.filmstripMidMargin + c.filmstripBarSize;
        // The x value is the slot's center, e.g. slot 1 at pitch 110 gives 110 + 55 = 165; the y
        // value is the middle of the content row.
        return new int[] {slot * pitch + pitch / 2,
                root.getHeight() - stripHeight + c.filmstripTopMargin + c.filmstripContentSize / 2};
    }

    private int slotPixel(int slot) {
        View root = mActivity.findViewById(R.id.gl_root_view);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        int[] at = slotCenter(slot);
        return shot.getPixel(at[0], at[1]);
    }

    private void tapSlot(int slot) {
        View root = mActivity.findViewById(R.id.gl_root_view);
        int[] at = slotCenter(slot);
        long t = SystemClock.uptimeMillis();
        // The up comes 20 ms after the down at the same point, so the strip sees a tap on that
        // slot.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, at[0], at[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Menu menu() {
        return shadowOf(mActivity).getOptionsMenu();
    }

    private void clickMenu(int id) {
        // The selection goes through onMenuItemSelected with feature id 0, the options panel.
        mActivity.onMenuItemSelected(0, menu().findItem(id));
    }

    /**
     * Confirms done and waits for its end: the frames kept are scanned into DCIM's album and the
     * page, its burst album gone, closes the activity.
     */
    private void doneAndWait(int kept) throws Exception {
        clickMenu(R.id.action_done);
        // Done asks for confirmation; the positive button starts the work.
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The kept frames are counted in DCIM's own bucket, since they are moved out of the burst
        // folder into DCIM.
        String bucket = String.valueOf(MediaSetUtils.getBucketId(mDcim.getPath()));
        // Up to 1000 rounds wait until the activity is finishing and at least kept rows are in the
        // DCIM bucket.
        for (int i = 0; i < 1000 && (!mActivity.isFinishing() || rows(bucket) < kept); i++) {
            idle();
        }
        assertTrue(mActivity.isFinishing());
        assertEquals(kept, rows(bucket));
    }

    private int rows(String bucketId) {
        Cursor c = mActivity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"},
                "bucket_id = ?", new String[] {bucketId}, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void keepModeKeepsTheSelectedFramesInDcim() throws Exception {
        // Mode 1 keeps the tapped frames; tapping slots 1 and 2 selects those two frames.
        open(1);
        tapSlot(1);
        tapSlot(2);
        doneAndWait(2);
        for (int i = 0; i < 4; i++) {
            // Each frame is in DCIM exactly when it was selected: frames 1 and 2 are there, frames
            // 0 and 3 are not.
            assertEquals(i == 1 || i == 2, new File(mDcim, new File(
                    mItems.get(i).getFilePath()).getName()).exists());
        }
        // The burst folder itself is removed once the work is done.
        assertFalse(mBurst.exists());
    }

    @Test
    public void keepModeKeepsFramesListedAfterASubfolder() throws Exception {
        // A subfolder that the burst folder lists before some frame.
        File sub;
        String[] names;
        int n = 0;
        // Creates sub0, sub1 and so on, deleting each one that File.list puts last, until a
        // subfolder is listed before at least one frame.
        do {
            sub = new File(mBurst, "sub" + n++);
            sub.mkdir();
            names = mBurst.list();
        } while (names[names.length - 1].equals(sub.getName()) && sub.delete());
        // A file in the subfolder shows whether the subfolder's contents are moved too.
        Files.write(new File(sub, "notes.txt").toPath(), new byte[] {1});
        open(1);
        clickMenu(R.id.action_select_all);
        doneAndWait(4);
        // The subfolder and its file end up in DCIM next to the four kept frames.
        assertTrue(new File(mDcim, sub.getName() + "/notes.txt").exists());
    }

    @Test
    public void deleteModeDeletesJustTheSelectedFrames() throws Exception {
        // Mode 2 deletes the tapped frames; tapping slot 1 leaves three frames for DCIM.
        open(2);
        tapSlot(1);
        doneAndWait(3);
        for (int i = 0; i < 4; i++) {
            // Every frame except frame 1 ends up in DCIM.
            assertEquals(i != 1, new File(mDcim, new File(
                    mItems.get(i).getFilePath()).getName()).exists());
        }
        assertFalse(mBurst.exists());
    }

    @Test
    public void selectAllThenDeselectAll() throws Exception {
        open(1);
        clickMenu(R.id.action_select_all);
        assertEquals(mActivity.getString(R.string.deselect_all),
                menu().findItem(R.id.action_select_all).getTitle());
        // Done is enabled only while some frame is selected.
        assertTrue(menu().findItem(R.id.action_done).isEnabled());
        clickMenu(R.id.action_select_all);
        assertEquals(mActivity.getString(R.string.select_all),
                menu().findItem(R.id.action_select_all).getTitle());
        assertFalse(menu().findItem(R.id.action_done).isEnabled());
    }

    @Test
    public void modeSwitchReopensThePageInTheOtherMode() throws Exception {
        open(1);
        ActivityState first = mActivity.getStateManager().getTopState();
        // Selecting navigation item 1 switches to the other mode.
        mActivity.getActionBar().setSelectedNavigationItem(1);
        // Polls until a new state replaces the first page on top.
        for (int i = 0; i < 100 && mActivity.getStateManager().getTopState() == first; i++) {
            idle();
        }
        assertTrue(mActivity.getStateManager().getTopState() instanceof BurstShootingPage);
        assertTrue(mActivity.getStateManager().getTopState() != first);
        // The switch to the other mode shows the delete_photo_msg toast.
        assertEquals(mActivity.getString(R.string.delete_photo_msg),
                ShadowToast.getTextOfLatestToast());
        // It took the old page's place: back leaves no page, so the activity ends.
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void smileSelectionWithTheStandInEngineSelectsNothing() throws Exception {
        // Turns on the social features that the smile selection needs; tearDown turns them off
        // again.
        SocialToolkit.SOCIAL_FEATURE_ON = true;
        open(1);
        // Frame 0 is selected first, so the check below shows the smile pass changed the
        // selection.
        tapSlot(0);
        clickMenu(R.id.action_select_smile);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Polls until the smile pass closes its progress dialog.
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            idle();
        }
        assertFalse(progress.isShowing());
        // Done ends disabled, so after the smile pass no frame is selected, frame 0 included.
        assertFalse(menu().findItem(R.id.action_done).isEnabled());
    }
}
