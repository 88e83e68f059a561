package com.melrolia.gallery.cloudalbum;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.melrolia.cloudagent.service.ICloudService;
import com.melrolia.cloudagent.service.ICloudServiceCallBack;
import com.melrolia.cloudclient.CloudClient;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.gallery.app.Gallery;
import com.melrolia.gallery.app.GalleryApp;
import com.melrolia.gallery.cloudalbum.app.CloudService;
import com.melrolia.gallery.data.DataManager;
import com.melrolia.gallery.data.MediaSet;
import com.melrolia.gallery.data.Path;
import com.melrolia.gallery.data.PathMatcher;
import com.melrolia.gallery.util.GalleryUtils;
import com.melrolia.gallery.util.ThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CloudManager {
	public final String TAG="CloudManager";
	
	/**
	 * Integer server IDs compared with CloudServer.getIntID() in getServerDefine and used as the
	 * values in mMatcher; the app ID strings below are the keys for callback registration and for
	 * routing thumbnail results.
	 */
	public final static int CLOUDSERVER_ID_BAIDU = 2; 
	public final static int CLOUDSERVER_ID_SUGARSYNC = 1; 
	
	public final static String IDENTIFY_APPID_SUGARSYNC = "com.melrolia.gallery.Cloudengine.SugarSync";
	public final static String IDENTIFY_APPID_BAIDU = "com.melrolia.gallery.Cloudengine.Baidu";
	
    /**
     * Status codes the agent passes as iState or iStatus in callbacks; the handlers in this class
     * test only against CLOUDAGENT_SUCCESS and CLOUDAGENT_CLOUD_DOWNLOADING.
     */
    public static final int CLOUDAGENT_SUCCESS = 0; // success
    public static final int CLOUDAGENT_FAIL = 1; // fail
    public static final int CLOUDAGENT_FILENOTFOND = 2; // file not found
    public static final int CLOUDAGENT_CONNECTFAIL = 3; // cannot connect cloudserver
    public static final int CLOUDAGENT_FILEISNOTSUPPORTTHUMNAIL = 4; // file is
                                                                   // not
                                                                   // support
                                                                   // thumnail
    public static final int CLOUDAGENT_THEFILEISNOTPRESENTONSERVER = 5; // thefile
                                                                      // is
                                                                      // not
                                                                      // present
                                                                      // in
                                                                      // clound
    public static final int CLOUDAGENT_CLOUD_DOWNLOADING = 6;
    public static final int CLOUDAGENT_CLOUD_UPLOADING = 7;
    public static final int CLOUDAGENT_CLOUD_DOWNLOAD_CANCEL = 8;
    public static final int CLOUDAGENT_CLOUD_UPLOAD_CANCEL = 9;
    public static final int CLOUDAGENT_NOLOGINININFO = 10;
    public static final int CLOUDAGENT_LOGINFAIL = 11;
    public static final int CLOUDAGENT_WAITLISTFILES = 12;
    public static final int CLOUDAGENT_STORAGEERROR = 13;
    public static final int CLOUDAGENT_USERCANCEL = 14;
    
	public final static String ORDER_ASC = " ASC";
	public static final int FILTER_IMAGE = 1;
	public static final int FILTER_VIDEO = 2;
	
	public final static int FRAGMENT_ITEM_TYPE_IMAGE = 1;
	
    /**
     * Public Downloads directory with a trailing separator, fixed once at class load;
     * resDownloadprogress uses it as a prefix test, so only downloads whose target lies under it
     * produce progress messages.
     */
    private static final String TEMP_OPENING_PATH = 
    		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator;
	/**
	 * Holds the first download target seen under TEMP_OPENING_PATH; it is set only while empty, so
	 * later downloads don't replace it.
	 */
	private String mOpeningTmpPath = "";
	/**
	 * What codes for the two handlers; each handler's switch lists the codes it acts on, and a
	 * code posted to a handler with no matching case has no effect there.
	 */
	public static final int MSG_COMMON_UPLOAD_SUCCESS = 1;
	public static final int MSG_COMMON_DOWNLOAD_SUCCESS = 2;
	public static final int MSG_COMMON_DELETE_SUCCESS = 3;
	public static final int MSG_COMMON_OPERATION_FAILED = 4;
	public static final int MSG_COMMON_DOWNLOAD_PROGRESS = 5;
	public static final int MSG_COMMON_OPEN_SUCCESS = 6;
	public static final int MSG_COMMON_OPEN_FAILED = 7;
	public static final int MSG_COMMON_CREATEFOLDER_SUCCESS = 8;
	public static final int MSG_COMMON_CREATEFOLDER_FAILED = 9;
	public static final int MSG_COMMON_SUGARSYNC_THUMBNAIL_SUCCESS = 10;
	public static final int MSG_COMMON_BAIDU_THUMBNAIL_SUCCESS = 11;
	public static final int RUN_SERVICE_REQUEST_BACKUP = 12;
	public static final int RUN_SERVICE_GETACOUNT = 13;
	
	public static final int REFREASH_PHOTO_INALBUM = 14;
	public static final int NOTIFY_ALL_DIRTY = 15 ;
	
	public static final int MSG_CLOUDAGENT_LOGIN_SUCCESS = 32;
	public static final int MSG_CLOUDAGENT_LOGIN_FAILED = 33;
	public static final int MSG_CLOUD_UPDATE_THUMBNAIL = 34;
	public static final int MSG_CLOUDAGENT_LOGIN_CHANGED = 35;
	public static final int MSG_COMMON_CLOUD_BR = 36;
	
	/**
	 * Whether mCallback is registered with the agent under each app ID; a flag turns true only
	 * after registerCallback returns, so a skipped or failed registration is tried again on the
	 * next reg call.
	 */
	private boolean mRegisterBaidu = false;
	private boolean mRegisterSugerSync = false;
	/**
	 * Told of the login server list after every reload; addLoginListener keeps duplicates out.
	 */
	List<LoginStatusCallback> loginListeners = new ArrayList<LoginStatusCallback>();
	private SharedPreferences mPreference = null;

    /**
     * One background looper shared by all instances; the static block below starts it during class
     * loading, so the getLooper call in mCloudDecodeHandler's initializer finds it running.
     */
    private static final HandlerThread cloudDecodeThread = new HandlerThread("cloudDecodeThread");
    private ThreadPool mcloudThreadPool;
    public ICloudService icloudService = null;
    
    /**
     * Token that stands for '/' inside an album's mFolderName, so reqFileListAlbum turns "AXX0B"
     * into "A/B"; getServerDefine also tests for it as the prefix of a path segment.
     */
    public static final String CLOUD_FILESEPARATE_MARK = "XX0";
    public static final int MAX_LOAD_COUNT = 10;
    
    private static boolean gIsRunningOnMango = false;
    
    /**
     * Built lazily by getInstance and set back to null by destory, so the next getInstance builds
     * a fresh one.
     */
    private static CloudManager instance;
    
    public static final int TYPE_CLOUDAGENT_SUGARSYNC = 1002;
    public static final int TYPE_CLOUDAGENT_BAIDU = 1003;
    public static final int TYPE_CLOUDAGENT_MANGO = 1004;
    
    private static final String CLOUDAGENT_LOGIN_PACKAGE_BAIDU = "com.melrolia.cloudagent.baidulogin";
    private static final String CLOUDAGENT_LOGIN_PACKAGE_SUGARSYNC = "com.melrolia.cloudagent.sugarsync";
    private static final String CLOUDAGENT_LOGIN_PACKAGE_MANGO = "com.melrolia.cloudagent.mangologin";
    
    private static final String CLOUDAGENT_LOGIN_INTENT = "com.melrolia.cloudagent.RegisterStatus";
   
    /**
     * Preference key of the string set holding app IDs of accounts the user hid; getLoginServer
     * reads it and setAvailableServer replaces it.
     */
    private static final String KEY_HIDDEN_ACCOUNTS = "hidden_accounts";

    String m_strQuery_ID;
    String m_strQuery_SIZE;
    String m_strQuery_DISPLAY_NAME;
    String m_strQuery_DATA;
    String m_strQuery_MODIFY_DATE;
    String m_strQuery_MIME_TYPE;
    String strOrder;
    Uri m_uriQuery_URI;
    
	/**
	 * Both are written on the decode thread and by callers on other threads, hence volatile;
	 * mStopReqAlbum blocks the next sweep step and mCurAlbumIndex is where reqFilesInAllAlbum
	 * resumes.
	 */
	private volatile boolean mStopReqAlbum = false;
	private volatile int mCurAlbumIndex = 0;

    static {
        // hanlder thread for cloudAgent thumbnail decode;
        cloudDecodeThread.start();
    }

    /**
     * Binder stub the agent calls back into; its methods run on binder threads, so UI-side
     * follow-up goes through mCommonMsgHandler and slower work through mCloudDecodeHandler.
     */
    private ICloudServiceCallBack mCallback = new ICloudServiceCallBack.Stub() {
		
		// A RemoteException from the generated dispatch is printed and reported as an unhandled
		// transaction rather than thrown back to the agent; other exceptions still propagate.
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			boolean result = false;
			try {
				result = super.onTransact(code, data, reply, flags);
			} catch (RemoteException re) {
				re.printStackTrace();
				result = false;
			}
			return result;
		}

		// Cancel events are passed to every listener unchanged, with no handler message.
		@Override
		public void resDownloadcancel(String appid, int iState, int progress,
				String SourceFile, String TargetFile) throws RemoteException {
			Log.e(TAG, "resDownloadcancel");
			try {
			    // Snapshot taken under the lock lets listeners register or unregister during
			    // dispatch without a ConcurrentModificationException; an exception from one
			    // listener ends the loop, so later listeners miss that event.
			    Object[] listeners = castCallbacksToArray();
				for (int i = 0; i < listeners.length; i++) {
					((CallbackListener) listeners[i]).resDownloadcancel(appid,
							iState, progress, SourceFile, TargetFile);
				}// for
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void resUploadcancel(String appid, int iState, int progress,
				String SourceFile, String TargetFile) throws RemoteException {
			Log.e(TAG, "resUploadcancel");
			try {
			    Object[] listeners = castCallbacksToArray();
				for (int i = 0; i < listeners.length; i++) {
					Log.e(TAG, "resUploadcancel---start--"
							+ ((CallbackListener) listeners[i]));
					((CallbackListener) listeners[i]).resUploadcancel(appid,
							iState, progress, SourceFile, TargetFile);
					Log.e(TAG, "resUploadcancel---end--"
							+ ((CallbackListener) listeners[i]));
				}// for
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void resDownloadprogress(String appid, int iState, int progress,
				String SourceFile, String TargetFile) throws RemoteException {
			Log.e(TAG, "resDownloadprogress");
			try {
			    // Only active downloads into the Downloads directory count: iState 6 with a target
			    // under TEMP_OPENING_PATH and progress 40 posts MSG_COMMON_DOWNLOAD_PROGRESS with
			    // arg1 40, while the same event for another folder only reaches listeners.
			    if (iState == CLOUDAGENT_CLOUD_DOWNLOADING
            	        && TargetFile != null
            	        && TargetFile.startsWith(TEMP_OPENING_PATH)) {
                    if (mOpeningTmpPath.isEmpty()) {
                        mOpeningTmpPath = TargetFile;
                    }
                	Message msg = new Message();
                	msg.what = MSG_COMMON_DOWNLOAD_PROGRESS;
                	msg.arg1 = progress;
                	mCommonMsgHandler.sendMessage(msg);
                }
			    Object[] listeners = castCallbacksToArray();
				for (int i = 0; i < listeners.length; i++) {
					((CallbackListener) listeners[i]).resDownloadprogress(appid,
							iState, progress, SourceFile, TargetFile);
				}// for
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void resUploadprogress(String appid, int iState, int progress,
				String SourceFile, String TargetFile) throws RemoteException {
			Log.e(TAG, "resUploadprogress");
			try {
			    Object[] listeners = castCallbacksToArray();
				for (int i = 0; i < listeners.length; i++) {
					Log.e(TAG, "resUploadprogress---start--"
							+ ((CallbackListener) listeners[i]));
					((CallbackListener) listeners[i]).resUploadprogress(appid,
							iState, progress, SourceFile, TargetFile);
					Log.e(TAG, "resUploadprogress---end---"
							+ ((CallbackListener) listeners[i]));
				}// for
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void resShareLink(String appid, int iState, String strFullPath)
				throws RemoteException {
			Log.e(TAG, "resShareLink");
		}

		@Override
		public void resOpenFile(String appid, int iState, String strFileName,
				String strMIMEType) throws RemoteException {
			Log.e(TAG, "resOpenFile");
			try {
				// Failure posts only MSG_COMMON_OPEN_FAILED; listeners hear about an open only
				// when it succeeded.
				if (iState != CLOUDAGENT_SUCCESS) {
					mCommonMsgHandler.sendEmptyMessage(MSG_COMMON_OPEN_FAILED);
				} else {
					mCommonMsgHandler.sendEmptyMessage(MSG_COMMON_OPEN_SUCCESS);
					Object[] listeners = castCallbacksToArray();
					for (int i = 0; i < listeners.length; i++) {
						((CallbackListener) listeners[i]).resOpenFile(appid,
								iState, strFileName, strMIMEType);
					}// for
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void resUserInfo(String appid, String data)
				throws RemoteException {
			Log.e(TAG, "resUserInfo");
			try {
			    Object[] listeners = castCallbacksToArray();
				for (int i = 0; i < listeners.length; i++) {
					((CallbackListener) listeners[i]).resUserInfo(appid, data);
				}// for
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void resListFiles(String appid, int iStatus)
				throws RemoteException {
			Log.e(TAG, "resListFiles" + " iStatus=" + iStatus);
			try {
				dismissLoaderWaitDlg();
                // A null or empty appid skips both the listener calls and the dirty marking.
                if (!TextUtils.isEmpty(appid)) {
                    Object[] listeners = castCallbacksToArray();
                    for (int i = 0; i < listeners.length; i++) {
                        ((CallbackListener) listeners[i]).resListFiles(appid,
                                iStatus);
                    }// for

                    // On success the top cloud album set gets a fakeChange on its image notifier;
                    // a NullPointerException during this lookup is logged and swallowed, so
                    // listeners already called are unaffected.
                    if (iStatus == CLOUDAGENT_SUCCESS) {
                        if (appid != null && Gallery.sContext != null) {
                            ((Gallery) Gallery.sContext).getStateManager();
                            try {
                                DataManager dm = ((GalleryApp) Gallery.sContext
                                        .getApplication()).getDataManager();
                                MediaSet cloudAlbum = dm.getMediaSet(dm
                                        .getTopSetPath(DataManager.INCLUDE_CLOUD));
                                if (cloudAlbum instanceof CloudAlbumSet) {
                                    Log.i(TAG,
                                            "notify CloudAlbumSet Data is Dirty ");
                                    ((CloudAlbumSet) cloudAlbum).mNotifierImages
                                            .fakeChange();
                                }
                            } catch (NullPointerException e) {
                                Log.e(TAG, "Catch NullPointerException "+e);
                            }// try
                        }
                    }
                }//if
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void resCreateFolder(String appid, int iStatus,
				String strTargetName) throws RemoteException {
			Log.e(TAG, "resCreateFolder");
			try {
				// Only failure posts a message; a successful folder creation reaches listeners
				// alone.
				if (iStatus != CLOUDAGENT_SUCCESS) {
					mCommonMsgHandler.sendEmptyMessage(MSG_COMMON_CREATEFOLDER_FAILED);
				}
				Object[] listeners = castCallbacksToArray();
				for (int i = 0; i < listeners.length; i++) {
					((CallbackListener) listeners[i]).resCreateFolder(appid,
							iStatus, strTargetName);
				}// for
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void resRename(String appid, int iStatus, String strTargetName)
				throws RemoteException {
			Log.e(TAG, "resRename");
			try {
				// Failure is reported through the generic MSG_COMMON_OPERATION_FAILED; listeners
				// get every result.
				if (iStatus != CLOUDAGENT_SUCCESS) {
					mCommonMsgHandler.sendEmptyMessage(MSG_COMMON_OPERATION_FAILED);
				}
				Object[] listeners = castCallbacksToArray();
				for (int i = 0; i < listeners.length; i++) {
					((CallbackListener) listeners[i]).resRename(appid, iStatus,
							strTargetName);
				}// for
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void resThumbnailPath(String appid, int iStatus,
				String strFileName) throws RemoteException {
			Log.e(TAG, "resThumbnailPath");
			try {
				// Successful thumbnails go to the decode thread under a message code chosen by app
				// ID; an app ID matching neither constant skips that step, and listeners are
				// called for every result whatever the status.
				if (iStatus == CLOUDAGENT_SUCCESS && appid != null) {
					if (appid.equals(IDENTIFY_APPID_BAIDU)) {
						Message msg = new Message();
						msg.obj = strFileName;
						msg.what = MSG_COMMON_BAIDU_THUMBNAIL_SUCCESS;
						mCloudDecodeHandler.sendMessage(msg);
					} else if (appid.equals(IDENTIFY_APPID_SUGARSYNC)) {
						Message msg = new Message();
						msg.obj = strFileName;
						msg.what = MSG_COMMON_SUGARSYNC_THUMBNAIL_SUCCESS;
						mCloudDecodeHandler.sendMessage(msg);
					}
				}

                Object[] listeners = castCallbacksToArray();
				for (int i = 0; i < listeners.length; i++) {
					((CallbackListener) listeners[i]).resThumbnailPath(appid,
							iStatus, strFileName);
				}// for

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void resDelete(String appid, int iStatus)
				throws RemoteException {
			Log.e(TAG, "resDelete");
			try {
				// Both outcomes post a message, success as MSG_COMMON_DELETE_SUCCESS and failure
				// as MSG_COMMON_OPERATION_FAILED, before listeners run.
				if (iStatus == CLOUDAGENT_SUCCESS) {
					mCommonMsgHandler.sendEmptyMessage(MSG_COMMON_DELETE_SUCCESS);
					
				} else {
					mCommonMsgHandler.sendEmptyMessage(MSG_COMMON_OPERATION_FAILED);
				}
				Object[] listeners = castCallbacksToArray();
				for (int i = 0; i < listeners.length; i++) {
					((CallbackListener) listeners[i]).resDelete(appid, iStatus);
				}// for
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void resQuota(String appid, int iState, long usage, long limit)
				throws RemoteException {
			Log.e(TAG, "resQuota");
			try {
			    Object[] listeners = castCallbacksToArray();
				for (int i = 0; i < listeners.length; i++) {
					((CallbackListener) listeners[i]).resQuota(appid, iState,
							usage, limit);
				}// for
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void resDownloaded(String appid, int iState,
				String strTargetFileName) throws RemoteException {
			Log.e(TAG, "resDownloaded");
			try {
				// Only success posts MSG_COMMON_DOWNLOAD_SUCCESS; listeners see failures too.
				if (iState == CLOUDAGENT_SUCCESS) {
					mCommonMsgHandler.sendEmptyMessage(MSG_COMMON_DOWNLOAD_SUCCESS);
				}
				Object[] listeners = castCallbacksToArray();
				for (int i = 0; i < listeners.length; i++) {
					((CallbackListener) listeners[i]).resDownloaded(appid,
							iState, strTargetFileName);
				}// for
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void resUploaded(String appid, int iState,
				String strTargetFileName) throws RemoteException {
			Log.e(TAG, "resUploaded");

			Log.e(TAG, "uploaded" + " iState=" + iState
					+ " strTargetFileName=" + strTargetFileName);
			try {
				// Success triggers a root-folder refresh on the main handler and a debounced dirty
				// notice: removing any pending NOTIFY_ALL_DIRTY before posting again means uploads
				// finishing at 0, 1 and 2 seconds produce one notifyAllDirty at about 5 seconds.
				if (iState == CLOUDAGENT_SUCCESS) {
					mCommonMsgHandler.sendEmptyMessage(MSG_COMMON_UPLOAD_SUCCESS);// 上传成功后刷新cloudagent
					Log.e(TAG, "resUploaded---iState == 0--");
					mCloudDecodeHandler.removeMessages(NOTIFY_ALL_DIRTY);
					mCloudDecodeHandler.sendEmptyMessageDelayed(NOTIFY_ALL_DIRTY,3000);
				}
				Object[] listeners = castCallbacksToArray();
				for (int i = 0; i < listeners.length; i++) {
					Log.e(TAG, "resUploaded---start--"
							+ ((CallbackListener) listeners[i]));
					((CallbackListener) listeners[i]).resUploaded(appid,
							iState, strTargetFileName);
					Log.e(TAG, "resUploaded---end--"
							+ ((CallbackListener) listeners[i]));
				}// for
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void resMoveFile(String appid, int iStatus,
				String strTargetFileName) throws RemoteException {
		}

		@Override
		public void resCopyFile(String appid, int iStatus,
				String strTargetFileName) throws RemoteException {
		}

		@Override
		public void serverLoginout() throws RemoteException {
			Log.e(TAG, "serverLoginout");
			// The login change is handed to mCommonMsgHandler, which rebuilds the server caches
			// and informs both kinds of listener.
			mCommonMsgHandler.sendEmptyMessage(MSG_CLOUDAGENT_LOGIN_CHANGED);
		}
	};
    
	private CloudManager() {
		// Maps each cloud's set path, and paths one level below it, to that cloud's server ID.
		mMatcher.add("/cloud/_Baidu%", CLOUDSERVER_ID_BAIDU);  
		mMatcher.add("/cloud/_Baidu%/*", CLOUDSERVER_ID_BAIDU);  
		mMatcher.add("/cloud/_SugarSync%", CLOUDSERVER_ID_SUGARSYNC);  
		mMatcher.add("/cloud/_SugarSync%/*", CLOUDSERVER_ID_SUGARSYNC);  
	}

    /**
     * Created on first call under the instance lock; later calls return the same pool.
     */
    public synchronized ThreadPool getCloudThreadPool() {
        if (mcloudThreadPool == null) {
            mcloudThreadPool = new ThreadPool(6, 14);
        }
        return mcloudThreadPool;
    }
    
    /**
     * Static read of the current singleton's binder; null when there is no instance or no binder
     * set yet.
     */
    public static ICloudService getIcloudService() {
    	if (instance != null)
    		return instance.icloudService;
    	else
    		return null;
    }
    
    public void setIcloudService(ICloudService cloudsrv) {
    	this.icloudService = cloudsrv;
    }

    /**
     * When the binder is missing it asks CloudService to connect, but since startService is
     * asynchronous this call still returns null.
     */
    public static ICloudService getCloudServiceAndRequest() {
    	if (instance != null) {
    		if (instance.icloudService == null){
                instance.startCloudEngineViaCloudService();
            }
    		return instance.icloudService;
    	} else
    		return null;
    }
    
    private void startCloudEngineViaCloudService() {
        // Without Gallery.sContext nothing is started.
        if (null != Gallery.sContext) {
            Intent intent = new Intent();
            intent.setAction("com.melrolia.gallery.cloudalbum.app.CloudService.connectCloudengine");
            intent.setClass(Gallery.sContext, CloudService.class);
            Gallery.sContext.startService(intent);
        }
    }
    
    /**
     * Clears both registration flags without calling the agent, so the next regBaiduCallback and
     * regSugarSyncCallback register again.
     */
    public void resetRegisterStatus() {
    	this.mRegisterBaidu = false;
    	this.mRegisterSugerSync = false;
    	
    }

    /**
     * Returns null and builds nothing while GalleryUtils.checkCloudEngineExist() is false, so
     * every caller must handle a null manager; the check is repeated on each call until an
     * instance exists.
     */
    public static CloudManager getInstance() {
		if (null == instance) {
			if (!GalleryUtils.checkCloudEngineExist()) {
				return null;
			}
			instance = new CloudManager();
		}
		return instance;
	}
    
    /**
     * Unregisters callbacks (only if a binder is set), unbinds the given connection and drops the
     * singleton; the next getInstance builds an instance with no binder and no preferences.
     */
    public static void destory(Context Service, ServiceConnection connection) {
    	if (null != instance) {
    		instance.clearCloudValues();
    		instance.unBindCloudAgentService(Service, connection);
    		instance = null;
    	}
    }
    
    private void clearCloudValues() {
    	if (null != icloudService) {
    		Log.d(TAG, "unregCloudServerCallbacks");
    		unregCloudServerCallbacks();
    	}
    }
    
    /**
     * For each known server, authorization starts when the agent has no login account for its ID,
     * and the root folder listing is requested either way; clearing loginSvrList first makes the
     * next getLoginServer query the agent again.
     */
    public void doAuth() {
        try {
            loginSvrList = null;
            // The whole method shares one catch, so a null binder or a failing server stops the
            // remaining servers and skips the CloudService start below.
            ICloudService iCloudService = this.icloudService;
            for (int i = 0; i < CloudStoreInfo.cloudServers.length; i++) {
                int intid = CloudStoreInfo.cloudServers[i].getIntID();
                String app = CloudStoreInfo.cloudServers[i].getAppId();
                boolean hasLoginFlag = iCloudService.hasLoginAccount(intid);
                if (!hasLoginFlag)
                        iCloudService.doAuth(app, intid);

                reqFileListunderRootFolder(app, CloudStoreInfo.cloudServers[i]
                        .getRootDir());
            }

            // Asks CloudService for the account action; a null Gallery.sContext throws here and is
            // caught below.
            Intent intent = new Intent();
            intent.setAction("com.melrolia.gallery.cloudalbum.app.CloudService.getAcount");
            intent.setClass(Gallery.sContext, CloudService.class);
            Gallery.sContext.startService(intent);

            getCloudThreadPool();
            
		} catch (Exception e) {
			Log.e( TAG, "doAuth() Exception: " + e);
			e.printStackTrace();
		}
	}
    
    private CloudThumbObj saveCloudThumbnal(int iCloudId, String strThumbPath) {
        return null;
    }
    
    class CloudThumbObj {
        String filePath;
        Bitmap bitmap;
    }

    /**
     * Runs on cloudDecodeThread: thumbnail results, backup and account requests, the paced album
     * sweep and the debounced dirty notice all execute off the main thread.
     */
    public final Handler mCloudDecodeHandler = new Handler(
            cloudDecodeThread.getLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case MSG_COMMON_SUGARSYNC_THUMBNAIL_SUCCESS: {
                CloudThumbObj obj = saveCloudThumbnal(TYPE_CLOUDAGENT_SUGARSYNC,(String) msg.obj);
                if (obj != null && !TextUtils.isEmpty(obj.filePath)
                        && obj.bitmap != null) {
                    Message cloudThumbMsg = new Message();
                    cloudThumbMsg.obj = obj;
                    cloudThumbMsg.what = MSG_CLOUD_UPDATE_THUMBNAIL;
                    mCommonMsgHandler.sendMessage(cloudThumbMsg);
                }
                break;
            }
            case MSG_COMMON_BAIDU_THUMBNAIL_SUCCESS: {
                CloudThumbObj obj = saveCloudThumbnal(TYPE_CLOUDAGENT_BAIDU, (String) msg.obj);
                if (obj != null && !TextUtils.isEmpty(obj.filePath)
                        && obj.bitmap != null) {
                    Message cloudThumbMsg = new Message();
                    cloudThumbMsg.obj = obj;
                    cloudThumbMsg.what = MSG_CLOUD_UPDATE_THUMBNAIL;
                    mCommonMsgHandler.sendMessage(cloudThumbMsg);
                }
                break;
            }

            case RUN_SERVICE_REQUEST_BACKUP: {
                // msg.obj must be a Context; any other value leaves the message without effect.
                if (msg.obj != null && msg.obj instanceof Context) {
                    AutoBackup caService = AutoBackup
                            .getinstance((Context) msg.obj);
                    caService.requestBackUp();
                }
                break;
            }
            
            case RUN_SERVICE_GETACOUNT: {
                // Calls CloudClient.getDBUsernamePasswordToken for every known server with the
                // Context carried in msg.obj.
                if (msg.obj != null && msg.obj instanceof Context) {
                    int length = CloudStoreInfo.cloudServers.length;
                    for (int i = 0; i < length; i++) {
                        CloudClient.getDBUsernamePasswordToken((Context) msg.obj,CloudStoreInfo.cloudServers[i]);
                    }
                }
                break;
            }
            // Two forms: msg.obj set to a CloudAlbum requests only that album; msg.obj null runs
            // one step of the sweep over all cloud albums, with msg.arg1 as the album index.
            case REFREASH_PHOTO_INALBUM : 
                if (msg.obj != null) {
                    if(msg.obj instanceof CloudAlbum ){
                        CloudAlbum album = (CloudAlbum) msg.obj;
                        reqFileListAlbum(album);
                    }
                } else {
                    // Trace with 3 albums from index 0: request album 0, tmpindex becomes 1,
                    // mCurAlbumIndex 0, next step posted; step 1 leaves mCurAlbumIndex at 1; step
                    // 2 finds 3 not below 3 and resets it to 0, so mCurAlbumIndex holds the album
                    // just requested and a paused sweep resumes by repeating it.
                    int tmpindex = msg.arg1;
                    if (Gallery.sContext != null) {
                        DataManager dm = ((GalleryApp) Gallery.sContext
                                .getApplication()).getDataManager();
                        MediaSet cloudAlbums = dm.getMediaSet(dm
                                .getTopSetPath(DataManager.INCLUDE_CLOUD));
                        // A missing set, an index past the end or a missing context each end the
                        // sweep and reset the resume point to 0.
                        if (cloudAlbums == null) {
                            mCurAlbumIndex = 0;
                            break;
                        }
                        int tmpSize = cloudAlbums.getSubMediaSetCount();
                        if (tmpindex < tmpSize) {
                            MediaSet subMedia = cloudAlbums.getSubMediaSet(tmpindex);
                            if (subMedia != null && subMedia instanceof CloudAlbum) {
                                reqFileListAlbum((CloudAlbum)subMedia);
                            }
                            if (++tmpindex < tmpSize) {
                                mCurAlbumIndex = tmpindex - 1;
                                reqFilesInNextAlbum(tmpindex);
                            } else {
                                mCurAlbumIndex = 0;
                            }
                        } else {
                            mCurAlbumIndex = 0;
                        }
                    } else {
                        mCurAlbumIndex = 0;
                    }
                }
                break;
            case NOTIFY_ALL_DIRTY:
                // Debounced target of resUploaded, reached about 3 seconds after the last
                // successful upload.
                notifyAllDirty();
                break;

            }
        }
    };

    /**
     * Handler bound to the Looper of the thread that constructs the singleton, which therefore
     * must have one; it reacts to upload success, failed login, login changes and broadcast-driven
     * reloads.
     */
    public final Handler mCommonMsgHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case MSG_COMMON_UPLOAD_SUCCESS:
                refreshCloudAgent();
                break;
            case MSG_CLOUDAGENT_LOGIN_FAILED:
                dismissLoaderWaitDlg();
                break;
            case MSG_CLOUD_UPDATE_THUMBNAIL:
                if (msg.obj != null) {
                    CloudThumbObj obj = (CloudThumbObj) msg.obj;
                }
                break;
            case MSG_CLOUDAGENT_LOGIN_CHANGED:
                // reLoadServerStatus runs first so loginSvrList is rebuilt and non-null before the
                // token loop, and listeners then receive the fresh list.
                reLoadServerStatus();
                for (int i = 0; i < loginSvrList.size(); i++) {
                    CloudClient.getDBUsernamePasswordToken(Gallery.sContext,
                            loginSvrList.get(i));
                }
                for (LoginStatusCallback lsn : loginListeners) {
                    lsn.resLoginStatus(getLoginServer());
                }
                notifyListChanged();
                break;
            case MSG_COMMON_CLOUD_BR:
                // Same reload as a login change but without the token requests.
                reLoadServerStatusAndNotify();
                break;
            }
        }
    };
	
    private void unBindCloudAgentService(Context Service, ServiceConnection connection) {
        // Unbinds with the caller's Context and connection; the platform throws
        // IllegalArgumentException if that connection is not bound.
        Service.unbindService(connection);
	}
    
	public ICloudServiceCallBack getCloudServiceCallBack() {
		return mCallback;
	}
	
	/**
	 * Maps a TYPE_CLOUDAGENT_* value to its login package and reports whether that package is
	 * installed; an unknown type and a missing package both give false.
	 */
	public boolean checkSupportCloudLogin(Context context,int iCloud) {
		boolean exist = false;
		PackageManager mPackageManager = context.getPackageManager();
		String mServername = null;
		switch (iCloud) {
		case TYPE_CLOUDAGENT_BAIDU:
			mServername = CLOUDAGENT_LOGIN_PACKAGE_BAIDU;
			break;
		case TYPE_CLOUDAGENT_SUGARSYNC:
			mServername = CLOUDAGENT_LOGIN_PACKAGE_SUGARSYNC;
			break;
		case TYPE_CLOUDAGENT_MANGO:
			mServername = CLOUDAGENT_LOGIN_PACKAGE_MANGO;
			break;
		default:
			Log.e(TAG, "Error Cloud Item");
			return exist;
		}

		try {
			mPackageManager.getPackageInfo(mServername,
					PackageManager.GET_ACTIVITIES);
			exist = true;
		} catch (PackageManager.NameNotFoundException nfe) {
			Log.w(TAG, "NameNotFoundException" + nfe.toString());
		}
		return exist;
	}

    /**
     * Registers mCallback once under IDENTIFY_APPID_BAIDU; without a binder nothing happens and
     * the flag stays false.
     */
    public void regBaiduCallback() {
    	if (!mRegisterBaidu){
    		if(null != icloudService) {
        		try{
        			icloudService.registerCallback(IDENTIFY_APPID_BAIDU, getCloudServiceCallBack());
        			mRegisterBaidu = true;
        		} catch (RemoteException e) {
        			Log.e(TAG, "regBaiduCallBack Exp: [" + e.getMessage() + "]");
        		}
        	}
    	}
    }
    
    private void unregBaiduCallback() {
    	// The flag is cleared only when the agent accepted the unregister, so a failed attempt can
    	// be repeated.
    	if (mRegisterBaidu){
    		if(null != icloudService) {
        		try{
        			icloudService.unregisterCallback(IDENTIFY_APPID_BAIDU, getCloudServiceCallBack());
        			mRegisterBaidu = false;
        		} catch (RemoteException e) {
        			Log.e(TAG, "unregBaiduCallBack Exp: [" + e.getMessage() + "]");
        		}
        	} 
    	}
    }
    
    public void regSugarSyncCallback() {
    	// Same one-time registration under IDENTIFY_APPID_SUGARSYNC; the same mCallback object
    	// serves both app IDs.
    	if (!mRegisterSugerSync){
    		if(null != icloudService) {
        		try{
        			icloudService.registerCallback(IDENTIFY_APPID_SUGARSYNC, getCloudServiceCallBack());
        			mRegisterSugerSync = true;
        		} catch (RemoteException e) {
        			Log.e(TAG, "regSugarSyncCallBack Exp: [" + e.getMessage() + "]");
        		}
        	}
    	}
    }
    
    private void unregSugarSyncCallback() {
    	if (mRegisterSugerSync) {
    		if(null != icloudService) {
        		try{
        			icloudService.unregisterCallback(IDENTIFY_APPID_SUGARSYNC, getCloudServiceCallBack());
        			mRegisterSugerSync = false;
        		} catch (RemoteException e) {
        			Log.e(TAG, "unregSugarSyncCallBack Exp: [" + e.getMessage() + "]");
        		}
        	} 
    	}
    }
    
    private void unregCloudServerCallbacks() {
    	// Reached from clearCloudValues during destory; each step is skipped when its flag shows
    	// no registration.
    	Log.i(TAG, "unregCloudServerCallbacks");
    	unregBaiduCallback();
    	unregSugarSyncCallback();
    }
    
    /**
     * Listeners that mCallback calls; the register, unregister and snapshot methods all hold the
     * instance lock while touching it.
     */
    List<CallbackListener> mCallbackListeners = new ArrayList<CallbackListener>();

	public void registCallbackListener(CallbackListener listener) {
		// Null throws NullPointerException; adding a listener already present does nothing.
		if (listener == null)
			throw new NullPointerException();
		synchronized (this) {
			if (!mCallbackListeners.contains(listener)) {
				mCallbackListeners.add(listener);
			}
		}
	}

	public void unregistCallbackListener(CallbackListener listener) {
		if (listener == null)
			throw new NullPointerException();
		synchronized (this) {
			if (mCallbackListeners.contains(listener)) {
				mCallbackListeners.remove(listener);
			}
		}
	}

	/**
	 * Copy made under the lock so dispatch runs outside it; entries are CallbackListener objects
	 * typed as Object.
	 */
	public Object[] castCallbacksToArray() {
		synchronized (this) {
			return mCallbackListeners.toArray();
		}
	}

	/**
	 * Returns the backing list itself, so changes made through it skip the lock and the null and
	 * duplicate checks.
	 */
	public List<CallbackListener> getCallbackList() {
		return mCallbackListeners;
	}
	

	/**
	 * Every hook has an empty body, so subclasses override only the results they need; mCallback
	 * does not forward serverLoginout or any connection state to these listeners.
	 */
	public abstract static class CallbackListener {
		public void resConnected(boolean isConnected) {
		}

		public void resUserInfo(String appid, String data) {
		}

		public void resListFiles(String appid, int iStatus) {
		}

		public void resOpenFile(String appid, int iState, String strFileName,
				String strMIMEType) {
		}

		public void resDownloaded(String appid, int iState,
				String strTargetFileName) {
		}

		public void resUploaded(String appid, int iState,
				String strTargetFileName) {
		}

		public void resCreateFolder(String appid, int iStatus,
				String strTargetFileName) {
		}

		public void resRename(String appid, int iStatus, String strTargetFileName) {
		}

		public void resDelete(String appid, int iStatus) {
		}

		public void resThumbnailPath(String appid, int iStatus, String strFileName) {
        }
        
        public void resDownloadprogress(String appid, int iState, int progress,
                String SourceFile, String TargetFile) {
        }

        public void resUploadprogress(String appid, int iState, int progress,
                String SourceFile, String TargetFile) {
        }
        
        public void resDownloadcancel(String appid, int iState, int progress,
                String SourceFile, String TargetFile) {
        }
        
        public void resUploadcancel(String appid, int iState, int progress,
                String SourceFile, String TargetFile) {
        }
        
        public void resShareLink(String appid, int iState, String strFullPath) {
        }
        
        public void resQuota(String appid, int iState, long usage, long limit) {
        }

        public void serverLoginout() {
        }
	}
	
	private void initLoaderWaitDlg() {
    }
	
	private void showLoaderWaitDlg() {
	}
	
	private void dismissLoaderWaitDlg() {
	}

	/**
	 * Requests the root folder listing of every visible logged-in server; a RemoteException for
	 * one server stops the rest.
	 */
	public void refreshCloudAgent() {
        if (null != icloudService) {
            Log.i(TAG, "----refreshCloudAgent");
            try {
                List<CloudStoreInfo.CloudServer> tmpList = getAvailableServer();
                for (int i = 0; i < tmpList.size(); i++) {
                    CloudStoreInfo.CloudServer tempSvr = tmpList.get(i);
                    icloudService.reqFileList(tempSvr.getAppId(),
                            tempSvr.getRootDir());
                }

            } catch (RemoteException e) {
                Log.e(TAG, "", e);
            }
        }
	}
	
    /**
     * The server comes from the image's gallery path while strPath is the cloud path sent to the
     * agent; the result arrives in resThumbnailPath, and THUMB_W and THUMB_H pass through
     * unchanged.
     */
    public void reqThumbnail(CloudImage img, String strPath,
            final int THUMB_W, final int THUMB_H) {
        if (null != icloudService) {
            CloudStoreInfo.CloudServer serInfo = getServerDefine(img.getPath());

            if (serInfo == null) {
                return;
            }
            try {
                icloudService.reqThumbnail(serInfo.getAppId(), strPath, THUMB_W,
                        THUMB_H);
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "" + e);
            }
        }
    }
    
	/**
	 * Runs on the decode thread; setupResFileCallback runs before the request is sent so its setup
	 * is in place before any reply, and a path matching no server sends nothing.
	 */
	private void reqFileListAlbum(CloudAlbum album) {
		if(icloudService!= null) {
			Log.i(TAG, "reqFileListAlbum");
            CloudStoreInfo.CloudServer serInfo = getServerDefine(album.getPath());
            if (serInfo != null) {
                String imageUnderFolderStr = album.mFolderName.replace(
                        CLOUD_FILESEPARATE_MARK, "/");
                album.setupResFileCallback();
                try {
                    icloudService.reqFileList(serInfo.getAppId(),
                            imageUnderFolderStr);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Log.e(TAG, "" + e);
                }
            }
		}
	}

	/**
	 * Starts or resumes the sweep at mCurAlbumIndex after 600 ms, first dropping any pending sweep
	 * step or single-album request so only one chain runs.
	 */
	public void reqFilesInAllAlbum() {
		mCloudDecodeHandler.removeMessages(REFREASH_PHOTO_INALBUM);
		mStopReqAlbum = false;
		Message msg = mCloudDecodeHandler.obtainMessage();
		msg.what = REFREASH_PHOTO_INALBUM;
		msg.arg1 = mCurAlbumIndex;
		mCloudDecodeHandler.sendMessageDelayed(msg, 600);
	}
	
    private void reqFilesInNextAlbum(int index) {
		// Next step follows 700 ms later unless pauseReqFilesInAllAlbum has set the stop flag.
		if (!mStopReqAlbum) {
			Message msg = mCloudDecodeHandler.obtainMessage();
			msg.what = REFREASH_PHOTO_INALBUM;
			msg.arg1 = index;
            Log.i(TAG, "reqFilesInNextAlbum--index=" + index);
			mCloudDecodeHandler.sendMessageDelayed(msg, 700);
		}
	}
    
	/**
	 * Cancels the pending step and stops the step in progress from posting another; mCurAlbumIndex
	 * is kept for resuming.
	 */
	public void pauseReqFilesInAllAlbum() {
		mCloudDecodeHandler.removeMessages(REFREASH_PHOTO_INALBUM);
		mStopReqAlbum = true;
	}

	/**
	 * Single-album refresh after 1000 ms; removing pending REFREASH_PHOTO_INALBUM messages
	 * debounces repeated calls but also cancels a pending sweep step, and the sweep continues only
	 * when reqFilesInAllAlbum is called again.
	 */
	public void reqFileList(CloudAlbum album) {
		mCloudDecodeHandler.removeMessages(REFREASH_PHOTO_INALBUM);
		Message msg = mCloudDecodeHandler.obtainMessage();
		msg.what = REFREASH_PHOTO_INALBUM;
		msg.obj = album;
		mCloudDecodeHandler.sendMessageDelayed(msg, 1000);
	}
    
    /**
     * Server is an app ID; without a binder nothing is sent, and a RemoteException is only
     * printed.
     */
    public void reqFileListunderRootFolder(String Server, String rootdir) {
        if (icloudService != null) {
            try {
                icloudService.reqFileList(Server, rootdir);
            } catch (RemoteException e) {

                e.printStackTrace();
            }
        }
    }
	
	/**
	 * The server is picked from the image's gallery path while strCloudPath is sent; the outcome
	 * arrives in resOpenFile.
	 */
	public void reqOpenFile(CloudImage img, String strCloudPath) {
        if (icloudService != null) {
            CloudStoreInfo.CloudServer serInfo = getServerDefine(img.getPath());

            if (serInfo == null) {
                return;
            }
            try {
                icloudService.reqOpenFile(serInfo.getAppId(), strCloudPath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

    }
	
    /**
     * Both paths go to the agent unchanged; the server is chosen from strOriPath, and failure
     * comes back as MSG_COMMON_OPERATION_FAILED.
     */
    public void reqRename(String strOriPath, String newPath) {
        if (null != icloudService) {
            CloudStoreInfo.CloudServer serInfo = getServerDefine(strOriPath);
            if (serInfo == null) {
                return;
            }
            try {
                icloudService.reqRename(serInfo.getAppId(), strOriPath, newPath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
	
    /**
     * A path whose segments match no server returns without a request; the outcome arrives in
     * resDelete.
     */
    public void reqDelete(String path) {
        if (null != icloudService ) {
            Log.d(TAG, "path = " + path);
            CloudStoreInfo.CloudServer serInfo = getServerDefine(path);
            if (serInfo == null) {
                return;
            }
            try {
                icloudService.reqDelete(serInfo.getAppId(), path);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    PathMatcher mMatcher = new PathMatcher();
    /**
     * Lazy caches where null means rebuild on next read; avaliableSvrList is the visible subset of
     * loginSvrList.
     */
    List<CloudStoreInfo.CloudServer> loginSvrList = null;
    List<CloudStoreInfo.CloudServer> avaliableSvrList = null;
	
    /**
     * Return login server  
     */
    public synchronized List<CloudStoreInfo.CloudServer> getLoginServer() {
        // Built once per reset: the agent is asked, per known server, whether an account is logged
        // in, and each match whose app ID is in the hidden set is marked invisible; a
        // RemoteException skips only that server.
        if(loginSvrList == null) {
            loginSvrList = new ArrayList<CloudStoreInfo.CloudServer>();
            // Without preferences or binder it starts CloudService and caches an empty list, which
            // later calls keep returning until reLoadServerStatus clears it.
            if (mPreference == null || icloudService == null){
                startCloudEngineViaCloudService();
                return loginSvrList;
            }
            // Null when the key was never written, in which case no account is hidden.
            Set<String> mHidderAccounts = mPreference.getStringSet(KEY_HIDDEN_ACCOUNTS, null);
            for( int i =0; i<CloudStoreInfo.cloudServers.length; i++) {
                Log.i(TAG, "check loginstate" + CloudStoreInfo.cloudServers[i].getAppId());
                try {
                    if (icloudService.hasLoginAccount(CloudStoreInfo.cloudServers[i].getIntID())) {
                        loginSvrList.add(CloudStoreInfo.cloudServers[i]);
                        int size = loginSvrList.size();
                        Log.i(TAG, "loginSvrList.get("+(size - 1)+")" + ".getVisible():" + loginSvrList.get(size - 1).getVisible());
                        //update visible
                        if(mHidderAccounts != null){
                            String appId = loginSvrList.get(size - 1).getAppId();
                            Log.i(TAG, "loginSvrList.get("+(size - 1)+")" + ".getAppId():" + loginSvrList.get(size - 1).getAppId());
                            if(mHidderAccounts.contains(appId)){
                                loginSvrList.get(size - 1).setVisible(false);
                            }
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Log.i(TAG, "check loginstate=" + e.getMessage());
                }
            }
        }
        return loginSvrList;
    }
    
    /**
     * Return account after it check by user at setting. 
     */
    public synchronized List<CloudStoreInfo.CloudServer> getAvailableServer() {
        // Filters loginSvrList by getVisible, building it first if needed; two logged-in servers
        // with one hidden give a one-element list.
        if (avaliableSvrList == null) {
            if (loginSvrList == null) {
                getLoginServer();
            }
            avaliableSvrList = new ArrayList<CloudStoreInfo.CloudServer>();
            for (int i = 0; i < loginSvrList.size(); i++) {
                if (loginSvrList.get(i).getVisible() == true){
                    avaliableSvrList.add(loginSvrList.get(i));
                }
            }
        }
        return avaliableSvrList;
    }
    
    /**
     * Clears and rebuilds both caches, login list first so the visible list comes from fresh login
     * state.
     */
    private synchronized void reLoadServerStatus() {
        loginSvrList = null;
        getLoginServer();
        avaliableSvrList = null;
        getAvailableServer();
    }
    
    public void reLoadServerStatusAndNotify() {
        reLoadServerStatus();
        // Listeners receive the same cached list instance that getLoginServer returns.
        for(LoginStatusCallback lsn:loginListeners) {
            lsn.resLoginStatus(getLoginServer());
        }
        notifyListChanged();
    }
    
    /**
     * Precondition: both caches and mPreference exist, and list is index-aligned with
     * loginSvrList, since entry i of list sets the visibility of entry i of loginSvrList. The
     * stored hidden set is replaced, not merged, by the app IDs found invisible in list, and
     * commit writes it synchronously.
     */
    public void setAvailableServer(List<CloudStoreInfo.CloudServer> list) {
        HashSet<String> mHiddenAccounts = new HashSet<String>();
        avaliableSvrList.clear();
        for (int i = 0; i < list.size(); i++) {
            loginSvrList.get(i).setVisible(list.get(i).getVisible());
            if (list.get(i).getVisible() == true) {
                avaliableSvrList.add(loginSvrList.get(i));
            } else {
                mHiddenAccounts.add((list.get(i).getAppId()));
            }
        }
        mPreference.edit().putStringSet(KEY_HIDDEN_ACCOUNTS, mHiddenAccounts).commit();
        notifyListChanged();
    }

	/**
	 * Splitting "/cloud/XX0Baidu..." on '/' gives segment 2 starting with "XX0Baidu", so
	 * CLOUDSERVER_ID_BAIDU is chosen; if segment 2 matches neither prefix, segment 1 is tested, so
	 * "/Baidu/x" gives the same ID. The path needs at least three segments or indexing throws, and
	 * an ID matching no known server returns null.
	 */
	public CloudStoreInfo.CloudServer getServerDefine(Path path) {
	    int srvId = -1;
        String[] pathStr = path.toString().split("/");
        if (pathStr[2].startsWith("XX0Baidu")) {
            srvId = CLOUDSERVER_ID_BAIDU;
        }
        if (pathStr[2].startsWith("XX0SugarSync")) {
            srvId = CLOUDSERVER_ID_SUGARSYNC;
        }
        if (srvId == -1) {
            if (pathStr[1].startsWith("Baidu")) {
                srvId = CLOUDSERVER_ID_BAIDU;
            }
            if (pathStr[1].startsWith("SugarSync")) {
                srvId = CLOUDSERVER_ID_SUGARSYNC;
            }
        }
        for(int i =0; i<CloudStoreInfo.cloudServers.length; i++) {
            if(CloudStoreInfo.cloudServers[i].getIntID() == srvId) {
                return CloudStoreInfo.cloudServers[i];
            }           
        }
        return null;
    }
	
    /**
     * String form of the same rule with the segments logged; reqRename, reqDelete and
     * reqCreateFolder pick their server through it.
     */
    public CloudStoreInfo.CloudServer getServerDefine(String strpath) {
        int srvId = -1;
        Log.d(TAG, "strpath = " + strpath);
        String[] pathStr = strpath.split("/");
        for (int i = 0; i < pathStr.length; i++) {
            Log.d(TAG, "pathStr[" + i + "] = " + pathStr[i]);
        }
        if (pathStr[2].startsWith("XX0Baidu")) {
            srvId = CLOUDSERVER_ID_BAIDU;
        }
        if (pathStr[2].startsWith("XX0SugarSync")) {
            srvId = CLOUDSERVER_ID_SUGARSYNC;
        }
        if (srvId == -1) {
            if (pathStr[1].startsWith("Baidu")) {
                srvId = CLOUDSERVER_ID_BAIDU;
            }
            if (pathStr[1].startsWith("SugarSync")) {
                srvId = CLOUDSERVER_ID_SUGARSYNC;
            }
        }
        Log.d(TAG, "pathStr[1] = " + pathStr[1] + ";srvId = " + srvId);
        for (int i = 0; i < CloudStoreInfo.cloudServers.length; i++) {
            if (CloudStoreInfo.cloudServers[i].getIntID() == srvId) {
                return CloudStoreInfo.cloudServers[i];
            }
        }
        return null;
    }
	
    /**
     * The server is taken from strOriPath, but only newPath is sent; only failure produces a
     * handler message, through resCreateFolder.
     */
    public void reqCreateFolder(String strOriPath, String newPath) {
        if (icloudService != null) {
            CloudStoreInfo.CloudServer serInfo = getServerDefine(strOriPath);
            if (serInfo == null) {
                return;
            }
            try {
                icloudService.reqCreateFolder(serInfo.getAppId(), newPath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Opens a private preference file named after the package, so package a.b gives
     * a.b_preferences_cloudserver; getLoginServer returns an empty list until this has run.
     */
    public void initSharePreference(Context context) {
        String mPref = context.getPackageName() + "_preferences_cloudserver";
        mPreference = context.getSharedPreferences(mPref, Context.MODE_PRIVATE);
    }
    
    public interface LoginStatusCallback {
        public void resLoginStatus(List<CloudStoreInfo.CloudServer> list);
    }
    
    public void addLoginListener(LoginStatusCallback callback) {
        // Duplicates are ignored by an equals check; listeners are called from mCommonMsgHandler's
        // thread or from whoever calls reLoadServerStatusAndNotify.
        if ( !loginListeners.contains(callback)) {
            loginListeners.add(callback);
        }
    }
    
    public void rmLoginListener(LoginStatusCallback callback) {
        if ( loginListeners.contains(callback)) {
            loginListeners.remove(callback);
        }
    }
    
    public interface CloudAccountsListChangeListener {
        public void onListChanged();
    }
    
    private List<CloudAccountsListChangeListener> mAvailableListLsn = new ArrayList<CloudAccountsListChangeListener>();
    public void addListChangeListener(CloudAccountsListChangeListener lsn){
        // Null is ignored, but there is no duplicate check, so a listener added twice is told
        // twice per change.
        if (lsn != null) {
            mAvailableListLsn.add(lsn);
        }
    }
    
    public void removeListChangeListener(CloudAccountsListChangeListener lsn){
        if (lsn != null) {
            mAvailableListLsn.remove(lsn);
        }
    }
    
    private void notifyListChanged() {
        // Called after login reloads and after setAvailableServer changes the visible set.
        if (mAvailableListLsn.size() > 0) {
            for (CloudAccountsListChangeListener lsn : mAvailableListLsn) {
                lsn.onListChanged();
            }
        }
    }
    
    public void reqQuota(String appId) {
        Log.d(TAG, "reqQuota");
        // Needs a non-null appId and binder; the answer comes back through resQuota.
        if (appId != null && icloudService != null) {
            try {
                icloudService.reqQuota(appId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Marks each CloudAlbum under the top cloud set dirty, then calls fakeChange on the set's
     * image notifier; without Gallery.sContext it does nothing.
     */
    public void notifyAllDirty() {
        Log.i(TAG, "notifyAllDirty");
        if (Gallery.sContext != null) {
            DataManager dm = ((GalleryApp) Gallery.sContext.getApplication())
                    .getDataManager();
            MediaSet cloudAlbumset = dm.getMediaSet(dm
                    .getTopSetPath(DataManager.INCLUDE_CLOUD));
            int count = cloudAlbumset.getSubMediaSetCount();
            for (int i = 0; i < count; i++) {
                MediaSet subitem = cloudAlbumset.getSubMediaSet(i);
                if (subitem instanceof CloudAlbum) {
                    ((CloudAlbum) subitem).notifyDataDirty();
                }
            }
            if (cloudAlbumset instanceof CloudAlbumSet) {
                ((CloudAlbumSet) cloudAlbumset).mNotifierImages.fakeChange();
            }
        }
    }
}
