/*
 * Runs a background service that uploads queued images to a cloud service one at a time, driven by
 * rows of an upload table in a content provider. Every change under the upload URI fires a
 * ContentObserver, which is coalesced into one TIMEUP message that starts an asynchronous query
 * for pending rows. The query result rebuilds mUploadList and mUploadNum, and executeUpload acts
 * only on the head row according to its status. Starting an upload sends the cloud request from a
 * new thread, and the MyCallbackListener callbacks write completion, progress or cancellation back
 * to the table, which triggers the next query; the loop ends when a query finds no rows and the
 * service stops itself. mUploadingItem and mTranslating are shared by the query path, the upload
 * thread and the callbacks, while one notification tracks the pending count.
 */
package com.melrolia.gallery.cloudalbum.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.melrolia.cloudagent.service.ICloudService;
import com.melrolia.gallery.R;
import com.melrolia.gallery.cloudalbum.CloudManager;
import com.melrolia.gallery.cloudalbum.data.UploadData;
import com.melrolia.gallery.cloudalbum.provider.CloudAlbumContract;
import com.melrolia.gallery.cloudalbum.provider.CloudAlbumHelper;
import com.melrolia.gallery.cloudalbum.util.CloudUtils;

import java.util.ArrayList;

public class UploadService extends Service {
    private static final String TAG = "UploadService";
    private static final boolean DBG = true;
    public static final int UPLOAD_NOTIFICATION_ID = 325;
    public static final String ACTION_INIT = "action_init";
    /**
     * Message code for myHandler; sentExecSignal removes any pending one before sending, so a
     * burst of table changes collapses into a single re-query.
     */
    private static final int TIMEUP = 257;
    /**
     * Built with the no-argument Handler constructor in a field initializer, so it runs on the
     * looper of the thread that constructs the service, and the pending-row query is started from
     * that thread.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch( msg.what ) {
            case TIMEUP:
                Log.i( TAG, "it is real to exec uploading" );
                initUploadList();
                break;
            default:
                break;
            }
            super.handleMessage( msg );
        }
    };
    private Context mContext;
    private UploadDownloadFragment mUploadFragment;
    /**
     * Created in onCreate; the cloud callbacks post their database writes to it so those writes
     * run on this thread rather than on the thread the callback arrives on.
     */
    private Handler mHandler;
    /**
     * Set only when still null and cleared in onDestroy; getInstance and the binder both return
     * it, so callers get null once the service is destroyed.
     */
    private static UploadService sMe = null;
    public static int sDeleteType = -1;
    public static boolean sIsFinished = false;
    /**
     * Incremented by each upload thread as it starts; a thread compares its captured id after its
     * request to tell whether a newer upload thread began meanwhile.
     */
    private int mCurrentThreadId = -1;
    // manager connect to cloud service
    private CloudManager mCloudManager = null;
    private ICloudService mCloudService = null;
    private MyCallbackListener myCallbackListener = null;

    /**
     * Token passed to startQuery; onQueryComplete acts only on this token.
     */
    private static final int TOKEN_QUERY_GROUP_UPLOAD_LIST = 101;
    // manage notification bar
    private Notification noti = null;
    /**
     * Number of rows matched by the last query, lowered on cancel and on completion; it drives the
     * count shown in the notification.
     */
    private int mUploadNum = 0;
    /**
     * Last positive count shown, so updateNotify posts exactly one "uploaded" notice when the
     * count falls to zero.
     */
    private int mLastUploadNum = 0;

    /**
     * Returned by onBind; getService hands back the static instance rather than the enclosing
     * object, so it yields null after onDestroy.
     */
    public class UploadDownloadBinder extends Binder {
        public UploadService getService() {
            return UploadService.getInstance();
        }
    }

    private boolean mTranslating = false;
    private final IBinder mBinder = new UploadDownloadBinder();

    // manager query db for upload items
    QueryHandler mQueryHandler;
    /**
     * Rebuilt from scratch on each query result; mUploadingItem is its head while executeUpload
     * works on it, and every callback matches incoming results against it by app id.
     */
    ArrayList<UploadData> mUploadList = new ArrayList<UploadData>();
    UploadData mUploadingItem;
    UploadObserver mUploadObserver;

    /**
     * Fed by resUploadprogress; progress is written to the item and the database only while a
     * listener is set.
     */
    UploadProgressListener mUploadProgress;

    public interface UploadProgressListener {
        void onUploadProgress(int progress);
    }

    public void setOnUploadProgressListener(UploadProgressListener progress) {
        mUploadProgress = progress;
    }

