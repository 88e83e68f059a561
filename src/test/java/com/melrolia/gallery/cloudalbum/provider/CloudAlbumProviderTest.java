/*
 * Checks the cloud album content provider through a ContentResolver under Robolectric: insert,
 * query, update and delete on the upload, download, all-images and geo tables, plus
 * CloudAlbumHelper's add, exists, update and clear calls for upload and download items. count and
 * intOf read results back by query, intOf by _sync_key.
 */
package com.melrolia.gallery.cloudalbum.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.melrolia.gallery.cloudalbum.data.DownloadData;
import com.melrolia.gallery.cloudalbum.data.UploadData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudAlbumProviderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mCr = mContext.getContentResolver();

    /**
     * Row count for a query; a null selection counts every row, the group headers included.
     */
    private int count(Uri uri, String selection, String[] args) {
        try (Cursor c = mCr.query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    /**
     * Fails unless some row has the key, then returns the one requested column of the first
     * matching row.
     */
    private int intOf(Uri uri, String column, String key) {
        try (Cursor c = mCr.query(uri, new String[] {column}, "_sync_key = ?", new String[] {key}, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    @Test
    public void uploadAndDownloadRowsAreQueriedUpdatedAndDeleted() {
        for (Uri uri : new Uri[] {CloudAlbumContract.URI_UPLOAD_BASE, CloudAlbumContract.URI_DOWNLOAD_BASE}) {
            ContentValues cv = new ContentValues();
            cv.put("_sync_key", "k1");
            cv.put("_status", 2);
            // ids 1 and 2 are the seeded group headers
            assertEquals(Uri.withAppendedPath(uri, "3"), mCr.insert(uri, cv));
            // Three rows: the two headers plus the one just inserted.
            assertEquals(3, count(uri, null, null));
            cv.put("_status", 3);
            // Exactly one row matches the key, and its status becomes 3.
            assertEquals(1, mCr.update(uri, cv, "_sync_key = ?", new String[] {"k1"}));
            assertEquals(3, intOf(uri, "_status", "k1"));
            assertEquals(1, mCr.delete(uri, "_sync_key = ?", new String[] {"k1"}));
            assertEquals(0, count(uri, "_sync_key = ?", new String[] {"k1"}));
        }
    }

    @Test
    public void allImagesInsertOfKnownSyncKeyUpdatesTheRow() {
        Uri uri = CloudAlbumContract.URI_ALL_BASE;
        ContentValues cv = new ContentValues();
        cv.put("_sync_key", "k1");
        cv.put("_size", 10);
        mCr.insert(uri, cv);
        cv.put("_size", 20);
        mCr.insert(uri, cv);
        assertEquals(1, count(uri, null, null));
        assertEquals(20, intOf(uri, "_size", "k1"));
    }

    @Test
    public void uploadListHelpers() {
        // The key holds a single quote; the asserts below pass only if each helper still matches
        // this row by that key.
        UploadData item = new UploadData("k'1", "/sdcard/a.jpg", "/cloud/a.jpg", false, 0, 0, 2, "app");
        assertFalse(CloudAlbumHelper.isExistOnUploadList(mContext, item));
        CloudAlbumHelper.addItemForUpload(mContext, item);
        assertTrue(CloudAlbumHelper.isExistOnUploadList(mContext, item));
        item.setUploadStatus(0);
        item.setUploadProgerss(40);
        CloudAlbumHelper.updateUploadStatus(mContext, item);
        assertEquals(40, intOf(CloudAlbumContract.URI_UPLOAD_BASE, "_upload_progress", "k'1"));
        assertEquals(0, intOf(CloudAlbumContract.URI_UPLOAD_BASE, "_status", "k'1"));
        // Clearing deletes only the one queued row; the 2 rows left are the group headers.
        assertEquals(1, CloudAlbumHelper.clearUploadingList(mContext));
        assertFalse(CloudAlbumHelper.isExistOnUploadList(mContext, item));
        assertEquals(2, count(CloudAlbumContract.URI_UPLOAD_BASE, null, null));
    }

    @Test
    public void downloadListHelpers() {
        DownloadData item = new DownloadData("k'1", "/sdcard/a.jpg", "app", "/cloud/a.jpg", false, 0, 0, 2);
        assertFalse(CloudAlbumHelper.isExistOnDownloadList(mContext, item));
        CloudAlbumHelper.addItemForDownload(mContext, item);
        assertTrue(CloudAlbumHelper.isExistOnDownloadList(mContext, item));
        item.setDownloadStatus(0);
        item.setDownloadProgerss(40);
        CloudAlbumHelper.updateDownloadStatus(mContext, item);
        assertEquals(40, intOf(CloudAlbumContract.URI_DOWNLOAD_BASE, "_download_progress", "k'1"));
        assertEquals(0, intOf(CloudAlbumContract.URI_DOWNLOAD_BASE, "_status", "k'1"));
        // Clearing deletes only the one queued row; the 2 rows left are the group headers.
        assertEquals(1, CloudAlbumHelper.clearDownloadingList(mContext));
        assertFalse(CloudAlbumHelper.isExistOnDownloadList(mContext, item));
        assertEquals(2, count(CloudAlbumContract.URI_DOWNLOAD_BASE, null, null));
    }

    @Test
    public void geoRowsAreUpdatedAndDeleted() {
        // The geo table starts with no rows, so it is empty again after the one inserted row is
        // deleted.
        Uri uri = CloudAlbumContract.URI_GEO_BASE;
        ContentValues cv = new ContentValues();
        cv.put("addr", "a");
        mCr.insert(uri, cv);
        cv.put("addr", "b");
        // The update matches the row by its old addr, and the count afterwards finds it under the
        // new one.
        assertEquals(1, mCr.update(uri, cv, "addr = ?", new String[] {"a"}));
        assertEquals(1, count(uri, "addr = ?", new String[] {"b"}));
        assertEquals(1, mCr.delete(uri, "addr = ?", new String[] {"b"}));
        assertEquals(0, count(uri, null, null));
    }
}
