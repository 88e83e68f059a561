package com.melrolia.gallery.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.melrolia.gallery.app.Gallery;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryStartTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Its services' observers would go on watching the camera folder in later tests.
        GalleryStart.stopServices();
    }

    @Test
    public void startLaunchesGalleryAndWritesTheWindow() throws Exception {
        File folder = mTemp.newFolder("photos");
        try (FileOutputStream out = new FileOutputStream(new File(folder, "a.jpg"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File png = new File(mTemp.getRoot(), "window.png");
        ByteArrayOutputStream text = new ByteArrayOutputStream();

        Activity activity = GalleryStart.launch(folder, GalleryStart.DEFAULT_ACTIVITY,
                new Bundle(), png, 100, new PrintStream(text, true));

        assertTrue(activity instanceof Gallery);
        assertSame(activity, Gallery.sContext);
        assertTrue(text.toString(), text.toString().contains("imported 1 "));
        Bitmap shot = BitmapFactory.decodeFile(png.getPath());
        assertEquals(activity.getWindow().getDecorView().getWidth(), shot.getWidth());
    }
}