    /**
     * If mCloudService comes back null, waiting items are not started until resConnected supplies
     * the service and triggers a new query.
     */
    private void initUploadService() {
        mCloudManager = CloudManager.getInstance();
        mCloudService = CloudManager.getCloudServiceAndRequest();
        if (myCallbackListener == null) {
            myCallbackListener = new MyCallbackListener();
        }

        if (mCloudManager != null) {
            // A registration failure is only printed, leaving the service running without cloud
            // callbacks.
            try {
                mCloudManager.registCallbackListener(myCallbackListener);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (DBG) {
            Log.i(TAG, "UploadService onCreate()");
        }

        mContext = this;
        mHandler = new Handler();
        if (sMe == null) {
            sMe = this;
        }

        mQueryHandler = new QueryHandler(mContext);
        // The observer covers the upload base URI and its descendants, so every later write to the
        // upload table schedules a re-query.
        if (mUploadObserver == null) {
            mUploadObserver = new UploadObserver(new Handler());
            mUploadObserver.startObserving();
        }
        initUploadService();

        // Runs the first query at once instead of waiting for a table change.
        startUpload();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DBG) {
            Log.i(TAG, "UploadDownloadService onStartCommand()");
        }
        String action = null;
        if (intent != null) {
            action = intent.getAction();
            if (action != null && action.equals(ACTION_INIT)) {
                if (DBG) {
                    Log.i(TAG, "UploadDownloadService ACTION_INIT");
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, in which case
        // onStartCommand may receive a null intent, hence the null check above; ACTION_INIT only
        // logs because onCreate already began the work.
        return START_STICKY;
    }

    public void setUploadFragment(UploadDownloadFragment ufragment) {
        mUploadFragment = ufragment;
    }

    /**
     * Public entry that re-runs the pending-row query; the result arrives later in
     * onQueryComplete.
     */
    public void startUpload() {
        if(DBG) {
            Log.i(TAG, "UploadService startUpload()");
        }
        
        initUploadList();
    }

    private void initUploadList() {
        Log.w( TAG, "initUploadList" );
        
        Uri uri = CloudAlbumContract.URI_UPLOAD_BASE;
        // Selects rows with which_group = '0', is_group = '0' and status != '1'; rows that
        // resUploadcancel marks with status 1 drop out, as do finished rows once case 3 moves them
        // to group 1.
        StringBuilder whereUpload = new StringBuilder();
        whereUpload.append(CloudAlbumContract.UploadTable.COLUMN_WHICH_GROUP);
        whereUpload.append(" = '");
        whereUpload.append(0);
        whereUpload.append("'");
        whereUpload.append(" and ");
        whereUpload.append(CloudAlbumContract.UploadTable.COLUMN_IS_GROUP);
        whereUpload.append(" = '");
        whereUpload.append(0);
        whereUpload.append("'");
        whereUpload.append(" and ");
        whereUpload.append(CloudAlbumContract.UploadTable.COLUMN_STATUS);
        whereUpload.append(" != '");
        whereUpload.append(1);
        whereUpload.append("'");
        
        // No sort order is given, so the head item is whichever row the provider returns first.
        mQueryHandler.startQuery(TOKEN_QUERY_GROUP_UPLOAD_LIST, null, uri, null, whereUpload.toString(), null, null);
    }

    /**
     * Uses the current item's own key, so the key check in the other overload always passes.
     */
    public void cancelCurrentUploadItem() {
        if (mUploadingItem == null) {
            Log.e(TAG, "mUploadingItem is null in cancelCurrentUploadItem()");
            return;
        }

        cancelCurrentUploadItem(mUploadingItem.getSyncKey());
    }

    /**
     * The key must be non-null; a key that differs from the current item's sync key is ignored, so
     * only the in-flight item can be cancelled this way.
     */
    public void cancelCurrentUploadItem(String syncKeyToCancel) {
        if (mUploadingItem == null) {
            Log.e(TAG, "mUploadingItem is null in cancelCurrentUploadItem(String syncKey)");
            return;
        }

        if (syncKeyToCancel.equals(mUploadingItem.getSyncKey())) {
            Log.w( TAG, "cancel current item" );
            if (DBG) {
                Log.w( TAG, "cancelCurrentUploadItem::mCloudService=" + mCloudService );
            }
            if( mCloudService != null ) {
                // If the cancel request throws, the finally block still clears mTranslating, but
                // the return skips the count and notification update.
                try {
                    mCloudService.reqCancelUpload( mUploadingItem.getUploadAppId(), mUploadingItem.getCloudPath() );
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                } finally {
                    mTranslating = false;
                }
            }
            
            // Decrement clamped at zero, also reached when mCloudService is null; with mUploadNum
            // 1 the count becomes 0 and the notification is removed, with 3 it becomes 2 and the
            // text is redrawn.
            mUploadNum --;
            if( mUploadNum < 0 ) mUploadNum = 0;
            if( mUploadNum == 0 ){
                cancelNotify();
            } else {
                updateNotify();
            }
        }
    }

    /**
     * Acts only on the head of mUploadList; later items wait for later query rounds, each
     * triggered by a table change that this method or a callback causes.
     */
    private void executeUpload() {
        if (DBG) {
            for (int index = 0; index < mUploadList.size(); index++) {
                UploadData data = mUploadList.get(index);
                StringBuilder temp = new StringBuilder();
                temp.append(data.getSyncKey());
                temp.append("\n");
                temp.append(data.getLocalPath());
                temp.append("\n");
                temp.append(data.getCloudPath());
                temp.append("\n");
                temp.append(data.isGroup());
                temp.append("\n");
                temp.append(data.getGroup());
                temp.append("\n");
                temp.append(data.getUploadProgerss());
                temp.append("\n");
                temp.append(data.getUploadStatus());
                temp.append("\n");
                temp.append(data.getUploadAppId());
                temp.append("\n");
                temp.append("***********************");
                Log.i(TAG, temp.toString());
            }
        }

        // Set Uploading item to null
        mUploadingItem = null;
        // Clearing mUploadingItem first means the paused branch leaves no current item, so every
        // callback returns early until a later round picks a head again.
        if (CloudUtils.getUploadPreStatus(mContext) == true) {
            if (DBG) {
                Log.w(TAG, "menu set stopped");
            }
        } else {
            if (mUploadList == null || mUploadList.size() <= 0) {
                return;
            } else {
                mUploadingItem = mUploadList.get(0);
            }

            int uploadingStatus = this.mUploadingItem.getUploadStatus();
            if (DBG) {
                Log.w(TAG, "uploadingStatus = " + uploadingStatus);
            }
            switch (uploadingStatus) {
            case 0: // waiting
                if (DBG )
                    Log.w( TAG, "mTranslating = "+mTranslating);
                // Another upload is in flight or the service is not connected yet; only the
                // notification is refreshed, and the next table change or resConnected re-runs the
                // query.
                if( mTranslating || mCloudService == null ){
                    updateNotify();
                    if (DBG ) {
                        Log.w( TAG, "mTranslating..." );
                    }
                    break;
                }
                
                // mTranslating stops a second upload from starting while one is in flight, so it is
                // set before the thread starts. A successful resUploaded, a failed request or
                // cancelCurrentUploadItem sets it back to false.
                mTranslating = true;
                // Captured in a final local so the thread uploads this item even if a later query
                // replaces mUploadingItem.
                final UploadData item = mUploadingItem;
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the new thread, so the id taken here orders threads by start
                        // time rather than by creation.
                        mCurrentThreadId ++;
                        final int myId = mCurrentThreadId;
                        updateNotify();
                        String SourceFile = item.getLocalPath();
                        String TargetFile = item.getCloudPath();
                        String appid = item.getUploadAppId();
                        try {
                            if( DBG )
                                Log.w( TAG, "Translating start" );
                            // On an exception mTranslating is cleared so a later query round can
                            // start a new request for the same row, which the shown code leaves in
                            // waiting status.
                            mCloudService.reqUploadFileToCloud( appid, SourceFile, TargetFile );
                        } catch (Exception e) {
                            e.printStackTrace();
                            mTranslating = false;
                            return;
                        }
                        // Only logs; mTranslating is not touched on this path.
                        if( myId < mCurrentThreadId ) {
                            if( DBG ) {
                                Log.w( TAG, "old thread died, do not set mTranslating" );
                            }
                        }
                    }
                });

                t.start();
                break;
            case 2: // uploading
                // if status of uploading item in db is uploading change its
                // status to waiting and upload it again
                mCurUploadProgress = 0;
                mUploadingItem.setUploadStatus(0);

                CloudAlbumHelper.updateUploadStatus(mContext, mUploadingItem);

                CloudAlbumHelper.notifyUploadChanged(mContext);
                break;
            case 3: // uploaded
                // Moving the row to group 1 takes it out of the which_group = '0' selection; with
                // two rows pending, the count drops to 1 here and the re-query then rebuilds the
                // list holding only the other row.
                mUploadNum --;
                updateNotify();
                
                mUploadingItem.setGroup(1);
                CloudAlbumHelper.updateWhichGroupForUpload(mContext, mUploadingItem);
                CloudAlbumHelper.notifyUploadChanged(mContext);
                break;
            default:
                break;
            }
        }
    }

    /**
     * removeMessages first leaves at most one pending TIMEUP; the zero delay runs it on the next
     * turn of myHandler's looper, after the current message finishes.
     */
    private void sentExecSignal() {
        Message msg = new Message();
        msg.what = TIMEUP;
        myHandler.removeMessages( TIMEUP );
        myHandler.sendMessageDelayed( msg, 0 );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (DBG) {
            Log.i(TAG, "UploadService onDestroy()");
        }

        if (mUploadObserver != null) {
            mUploadObserver.stopObserving();
            mUploadObserver = null;
        }

        if (mCloudManager != null) {
            mCloudManager.unregistCallbackListener(myCallbackListener);
        }
        myCallbackListener = null;
        sMe = null;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public static UploadService getInstance() {
        return sMe;
    }

    /**
     * Delivers query results on the thread that created it, which is onCreate's thread, so
     * executeUpload runs there.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (DBG ) {
                Log.w(TAG, "onQueryComplete"+"::token="+token+" cursor.num="+(cursor == null ? 0 : cursor.getCount()));
            }
            // An empty or missing result means nothing is pending, so the cursor is closed and the
            // service stops itself.
            if ( cursor == null || cursor.getCount() <= 0 ) {
                if (cursor != null) {
                    cursor.close();
                }
                stopSelf();
                return;
            }
            switch (token) {
            case TOKEN_QUERY_GROUP_UPLOAD_LIST:
                try {
                    // The list and the count are reset and rebuilt from the rows, so they hold
                    // exactly the rows that matched this query.
                    mUploadList.clear();
                    // Three matching rows give mUploadNum 3 and a three-item list.
                    mUploadNum = 0;
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            mUploadNum ++;
                            // Column indices are looked up for every row; any exception while
                            // reading is logged by the catch below and executeUpload is then
                            // skipped for this round.
                            int cacheKey = cursor.getColumnIndex(CloudAlbumContract.UploadTable.COLUMN_ID);
                            int gen_keyIndex = cursor.getColumnIndex(CloudAlbumContract.UploadTable.COLUMN_SYNC_KEY);
                            int locImagePathIndex = cursor.getColumnIndex(CloudAlbumContract.UploadTable.COLUMN_LOCAL_PATH);
                            int cloudpathindex = cursor.getColumnIndex(CloudAlbumContract.UploadTable.COLUMN_CLOUD_PATH);
                            int isfoldindex = cursor.getColumnIndex(CloudAlbumContract.UploadTable.COLUMN_IS_GROUP);
                            int whichgroupindex = cursor.getColumnIndex(CloudAlbumContract.UploadTable.COLUMN_WHICH_GROUP);
                            int percentindex = cursor.getColumnIndex(CloudAlbumContract.UploadTable.COLUMN_UPLOAD_PROGRESS);
                            int statusindex = cursor.getColumnIndex(CloudAlbumContract.UploadTable.COLUMN_STATUS);
                            int appidindex = cursor.getColumnIndex(CloudAlbumContract.UploadTable.COLUMN_APP_ID);

                            int cacheKeyValue = cursor.getInt(cacheKey);
                            String gen_key = cursor.getString(gen_keyIndex);
                            String locImagePath = cursor.getString(locImagePathIndex);
                            String cloudpath = cursor.getString(cloudpathindex);
                            int isfold = cursor.getInt(isfoldindex);
                            int whichgroup = cursor.getInt(whichgroupindex);
                            int percent = cursor.getInt(percentindex);
                            int status = cursor.getInt(statusindex);
                            String appid = cursor.getString(appidindex);

                            // The stored int becomes the boolean group flag only when it equals 1.
                            UploadData uploaditem = new UploadData(gen_key, locImagePath, cloudpath, isfold == 1, whichgroup, percent, status, appid);
                            uploaditem.setId(cacheKeyValue);
                            mUploadList.add(uploaditem);
                        } while (cursor.moveToNext());
                    }

                    // Called once the whole list is built, so the head item and count reflect this
                    // query.
                    executeUpload();
                } catch (Exception e) {
                    Log.e(TAG, "onQueryComplete"+"::Exception="+e);
                    e.printStackTrace();
                } finally {
                    // Closes the cursor on every path, including after an exception.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            }
        }
    }

    /**
     * Turns any change under the upload URI into a TIMEUP message via sentExecSignal; its own
     * Handler is created in onCreate, so onChange runs on that thread.
     */
    class UploadObserver extends ContentObserver {
        Uri uri = CloudAlbumContract.URI_UPLOAD_BASE;

        UploadObserver(Handler handler) {
            super(handler);
        }

        void startObserving() {
            ContentResolver cr = mContext.getContentResolver();
            cr.registerContentObserver(uri, true, this);
        }

        void stopObserving() {
            ContentResolver cr = mContext.getContentResolver();
            cr.unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.i(TAG, "onChange & waitting...");
            sentExecSignal();
        }
    }

    /**
     * Each upload callback first checks that an item is current and that the reported app id
     * equals its app id, so results for other apps, or arriving while paused, are dropped; the
     * reported app id must be non-null.
     */
    class MyCallbackListener extends CloudManager.CallbackListener {
        @Override
        public void resUploaded(String appid, int iState, String strTargetFileName) {
        	if(mUploadingItem == null)
                return;

            String uploadingitem_appid = mUploadingItem.getUploadAppId();
        	if(!appid.equals(uploadingitem_appid))
                return;

            if (DBG) {
                Log.i(TAG, "resUploaded::iState = " + iState);
            }
            // State 0 is handled as success, any other state as failure.
            if (iState == 0) {
                // Posted work adds a cloud-all row with the sync key, size 0, not a folder and the
                // current time for both dates, then marks the item status 3 with progress 100;
                // that write triggers the round where case 3 moves the row out of the pending
                // group.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Uri cloudAllUri = CloudAlbumContract.URI_ALL_BASE;
                        String gen_key = mUploadingItem.getSyncKey();
                        if( DBG ){
                            Log.i(TAG, "CloudAlbum: upload() gen_key= " + gen_key);
                        }
                        ContentResolver cr = mContext.getContentResolver();
                        ContentValues cv = new ContentValues();
                        cv.clear();
                        cv.put(CloudAlbumContract.CloudAllImages.COLUMN_SYNC_KEY, gen_key);
                        cv.put(CloudAlbumContract.CloudAllImages.COLUMN_SIZE, 0);
                        cv.put(CloudAlbumContract.CloudAllImages.COLUMN_IS_FOLDER, 0);
                        cv.put(CloudAlbumContract.CloudAllImages.COLUMN_CLOUD_CREATE_DATE, System.currentTimeMillis());
                        cv.put(CloudAlbumContract.CloudAllImages.COLUMN_CLOUD_MODIFY_DATE, System.currentTimeMillis());
                        cr.insert(cloudAllUri, cv);

                        mUploadingItem.setUploadStatus(3);
                        mUploadingItem.setUploadProgerss(100);
                        CloudAlbumHelper.updateUploadStatus(mContext, mUploadingItem);
                        CloudAlbumHelper.notifyUploadChanged(mContext);
                    }
                });
                // Cleared immediately, before the posted database work has run, so a query round
                // in between can start the next waiting head.
                mTranslating = false;
                updateNotify();
            } else {
                if (DBG) {
                    Log.i(TAG, "CloudAlbum: upload fail and res = " + iState);
                }
                // A failure is handled like a user cancel: a cancel request is sent for the
                // current item and the pending count drops.
                cancelCurrentUploadItem();
            }
        }
        
