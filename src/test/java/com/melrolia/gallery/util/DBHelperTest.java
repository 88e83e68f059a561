package com.melrolia.gallery.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.melrolia.gallery.app.GalleryApp;
import com.melrolia.gallery.data.MediaItem;
import com.melrolia.gallery.data.MediaSet;
import com.melrolia.gallery.stubs.MediaStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    @Test
    public void favouritePhotoAndFolderReadBack() throws Exception {
        MediaStoreStub.install();
        GalleryApp app = (GalleryApp) RuntimeEnvironment.getApplication();
        Context context = app.getAndroidContext();
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Trip");
        dir.mkdirs();
        for (String name : new String[] { "a.jpg", "b.jpg" }) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(name.getBytes());
            }
        }
        MediaStoreStub.importFolder(context, dir);
        MediaSet album = app.getDataManager().getMediaSet(
                "/local/image/" + MediaSetUtils.getBucketId(dir.getPath()));
        album.reload();

        // The app's start, with the MediaStore there first as on a phone.
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(DBHelper.FAVORITE_FEATURE_ON);
        assertFalse(DBHelper.isFavoriteFolder(context, album));

        MediaItem photo = album.getMediaItem(0, 1).get(0);
        DBHelper.addFavoritePhoto(context, photo.getContentUri());
        album.reload();
        assertTrue(DBHelper.isFavorite(album.getMediaItem(0, 1).get(0)));
        assertFalse(DBHelper.isFavorite(album.getMediaItem(1, 1).get(0)));
        assertTrue(DBHelper.isFavoriteFolder(context, album));
        assertFalse(DBHelper.isAllFavoriteFolder(context, album));

        DBHelper.addFavoriteFolder(context, album);
        album.reload();
        assertTrue(DBHelper.isAllFavoriteFolder(context, album));

        DBHelper.removeFavoriteFolder(context, album);
        album.reload();
        assertFalse(DBHelper.isFavoriteFolder(context, album));
    }
}
