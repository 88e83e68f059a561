/*
 * Presents one remote image as a gallery media item, serving its bitmaps from local cache files
 * whose paths are kept in the shared mFileInfo. When a cached file is missing, the thumbnail and
 * full-image jobs register a MyCallbackListener with CloudManager, send a request, and block on a
 * lock for a bounded time. The listener's callback stores the returned path and status under that
 * lock and notifies, which lets the job copy the path into mFileInfo and decode it. On success the
 * listener also bumps the data version and posts a fake change to the parent album on the
 * main-thread handler, so views reload the item.
 */
package com.melrolia.gallery.cloudalbum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.melrolia.gallery.R;
import com.melrolia.gallery.app.Gallery;
import com.melrolia.gallery.app.GalleryApp;
import com.melrolia.gallery.cloudalbum.data.FileInfo;
import com.melrolia.gallery.data.DecodeUtils;
import com.melrolia.gallery.data.MediaDetails;
import com.melrolia.gallery.data.MediaItem;
import com.melrolia.gallery.data.Path;
import com.melrolia.gallery.util.ThreadPool;

import java.io.File;
import java.util.Date;

public class CloudImage extends MediaItem implements CloudMediaObj {
    private static final String TAG = "CloudImage";
    /**
     * Width and height sent with every reqThumbnail call from this class.
     */
    public static final int THUMB_W = 1020,THUMB_H = 1020;
    /**
     * Holds the remote path, size, modify time and local cache paths; the jobs write downloaded
     * paths back into it so later calls find the cached file.
     */
    public final FileInfo mFileInfo;
    private Context mContext;
    private final Handler mHandler;
    /**
     * Guards mimglocalpath and resImgState between the wait in requestLargeImage and the notify in
     * resOpenFile.
     */
    private Object fullimgLock = new Object();
	/**
	 * Guards mthumnaillocalpath and resthumbnailState between the thumbnail waits in requestImage
	 * and the notify in resThumbnailPath.
	 */
	private Object thumbnailLock = new Object();
	/**
	 * Sentinel meaning "no answer yet"; each request path resets its state to it first, so only a
	 * new callback can end the wait early or mark success.
	 */
	private final int INIT_STATE = 100;
	/**
	 * Allowed difference in bytes between a local full image and mFileInfo.mSize, e.g. remote
	 * 200000 and local 199960 differ by 40 and pass, while a gap of 51 fails.
	 */
	private static final int GAP_SIZE = 50;
	/**
	 * Bound in milliseconds for the thumbnail waits; the full-image wait uses 2000 ms instead.
	 */
	private static final int WAIT_TIME = 1 * 1000;
	/**
	 * Written only by the listener callbacks, under thumbnailLock or fullimgLock, and read by the
	 * jobs after their waits.
	 */
	String mimglocalpath, mthumnaillocalpath;
	int resthumbnailState = INIT_STATE, resImgState = INIT_STATE;

