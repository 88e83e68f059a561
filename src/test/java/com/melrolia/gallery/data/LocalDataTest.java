/*
 * Robolectric tests of the local media data. Setup installs a MediaStore stub, writes small files
 * into two DCIM folders with fixed modification times, and imports the folder. Each test then
 * opens albums by their bucket path and checks item order, paging, combined sets and deletion. The
 * modification times set each item's place in an album.
 */
package com.melrolia.gallery.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.melrolia.gallery.app.GalleryApp;
import com.melrolia.gallery.common.Utils;
import com.melrolia.gallery.stubs.MediaStoreStub;
import com.melrolia.gallery.util.MediaSetUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {
    private GalleryApp mApp;
    private DataManager mManager;
    private File mCamera;
    private File mTrip;

    @Before
    public void setUp() throws IOException {
        // Installed before anything reads media, so the import below and every query in the tests
        // go to the stub.
        MediaStoreStub.install();
        mApp = (GalleryApp) RuntimeEnvironment.getApplication();
        mManager = mApp.getDataManager();
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        mCamera = new File(dcim, "Camera");
        mTrip = new File(dcim, "Trip");
        // Times in seconds: Camera holds a=1000, c=2000, b=3000 and a text file at 4000; Trip
        // holds e=500 and d=5000. The text file is not counted as a photo, so the images table
        // starts with 5 rows.
        photo(mCamera, "a.jpg", 1000);
        photo(mCamera, "b.jpg", 3000);
        photo(mCamera, "c.jpg", 2000);
        photo(mCamera, "notes.txt", 4000);
        photo(mTrip, "d.jpg", 5000);
        photo(mTrip, "e.jpg", 500);
        MediaStoreStub.importFolder(mApp.getAndroidContext(), dcim);
    }

    /**
     * The file content is only its name, not real image data; the modification time is set in
     * milliseconds from the given seconds.
     */
    private static File photo(File dir, String name, long seconds) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(name.getBytes());
        }
        f.setLastModified(seconds * 1000);
        return f;
    }

    /**
     * The album path ends in the same bucket id that MediaSetUtils derives from the folder's
     * lower-cased path.
     */
    private static String albumPath(File dir) {
        return "/local/image/" + MediaSetUtils.getBucketId(dir.getPath());
    }

    private static List<String> names(MediaSet set, int start, int count) {
        List<String> names = new ArrayList<String>();
        for (MediaItem item : set.getMediaItem(start, count)) names.add(item.getName());
        return names;
    }

    /**
     * Counts every row of the images table through a count(*) projection.
     */
    private int rows() {
        Cursor c = mApp.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"count(*)"}, null, null, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void albumOfBucketGivesItsPhotosNewestFirst() {
        MediaSet album = mManager.getMediaSet(albumPath(mCamera));
        album.reload();
        assertEquals("Camera", album.getName());
        assertEquals(3, album.getMediaItemCount());
        // Newest first: b (3000), c (2000), a (1000). A page starting at 1 with room for 10
        // returns only the 2 items that remain.
        assertEquals(Arrays.asList("b", "c", "a"), names(album, 0, 3));
        assertEquals(Arrays.asList("c", "a"), names(album, 1, 10));
        assertEquals(1, album.getIndexOfItem(album.getMediaItem(1, 1).get(0).getPath(), 0));

        // A file scanned in later shows after a reload, with a new data version.
        long version = album.reload();
        File f = new File(mCamera, "f.jpg");
        try {
            photo(mCamera, "f.jpg", 9000);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Idling the main looper lets the scan's posted work finish before the album is reloaded.
        Utils.scanFile(mApp.getAndroidContext(), new String[] {f.getPath()});
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(version, album.reload());
        // f, at 9000 seconds, is newer than every other item, so it comes first.
        assertEquals(Arrays.asList("f", "b", "c", "a"), names(album, 0, 10));
    }

    @Test
    public void comboPathGivesPhotosOfAllItsAlbums() {
        MediaSet combo = mManager.getMediaSet(
                "/combo/item/{" + albumPath(mCamera) + "," + albumPath(mTrip) + "}");
        combo.reload();
        assertEquals(5, combo.getMediaItemCount());
        // Items are not merged by date: all of Camera comes first, newest first, then Trip's d
        // (5000) and e (500). The page (2, 2) spans the boundary and gives a, d.
        assertEquals(Arrays.asList("b", "c", "a", "d", "e"), names(combo, 0, 5));
        assertEquals(Arrays.asList("a", "d"), names(combo, 2, 2));
    }

    @Test
    public void deleteFileByDirPathRemovesAnItemOrAWholeAlbum() {
        MediaSet album = mManager.getMediaSet(albumPath(mCamera));
        album.reload();
        MediaItem b = album.getMediaItem(0, 1).get(0);

        Utils.deleteFileByDirPath(mManager, Collections.singletonList(b.getPath()));
        assertFalse(new File(mCamera, "b.jpg").exists());
        // Removing b leaves 4 of the 5 image rows.
        assertEquals(4, rows());
        album.reload();
        assertEquals(Arrays.asList("c", "a"), names(album, 0, 10));

        // The album of an item, as the burst page finds it, goes with its files, rows and folder.
        MediaItem d = mManager.getMediaSet(albumPath(mTrip)).getMediaItem(0, 1).get(0);
        Path set = mManager.getDefaultSetOf(d.getPath());
        Utils.deleteFileByDirPath(mManager, Collections.singletonList(set));
        assertFalse(mTrip.exists());
        // Trip's two rows go with its folder, leaving only Camera's a and c.
        assertEquals(2, rows());
        assertTrue(new File(mCamera, "a.jpg").exists());
    }
}
