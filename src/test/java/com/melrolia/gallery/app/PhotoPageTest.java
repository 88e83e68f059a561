/*
 * Robolectric tests of PhotoPage inside Gallery, drawn with native graphics. setUp writes an album
 * of three 64x48 JPEGs named 0 to 2 with rising modification times, imports the folder, starts
 * Gallery and loads the set's first three items. Tests push PhotoPage onto Gallery's StateManager
 * and judge what is shown by drawing gl_root_view into a bitmap and sampling its center pixel. A
 * ResultKeeper state placed under the page records the result PhotoPage returns on back.
 */
package com.melrolia.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melrolia.gallery.R;
import com.melrolia.gallery.data.MediaItem;
import com.melrolia.gallery.filtershow.FilterShowActivity;
import com.melrolia.gallery.data.MediaSet;
import com.melrolia.gallery.stubs.MediaStoreStub;
import com.melrolia.gallery.util.MediaSetUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPageTest {
    private Gallery mActivity;
    private String mSetPath;
    private ArrayList<MediaItem> mItems;

    /** An album of three photos, a plain red, green or blue each. */
    @Before
    public void setUp() throws Exception {
        MediaStoreStub.install();
        File album = new File(Environment.getExternalStorageDirectory(), "DCIM/Trip");
        album.mkdirs();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            // Each photo is one solid colour, so the center pixel alone tells which photo is on
            // screen.
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i]);
            File file = new File(album, i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            // Modification times of 1000000, 2000000 and 3000000 ms give each file a distinct
            // time.
            file.setLastModified(1000000L * (i + 1));
        }
        MediaStoreStub.importFolder(RuntimeEnvironment.getApplication(), album);
        mActivity = Robolectric.buildActivity(Gallery.class).setup().get();
        // The set path is built from the album folder's bucket id.
        mSetPath = "/local/image/" + MediaSetUtils.getBucketId(album.getPath());
        MediaSet set = mActivity.getDataManager().getMediaSet(mSetPath);
        // reload() comes before getMediaItem so the set holds the imported items.
        set.reload();
        mItems = set.getMediaItem(0, 3);
    }

    private int colorOf(MediaItem item) {
        String name = new File(item.getFilePath()).getName();
        // Maps by file name, not by list index, so it holds whatever order the set sorts into; for
        // example "2.jpg" gives BLUE.
        return new int[] {Color.RED, Color.GREEN, Color.BLUE}[name.charAt(0) - '0'];
    }

    private int centerPixel() {
        View root = mActivity.findViewById(R.id.gl_root_view);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        // Draws the whole root view into an off-screen bitmap of the same size.
        root.draw(new Canvas(shot));
        return shot.getPixel(root.getWidth() / 2, root.getHeight() / 2);
    }

    /**
     * Each channel must be within 39 of the other, which allows for JPEG colour loss.
     */
    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) < 40
                && Math.abs(Color.green(a) - Color.green(b)) < 40
                && Math.abs(Color.blue(a) - Color.blue(b)) < 40;
    }

    private void waitForCenter(int color) throws InterruptedException {
        // Up to 500 rounds of idling and 10 ms sleeps, about five seconds, because images load and
        // render off the main thread.
        for (int i = 0; i < 500 && !near(centerPixel(), color); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // On failure, the message shows both colours in hex.
        assertTrue(String.format("center %08x, want %08x", centerPixel(), color),
                near(centerPixel(), color));
    }

    /**
     * Down at fromX, three moves at quarter steps 10 ms apart, and up at toX at 40 ms; from 640 to
     * 160 on an 800-pixel view the moves land at 520, 400 and 280.
     */
    private void fling(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 3; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 4, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void showsHintedPhotoFlingsToNextAndBackFinishesWithResult() throws Exception {
        Bundle data = new Bundle();
        data.putString(PhotoPage.KEY_MEDIA_SET_PATH, mSetPath);
        data.putString(PhotoPage.KEY_MEDIA_ITEM_PATH, mItems.get(1).getPath().toString());
        data.putInt(PhotoPage.KEY_INDEX_HINT, 1);
        // Under the page, one that keeps the result it gets (in place of Gallery's first page).
        StateManager states = mActivity.getStateManager();
        // Replaces Gallery's top state with ResultKeeper so that the page's result has somewhere
        // to go.
        states.switchState(states.getTopState(), ResultKeeper.class, new Bundle());
        // Request code 2; the data names the set, item 1 and its index hint.
        states.startStateForResult(PhotoPage.class, 2, data);
        waitForCenter(colorOf(mItems.get(1)));
        assertEquals(mItems.get(1).getName(), mActivity.getActionBar().getTitle());

        View root = mActivity.findViewById(R.id.gl_root_view);
        // A right-to-left fling moves to the next photo, index 2.
        fling(root, root.getWidth() * 0.8f, root.getWidth() * 0.2f);
        waitForCenter(colorOf(mItems.get(2)));

        // Back pops PhotoPage, which makes ResultKeeper the top state and hands it the result.
        mActivity.onBackPressed();
        ResultKeeper keeper = (ResultKeeper) states.getTopState();
        assertEquals(Activity.RESULT_OK, keeper.mResultCode);
        Intent result = keeper.mResult;
        assertEquals(mItems.get(2).getPath().toString(),
                result.getStringExtra(PhotoPage.KEY_MEDIA_ITEM_PATH));
        // The hint sent back is the index of the photo last shown.
        assertEquals(2, result.getIntExtra(PhotoPage.KEY_INDEX_HINT, -1));
    }

    @Test
    public void editAndShareHandTheCurrentPhotoToTheEditorAndGroupShare() throws Exception {
        Bundle data = new Bundle();
        data.putString(PhotoPage.KEY_MEDIA_SET_PATH, mSetPath);
        data.putInt(PhotoPage.KEY_INDEX_HINT, 1);
        // Only the index hint is given here, with no item path.
        mActivity.getStateManager().startState(PhotoPage.class, data);
        waitForCenter(colorOf(mItems.get(1)));
        Uri uri = mItems.get(1).getContentUri();

        // Each menu click starts one activity, which getNextStartedActivity takes in turn.
        shadowOf(mActivity).clickMenuItem(R.id.action_edit);
        Intent edit = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(uri, edit.getData());
        assertEquals(FilterShowActivity.class.getName(), resolve(edit));

        shadowOf(mActivity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(QuicklyGroupShare.class.getName(), resolve(share));
    }

    private String resolve(Intent intent) {
        // Gives the class name of the activity the intent resolves to.
        return mActivity.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    /**
     * Public and static so that StateManager can create it from its class.
     */
    public static class ResultKeeper extends ActivityState {
        int mResultCode;
        Intent mResult;

        @Override
        protected void onStateResult(int requestCode, int resultCode, Intent data) {
            mResultCode = resultCode;
            mResult = data;
        }
    }
}