    public CloudImage(Path path, GalleryApp application, FileInfo fileInfo) {
        // The Handler is bound to the main looper so album-change notifications posted from
        // callbacks run on the UI thread.
        super(path, nextVersionNumber());
        mFileInfo = fileInfo;
        mContext = application.getAndroidContext();
        mHandler = new Handler(application.getMainLooper());
    };
    @Override
    public ThreadPool.Job<Bitmap> requestImage(final int type) {
        return new ThreadPool.Job<Bitmap>() {
            @Override
            public Bitmap run(ThreadPool.JobContext jc) {
                Bitmap temp = null;
                if (type == TYPE_MICROTHUMBNAIL) {
            		Log.w(TAG,"---------request MICROTHUMBNAIL--------");
                    String microThumbPath = mFileInfo.mLocalMicroThumbPath;
                    File microThumbFile = null ;
                    if(microThumbPath!=null){
                        microThumbFile = new File(microThumbPath);
                    }
                    // The null test comes first, so exists() is only called when microThumbFile
                    // was created.
                    if (microThumbPath == null || !microThumbFile.exists()) {
                    		Log.w(TAG,"no thumb image cached,Download from net, microThumbPath="+microThumbPath);
                            // Clearing the path and state before the request keeps an answer left
                            // from an earlier request from ending this wait or being copied into
                            // mFileInfo.
                            mthumnaillocalpath = null;
                            resthumbnailState = INIT_STATE;
                            // The listener is registered before reqThumbnail so an answer that
                            // arrives quickly still finds it.
                            CloudManager.getInstance().registCallbackListener(new MyCallbackListener());
                            CloudManager.getInstance().reqThumbnail(CloudImage.this, mFileInfo.mPath,
                                    THUMB_W, THUMB_H);
                            Log.i(TAG, mFileInfo.mPath + " reqThumbnail begin");
                            synchronized (thumbnailLock) {
                                try {
                                	// This wait is skipped when the answer is already in, and ends
                                	// early when resThumbnailPath calls notify under the same lock.
                                	// Otherwise it returns after WAIT_TIME with the state still at
                                	// INIT_STATE, so the paths are left unchanged and null is returned.
                                	if (resthumbnailState == INIT_STATE) thumbnailLock.wait(WAIT_TIME);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            Log.i(TAG, mFileInfo.mPath + " reqThumbnail end");
                            // Only on success are both thumbnail paths set to the one downloaded
                            // file; after a failure or a timeout they keep their old values.
                            if (resthumbnailState == CloudManager.CLOUDAGENT_SUCCESS) {
                            	Log.i(TAG,"Thumbnail got");
                                mFileInfo.mLocalMicroThumbPath = mthumnaillocalpath;
                                mFileInfo.mLocalThumbPath = mthumnaillocalpath;
                            }
                    }else{
                    	Log.i(TAG, " thumb image has been cached"
                                + mFileInfo.mLocalMicroThumbPath);
                    }
                    // After a timeout this path can still be null, and temp stays null.
                    if (mFileInfo.mLocalMicroThumbPath != null) {
                        File thumbFile = new File(mFileInfo.mLocalMicroThumbPath);
                        if(thumbFile.exists()){
                            temp = ThumbnailUtils.createImageThumbnail(mFileInfo.mLocalMicroThumbPath,
                                    MediaStore.Images.Thumbnails.MICRO_KIND);
                        }else{
                            // The path is recorded but the file is gone: another request is sent
                            // without waiting, so this call returns null and the listener's album
                            // refresh brings the image in later.
                            CloudManager.getInstance().registCallbackListener(new MyCallbackListener());
                            CloudManager.getInstance().reqThumbnail(CloudImage.this, mFileInfo.mPath,
                                    THUMB_W, THUMB_H);
                        }
                    }
                } else {
                	Log.w(TAG,"---------not microthumbnail,but THUMBNAIL--------");
                    String thumbPath = mFileInfo.mLocalThumbPath;
                    // This branch tests mLocalThumbPath but decodes mLocalMicroThumbPath; a
                    // successful answer sets both to the same file.
                    if (thumbPath == null || !new File(thumbPath).exists()) {
                        resthumbnailState = INIT_STATE;
                        CloudManager.getInstance().registCallbackListener(new MyCallbackListener());
                        CloudManager.getInstance().reqThumbnail(CloudImage.this, mFileInfo.mPath,
                                THUMB_W, THUMB_H);
                        Log.i(TAG, mFileInfo.mPath + " reqThumbnail begin");
                        synchronized (thumbnailLock) {
                            try {
                                if (resthumbnailState == INIT_STATE) thumbnailLock.wait(WAIT_TIME);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.i(TAG, mFileInfo.mPath + " reqThumbnail end");
                        if (resthumbnailState == CloudManager.CLOUDAGENT_SUCCESS) {
                            mFileInfo.mLocalMicroThumbPath = mthumnaillocalpath;
                            mFileInfo.mLocalThumbPath = mthumnaillocalpath;
                        }
                    } else {
                        Log.i(TAG, "show thumb image: Fetch from local cache"
                                + mFileInfo.mLocalThumbPath);
                    }
                    // Unlike the micro branch, a missing file here sends no new request and the
                    // job returns null.
                    if (mFileInfo.mLocalMicroThumbPath != null) {
                        File thumbFile = new File(mFileInfo.mLocalMicroThumbPath);
                        if(thumbFile.exists()){
                            temp = ThumbnailUtils.createImageThumbnail(mFileInfo.mLocalMicroThumbPath,
                                    MediaStore.Images.Thumbnails.MINI_KIND);
                        }
                    }
                    Log.i(TAG, mFileInfo.mPath + " reqThumbnail return;" );
                    return temp;
                }
                Log.i(TAG, mFileInfo.mPath + " reqThumbnail return" );
                return temp;
            }
        };
    }

    @Override
    public void cancelDownload() {

    }

    @Override
    public ThreadPool.Job<BitmapRegionDecoder> requestLargeImage() {
        return new ThreadPool.Job<BitmapRegionDecoder>() {
            @Override
            public BitmapRegionDecoder run(ThreadPool.JobContext jc) {
                BitmapRegionDecoder bitmapRegionDecoder = null;
                File tmpFile = null;
                // Path that will be decoded; it starts as the cached path and is replaced by the
                // opened path after a download.
                String tmpString = mFileInfo.mLocalFullImgPath;
                if (mFileInfo.mLocalFullImgPath != null) {
                    tmpFile = new File(mFileInfo.mLocalFullImgPath);
                }
                if (tmpFile == null || !tmpFile.exists()) {
                	 Log.w(TAG,"requestLargeImage--no full image cached"+mFileInfo.mLocalFullImgPath);
                     // The job context is in network mode only for the duration of the open and
                     // its wait, and is set back to MODE_NONE afterwards.
                     jc.setMode(ThreadPool.MODE_NETWORK);
                     mimglocalpath = null;
                     resImgState = INIT_STATE;
                     // The true flag makes this listener take open answers only, leaving thumbnail
                     // answers to thumbnail listeners.
                     CloudManager.getInstance().registCallbackListener(new MyCallbackListener(true));
					 {
						CloudManager.getInstance().reqOpenFile(CloudImage.this, mFileInfo.mPath);
						synchronized (fullimgLock) {
							try {
								if (resImgState == INIT_STATE) fullimgLock.wait(1000*2);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						Log.i(TAG, "requestLargeImage OpenFile got"+mimglocalpath); 
						// Assigned even after a timeout; mimglocalpath is then still the null set
						// above, so the cached path is cleared and nothing is decoded.
						mFileInfo.mLocalFullImgPath = mimglocalpath;
						tmpString = mimglocalpath;
						jc.setMode(ThreadPool.MODE_NONE);
					}
                } else {
					
					// Size check against the remote file
					if (tmpFile.exists()) {
						long size = tmpFile.length();
						// A cached file whose length is off by more than GAP_SIZE is deleted;
						// tmpString still names it, so the check below finds it gone and returns
						// null, and the next call downloads again.
						if (Math.abs(size - mFileInfo.mSize) > GAP_SIZE) {
							tmpFile.delete();
							Log.w(TAG,"bad file ,deleted " + mFileInfo.mPath);
						}
					}
                    Log.w(TAG,"requestLargeImage full image has been cached " + mFileInfo.mPath);
                }

                if (null != tmpString) {
                	
					File cloudFullPath = new File(tmpString);
					if (cloudFullPath.exists()) {
						
						long size = cloudFullPath.length();
						// This check also covers a freshly opened file, e.g. a local file 1000
						// bytes shorter than mSize is not decoded.
						if (Math.abs(size - mFileInfo.mSize) <= GAP_SIZE) {
						
							Log.w(TAG,"requestLargeImage full image has been decode, "
									+ mFileInfo.mPath);
							bitmapRegionDecoder = DecodeUtils
									.createBitmapRegionDecoder(jc, tmpString, false);
						}
					}
                }

                return bitmapRegionDecoder;
            }
        };

    }

    @Override
    public MediaDetails getDetails() {
        // Adds the file name, the modify time formatted with the device's date and time formats,
        // and the remote size to the base details.
        MediaDetails mediaDetails = super.getDetails();
        // lastIndexOf returns -1 when the path has no slash, so the whole path becomes the title.
        mediaDetails.addDetail(MediaDetails.INDEX_TITLE, mFileInfo.mPath.substring(mFileInfo.mPath.lastIndexOf("/") + 1));
        Date date2 = new Date(mFileInfo.mModifyTime);
        String strDateTime2 = DateFormat.getDateFormat(mContext).format(date2) + " "
                + DateFormat.getTimeFormat(mContext).format(date2);
        mediaDetails.addDetail(MediaDetails.INDEX_DATETIME, strDateTime2);
        mediaDetails.addDetail(MediaDetails.INDEX_SIZE, mFileInfo.mSize);
        return mediaDetails;
    }

    @Override
    public String getMimeType() {
        // The type is fixed for every cloud image and is not derived from the file's content.
        return "image/cloud";
    }

    @Override
    public int getSupportedOperations() {
        return 0x30000445 | 0x80000000;
    }

    @Override
    public boolean delete() {
        // The delete is only sent here; its outcome is reported later through resDelete, which
        // shows a toast on failure or refreshes the parent album on success.
        CloudManager cloudManager = CloudManager.getInstance();
        cloudManager.registCallbackListener(new MyCallbackListener());
        Log.d(TAG,"mFileInfo.mPath = " + mFileInfo.mPath);
        cloudManager.reqDelete(mFileInfo.mPath);
        return false;
    }

    @Override
    public int getMediaType() {
        return MEDIA_TYPE_IMAGE;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public Uri getContentUri() {
        Uri picUri = null;
        if (mFileInfo.mLocalFullImgPath == null) {

            if (mFileInfo.mLocalThumbPath == null) {
                picUri = Uri.parse("android.resource://com.melrolia.demomode/raw/gallery_bg_noimage");
            } else {
                File thumbPath = new File(mFileInfo.mLocalThumbPath);
                picUri = Uri.fromFile(thumbPath);
            }
        } else {
            Log.d(TAG,"mFileInfo = " + mFileInfo);
            File filePath = new File(mFileInfo.mLocalFullImgPath);
            if (filePath.exists()) {
                picUri = Uri.fromFile(filePath);
            } else {
                if (mFileInfo.mLocalThumbPath != null) {
                    File thumbPath = new File(mFileInfo.mLocalThumbPath);
                    picUri = Uri.fromFile(thumbPath);
                } else {
                    picUri = Uri.parse("android.resource://com.melrolia.demomode/raw/gallery_bg_noimage");
                }
            }
        }
        return picUri;
    }

    @Override
    public String getFilePath() {
        return mFileInfo.mPath;
    }

    @Override
    public String getName() {
        // Same name rule as the title in getDetails: the text after the last '/', or the whole
        // path when there is none.
        return mFileInfo.mPath.substring(mFileInfo.mPath.lastIndexOf("/") + 1);
    }
    
    public String getLocalThumbPath() {
	  return mFileInfo.mLocalThumbPath;
	}

    /**
     * One instance is made per request; it ignores answers whose file name differs from this
     * image's, and unregisters itself once it has taken a matching answer.
     */
    private class MyCallbackListener extends CloudManager.CallbackListener {
        // True for the listener of an open. It leaves thumbnail answers to the thumbnail's
        // listener, and the others leave open answers to it, so neither is used up by the other.
        private final boolean mForOpen;

        MyCallbackListener() {
            this(false);
        }

        MyCallbackListener(boolean forOpen) {
            mForOpen = forOpen;
        }

        @Override
        public void resDelete(String src, int iStatus) {
            // The listener is unregistered whatever the status; the failure toast is posted to
            // Gallery.sHandler and the success refresh to mHandler.
            Log.d(TAG, "resDelete iStatus = " + iStatus);
            if (iStatus != CloudManager.CLOUDAGENT_SUCCESS) {
                Log.e(TAG, "fail to delete on remote and iStatus= " + iStatus);
                Gallery.sHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext,
                                R.string.cloud_delete_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                mHandler.post(new Runnable() {
                    public void run() {
                        try {
                            // When the parent album is not found, the cast value is null and the
                            // resulting NullPointerException is caught and logged.
                            CloudAlbum parentmedia = (CloudAlbum) ((GalleryApp) mContext)
                                    .getDataManager().peekMediaObject(mPath.getParent());
                            parentmedia.mNotifierImages.fakeChange();
                        } catch (java.lang.NullPointerException e) {
                            Log.e(TAG, "Catch NullPointerException " + e);
                        }
                    }
                });
            }
            CloudManager.getInstance().unregistCallbackListener(this);
        }

        @Override
        public void resOpenFile(String src, int iState, String strFileName, String strMIMEType) {

            if (strFileName != null && mForOpen) {

                String strSrcImgName = mFileInfo.mPath.substring(mFileInfo.mPath.lastIndexOf("/") + 1);
                String strFileImgName = strFileName.substring(strFileName.lastIndexOf("/") + 1);
                // Files are matched by name only, e.g. remote "/photos/a.jpg" and local
                // "/cache/a.jpg" both give "a.jpg".
                if (strSrcImgName.equals(strFileImgName)) {
                	synchronized (fullimgLock) {
                		mimglocalpath = strFileName;
                		resImgState = iState;
                		// Setting the path and state and notifying under the same lock wakes the
                		// wait in requestLargeImage with both values visible.
                		fullimgLock.notify();
                        Log.i(TAG, strFileName + "- resOpenFile");
                	}
                    if (iState == CloudManager.CLOUDAGENT_SUCCESS) {
                        // A new data version marks the item as changed, so the album refresh
                        // posted below picks up the new file.
                        mDataVersion = nextVersionNumber();
                        mHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    CloudAlbum parentmedia = (CloudAlbum) ((GalleryApp) mContext)
                                            .getDataManager().peekMediaObject(mPath.getParent());
                                    parentmedia.mNotifierImages.fakeChange();
                                } catch (java.lang.NullPointerException e) {
                                    Log.e(TAG, "Catch NullPointerException " + e);
                                }
                            }
                        });
                    }
                    CloudManager.getInstance().unregistCallbackListener(this);
                }
            }
        }

        @Override
        public void resThumbnailPath(String src, int netStatus, String strFileName) {
            // Unlike resOpenFile, this callback unregisters the listener right after the first
            // matching answer, whether it reports success or failure.
            if (strFileName != null && !mForOpen) {
                String strSrcImgName = mFileInfo.mPath.substring(mFileInfo.mPath.lastIndexOf("/") + 1);
                String strFileImgName = strFileName.substring(strFileName.lastIndexOf("/") + 1);

                if (strSrcImgName.equals(strFileImgName)) {
                	synchronized(thumbnailLock) {
                		mthumnaillocalpath = strFileName;
                        resthumbnailState = netStatus;
                        thumbnailLock.notify();
                	}

                    CloudManager.getInstance().unregistCallbackListener(this);
                    if (netStatus == CloudManager.CLOUDAGENT_SUCCESS) {
                        mDataVersion = nextVersionNumber();
                        mHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    CloudAlbum parentmedia = (CloudAlbum) ((GalleryApp) mContext)
                                            .getDataManager().peekMediaObject(mPath.getParent());
                                    parentmedia.mNotifierImages.fakeChange();
                                } catch (java.lang.NullPointerException e) {
                                    Log.e(TAG, "Catch NullPointerException " + e);
                                }
                            }
                        });
                        Log.i(TAG, strFileName + "- resThumbnailPath success");
                    } else {
                        Log.i(TAG, strFileName + "- resThumbnailPath failed");
                    }
                }
            }
        }
    }

    @Override
    public boolean requestThumbnail() {
        Log.i(TAG, "refreash--requestThumbnail--");
        String microThumbPath = mFileInfo.mLocalMicroThumbPath;
        File microThumbFile = null ;
        if(microThumbPath!=null){
            microThumbFile = new File(microThumbPath);
        }
        if (microThumbPath == null || !microThumbFile.exists()) {
            Log.i(TAG, "refreash--requestThumbnail from Net");
            CloudManager.getInstance().reqThumbnail(CloudImage.this, mFileInfo.mPath, THUMB_W, THUMB_H);
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean requestCoverThumbnail() {
        return requestThumbnail();
    }
}
