package com.melrolia.gallery.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melrolia.gallery.app.Config;
import com.melrolia.gallery.app.Gallery;
import com.melrolia.gallery.data.MediaSet;
import com.melrolia.gallery.stubs.MediaStoreStub;
import com.melrolia.gallery.ui.AlbumSlideStrip.FilmStripViewForASS;
import com.melrolia.gallery.util.MediaSetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FilmStripViewForASSTest {

    @Test
    public void selectsAllNoneAndSingleSlotsAndReportsThem() throws Exception {
        MediaStoreStub.install();
        File album = new File(Environment.getExternalStorageDirectory(), "DCIM/Burst");
        album.mkdirs();
        for (int i = 0; i < 3; i++) {
            File file = new File(album, i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(i);
            }
        }
        Gallery activity = Robolectric.buildActivity(Gallery.class).setup().get();
        MediaStoreStub.importFolder(activity, album);
        MediaSet set = activity.getDataManager().getMediaSet(
                "/local/image/" + MediaSetUtils.getBucketId(album.getPath()));
        Config.PhotoPage c = Config.PhotoPage.get(activity);
        FilmStripViewForASS strip = new FilmStripViewForASS(activity, set,
                c.filmstripTopMargin, c.filmstripMidMargin, c.filmstripBottomMargin,
                c.filmstripContentSize, c.filmstripThumbSize, c.filmstripBarSize,
                c.filmstripGripSize, c.filmstripGripWidth);

        assertEquals(3, strip.getAmount());
        assertEquals(set.getMediaItem(2, 1).get(0).getPath(), strip.getItemPath(2));
        strip.selectAll();
        assertArrayEquals(new int[] {1, 1, 1}, strip.getSelectedIndexs());
        strip.unSelectAll();
        assertArrayEquals(new int[] {0, 0, 0}, strip.getSelectedIndexs());
        strip.setFocusIndex(1);
        strip.setFocusIndex(2);
        assertArrayEquals(new int[] {0, 1, 1}, strip.getSelectedIndexs());
        strip.setFocusIndex(1); // a second time unselects
        assertArrayEquals(new int[] {0, 0, 1}, strip.getSelectedIndexs());

        // A tap on the third slot goes to the listener.
        final int[] tapped = {-1};
        strip.setListener(new FilmStripViewForASS.Listener() {
            @Override
            public boolean onSlotSelected(int slotIndex) {
                tapped[0] = slotIndex;
                return true;
            }
        });
        strip.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
        strip.layout(0, 0, 1000, strip.getMeasuredHeight());
        float x = 2.5f * (c.filmstripThumbSize + c.filmstripMidMargin);
        float y = strip.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(2, tapped[0]);
    }
}