        @Override
        public void resUploadprogress(String appid, int iState, int progress, String SourceFile, String TargetFile) {
            if(mUploadingItem == null)
                return;

            String uploadingitem_appid = mUploadingItem.getUploadAppId();
            if(!appid.equals(uploadingitem_appid))
                return;

            // Stored even when no listener is set, so getUploadProgress stays current.
            mCurUploadProgress = progress;
            if (DBG) {
                Log.i(TAG, "resUploadprogress::progressing = " + mCurUploadProgress+" ,SourceFile="+SourceFile );
            }
            if (mUploadProgress != null) {
                // Only the uploading state is saved; the database write is posted, but the
                // listener is called directly on the callback's own thread.
                if (iState == CloudManager.CLOUDAGENT_CLOUD_UPLOADING) {
                    mUploadingItem.setUploadProgerss(progress);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            CloudAlbumHelper.updateUploadStatus(mContext, mUploadingItem);
                        }
                    });
                    mUploadProgress.onUploadProgress(mCurUploadProgress);
                }
            }
        }

        @Override
        public void resUploadcancel(String appid, int iState, int progress, String SourceFile, String TargetFile) {
            if(mUploadingItem == null)
                return;

            String uploadingitem_appid = mUploadingItem.getUploadAppId();
            if(!appid.equals(uploadingitem_appid))
                return;

            mCurUploadProgress = progress;
            if (DBG) {
                Log.i(TAG, "resUploadcancel::progressing = " + mCurUploadProgress);
            }
            // Status 1 is excluded by the pending-row selection, so once written the row leaves
            // mUploadList at the next query round.
            mUploadingItem.setUploadStatus(1);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    CloudAlbumHelper.updateUploadStatus(mContext, mUploadingItem);
                    CloudAlbumHelper.notifyUploadChanged(mContext);
                }
            });
        }

        @Override
        public void resConnected(boolean isConnected) {
            if (isConnected) {
                // Refreshes the service reference, then re-queries so a waiting head row can start
                // now that mCloudService is set.
                mCloudService = CloudManager.getIcloudService();
                sentExecSignal();
            }
            else {
                Log.e(TAG, "Can not get Cloud Service");
            }
        }
        
    }

    /**
     * Picks one of three states: paused, counting with mUploadNum above 0, or finished. With
     * mUploadNum 2 the text shows 2 and mLastUploadNum becomes 2; when mUploadNum later reaches 0
     * the "uploaded" notice is posted and mLastUploadNum reset, and a further call with 0 returns
     * without posting.
     */
    private void updateNotify() {
        if( noti == null ) noti = new Notification();
        String title = mContext.getString( R.string.cloud_album_noti_upload_download_title );
        StringBuilder text = new StringBuilder();
        if( CloudUtils.getUploadPreStatus( mContext ) ) {
            noti.icon = android.R.drawable.stat_sys_upload_done;
            // The paused branch clears only the no-clear bit and keeps other flags, while the
            // other branches overwrite all flags.
            noti.flags &= ~ Notification.FLAG_NO_CLEAR;
            sIsFinished = false;
            text.append( mContext.getString( R.string.cloud_album_noti_upload_pause ) );
        } else if( mUploadNum > 0 ){
            mLastUploadNum = mUploadNum;
            noti.icon = android.R.drawable.stat_sys_upload;
            noti.flags = Notification.FLAG_NO_CLEAR;
            sIsFinished = false;
            text.append( String.format(mContext.getString( R.string.cloud_album_noti_uploading ),mUploadNum) );
        } else {
            // Nothing was counted since the last finished notice, so no notification is posted.
            if( mLastUploadNum == 0 ) {
                return;
            }
            mLastUploadNum = 0;
            noti.icon = android.R.drawable.stat_sys_upload_done;
            noti.flags = Notification.FLAG_AUTO_CANCEL;
            sIsFinished = true;
            text.append( mContext.getString( R.string.cloud_album_noti_uploaded ) );
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context;
        // WHICH_TAB 0 selects the tab the activity opens on.
        Intent intent = new Intent()
                        .putExtra( UploadDownloadManagerActivity.WHICH_TAB, 0 )
                        .setClass(mContext,UploadDownloadManagerActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent mClickIntent = PendingIntent.getActivity( mContext, 0, intent, 0 );
        noti.setLatestEventInfo(mContext, title, text.toString(), mClickIntent);
        NotificationManager nm = (NotificationManager) mContext.getSystemService( Context.NOTIFICATION_SERVICE );
        // The fixed ID makes each call replace the same notification instead of adding a new one.
        nm.notify(UPLOAD_NOTIFICATION_ID,noti);
    }
    
    /**
     * Cancels only after updateNotify has built a notification at least once.
     */
    public void cancelNotify(){
        if( noti != null ){
            NotificationManager nm = (NotificationManager) mContext.getSystemService( Context.NOTIFICATION_SERVICE );
            nm.cancel(UPLOAD_NOTIFICATION_ID);
        }
    }

    /**
     * The paused state is read from CloudUtils.getUploadPreStatus, so pauseUpload and resumeUpload
     * only redraw the notification; nothing in this class writes that flag.
     */
    public void pauseUpload() {
        updateNotify();
    }

    public void resumeUpload() {
        updateNotify();
    }

    /**
     * Written by the progress and cancel callbacks and reset to 0 when executeUpload resets an
     * uploading row.
     */
    private int mCurUploadProgress = 0;

    public int getUploadProgress() {
        return mCurUploadProgress;
    }

}
