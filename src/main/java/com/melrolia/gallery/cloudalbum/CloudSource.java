/*
 * Maps gallery paths under the "cloud" prefix to media objects. The PathMatcher built in the
 * constructor sorts a path by its number of segments into the album set, one album, or one item.
 * An album or an item is identified by the last path segment. For an item, that segment is looked
 * up through CloudClient in the database of the server CloudManager picks for the path, and the
 * first row is copied into a FileInfo that backs a CloudImage.
 */
package com.melrolia.gallery.cloudalbum;

import android.database.Cursor;
import android.util.Log;

import com.melrolia.cloudclient.CloudClient;
import com.melrolia.gallery.app.GalleryApp;
import com.melrolia.gallery.cloudalbum.data.FileInfo;
import com.melrolia.gallery.data.MediaObject;
import com.melrolia.gallery.data.MediaSource;
import com.melrolia.gallery.data.Path;
import com.melrolia.gallery.data.PathMatcher;

public class CloudSource extends MediaSource {
	private static final String TAG = "CloudSource";

	/**
	 * Codes returned by mMatcher; createMediaObject switches on them, and any other value falls to
	 * the default branch and throws.
	 */
	private static final int CLOUD_ALBUM_SET = 0;
	private static final int CLOUD_ALBUM = 1;
	private static final int CLOUD_ALBUM_ITEM = 2;
	GalleryApp mApplication;

	PathMatcher mMatcher;

	public CloudSource(GalleryApp application) {
		super("cloud");
		mApplication = application;
		mMatcher = new PathMatcher();
		// The three patterns differ only in their count of wildcard segments, so the depth of a
		// path alone chooses the object built.
		mMatcher.add("/cloud", CLOUD_ALBUM_SET);
		mMatcher.add("/cloud/*", CLOUD_ALBUM);
		mMatcher.add("/cloud/*/*", CLOUD_ALBUM_ITEM);
	}

	@Override
	public MediaObject createMediaObject(Path path) {
		Log.e("cloudtrace", "CloudSource  path = " + path);
		int type = mMatcher.match(path);
		String[] segments = null;
		MediaObject mediaObject = null;
		Cursor mContentCursor = null;
		switch (type) {
		case CLOUD_ALBUM_SET:
			Log.e("cloudtrace", "CLOUD_ALBUM_SET");
			mediaObject = new CloudAlbumSet(path, mApplication);
			break;
		case CLOUD_ALBUM:
			Log.e("cloudtrace", "CLOUD_ALBUM");
			segments = path.split();
			if (segments.length == 0) {
				throw new RuntimeException("bad path: " + path);
			}
			// The album is named by the last segment, and the final constructor argument is passed
			// as null.
			mediaObject = new CloudAlbum(path, mApplication, segments[segments.length - 1],null);
			break;
		case CLOUD_ALBUM_ITEM:
			Log.e("cloudtrace", "CLOUD_ALBUM_ITEM");
			segments = path.split();
			if (segments.length == 0) {
				throw new RuntimeException("bad path: " + path);
			}

			// The last segment is the row id for the detail query, run against the database URI of
			// the server that CloudManager resolves for this path.
			mContentCursor = CloudClient.getDetailInfoById(mApplication.getAndroidContext(),
					CloudManager.getInstance().getServerDefine(path).getDBUri(), segments[segments.length - 1]);
			if (mContentCursor == null) {
				throw new RuntimeException("bad COLUMN_ID: "
						+ segments[segments.length - 1]);
			} else {
				if (mContentCursor.moveToFirst()) {

					// getColumnIndex returns -1 for a column the cursor lacks, and each index here
					// is used without a check.
					int mSizeId = mContentCursor
							.getColumnIndex("Size");
					int mFullPathId = mContentCursor
							.getColumnIndex("fullPath");
					int mModifyTimeId = mContentCursor
							.getColumnIndex("LastModified");
					int mDBIdId = mContentCursor
							.getColumnIndex("_id");
					int mLocalThumbPathId = mContentCursor
							.getColumnIndex("thumbnailfilepath");
					int mLocalFILEPATHid = mContentCursor
							.getColumnIndex("localfilepath");

					FileInfo info = new FileInfo();

					info.mLocalID = mContentCursor.getInt(mDBIdId);
					info.mLocalKey = mContentCursor.getString(mFullPathId);
					info.mLocalThumbPath = mContentCursor
							.getString(mLocalThumbPathId);
					info.mLocalMicroThumbPath = mContentCursor
							.getString(mLocalThumbPathId);
					info.mLocalFullImgPath = mContentCursor
							.getString(mLocalFILEPATHid);
					info.mPath = info.mLocalKey;
					// LastModified is read as a string; if it is null or not a number, parseLong
					// throws and the time becomes 0, so the item is still built.
					try {
						String timeStr = mContentCursor
								.getString(mModifyTimeId);
						info.mModifyTime = Long.parseLong(timeStr);
					} catch (Exception e) {
						Log.e(TAG, "Parse ModifyTime Exception: " + e);
						info.mModifyTime = 0;
					}
					info.mIsDir = false;
					info.mSize = mContentCursor.getInt(mSizeId);

					// The cursor is closed once every column is read and before CloudImage is
					// created; the empty-result branch below closes it before throwing.
					if (mContentCursor != null) {
						mContentCursor.close();
					}
					Log.d("cloudtrace", "info.mLocalThumbPath = " +info.mLocalThumbPath);
					Log.d("cloudtrace", "info.mLocalFullImgPath = " +info.mLocalFullImgPath);
					mediaObject = new CloudImage(path, mApplication, info);
				} else {
					mContentCursor.close();
					throw new RuntimeException("bad path: " + path);
				}
			}

			break;
		default:
			throw new RuntimeException("bad path: " + path);
		}
		return mediaObject;
	}
}
