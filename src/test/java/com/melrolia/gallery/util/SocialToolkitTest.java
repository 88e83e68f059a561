package com.melrolia.gallery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.melrolia.gallery.stubs.MediaStoreStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialToolkitTest {
    private Activity mActivity;
    private Uri mUri;

    /** One 128x96 photo in the MediaStore stand-in. */
    @Before
    public void setUp() throws Exception {
        MediaStoreStub.install();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/face.jpg");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(128, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        mUri = MediaStoreStub.importFile(mActivity, file);
    }

    @After
    public void tearDown() {
        SocialToolkit.SOCIAL_FEATURE_ON = false;
    }

    @Test
    public void socialScanWithTheStandInEngineMarksThePhotoScannedWithNoFace() {
        SocialToolkit.SOCIAL_FEATURE_ON = true;
        assertFalse(SocialToolkit.isScanned(mUri, mActivity));
        new SocialToolkit(mActivity).doSocialScan(mUri);
        assertTrue(SocialToolkit.isScanned(mUri, mActivity));
        Cursor c = mActivity.getContentResolver().query(mUri,
                new String[] {SocialToolkit.SOCIAL_FACE_NUM}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(0));
        c.close();
    }

    @Test
    public void photoWithAFaceWhoseFeatureFailedStaysScannedWithItsFaces() {
        ContentValues values = new ContentValues();
        values.put(SocialToolkit.SOCIAL_ISSCANNED, SocialToolkit.SOCIAL_ISSCANNED_TRUE);
        values.put(SocialToolkit.SOCIAL_FACE_NUM, 1);
        values.put(SocialToolkit.SOCIAL_FACE_ID, "faceid_-1,");
        values.put(SocialToolkit.SOCIAL_CONTACT_ID, "socialnull,");
        mActivity.getContentResolver().update(mUri, values, null, null);

        assertTrue(SocialToolkit.isScanned(mUri, mActivity));
        Cursor c = mActivity.getContentResolver().query(mUri,
                new String[] {SocialToolkit.SOCIAL_FACE_ID}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("faceid_-1,", c.getString(0));
        c.close();
    }

    @Test
    public void faceTagAddedToAFaceIsReadBackByFaceId() {
        ContentValues values = new ContentValues();
        values.put(SocialToolkit.SOCIAL_FACE_ID, "faceid_2,faceid_5,");
        values.put(SocialToolkit.SOCIAL_CONTACT_ID, "socialnull,17,");
        mActivity.getContentResolver().update(mUri, values, null, null);

        SocialToolkit.addFaceTag(mActivity, 2, 9);
        Cursor c = SocialToolkit.queryBaseFaceId(mActivity, 2);
        assertTrue(c.moveToFirst());
        assertEquals("9,17,", c.getString(c.getColumnIndex(SocialToolkit.SOCIAL_CONTACT_ID)));
        assertEquals(1, c.getCount());
        c.close();
    }
}
