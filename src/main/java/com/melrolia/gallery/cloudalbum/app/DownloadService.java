/*
 * Runs cloud album downloads one at a time from the download table. An async query loads the rows
 * still in group 0, executeDownload acts on the first row according to its status, and the cloud
 * agent's callbacks write each outcome back to the table. Each write followed by
 * notifyDownloadChanged fires DownloadObserver, whose signal starts a fresh query, so the service
 * moves forward by re-querying rather than by walking its list. mDownloadingItem, mTranslating,
 * mDownloadNum and the notification are shared by the query path, the agent callbacks and a worker
 * thread. When a query returns no rows, the service stops itself.
 */
package com.melrolia.gallery.cloudalbum.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.melrolia.cloudagent.service.ICloudService;
import com.melrolia.gallery.R;
import com.melrolia.gallery.cloudalbum.CloudManager;
import com.melrolia.gallery.cloudalbum.data.DownloadData;
import com.melrolia.gallery.cloudalbum.provider.CloudAlbumContract;
import com.melrolia.gallery.cloudalbum.provider.CloudAlbumContract.DownloadTable;
import com.melrolia.gallery.cloudalbum.provider.CloudAlbumHelper;
import com.melrolia.gallery.cloudalbum.util.CloudUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs as both a started and a bound service; the static sMe lets clients and the binder reach the
 * running instance.
 */
public class DownloadService extends Service {
    @SuppressWarnings("unused") 
    private static final boolean DBG = true;
    private static final String TAG = "DownloadService";
    
    /**
     * Id under which updateNotify posts the single download notification and cancelNotify removes
     * it.
     */
    public static final int DOWNLOAD_NOTIFICATION_ID = 326;
    public static final String ACTION_INIT = "action_init";
    
    /**
     * Set in onCreate only while it is null, and cleared in onDestroy; getInstance and
     * DownloadBinder hand it out, so it is null when no instance is alive.
     */
    private static DownloadService sMe = null;
    
    private final IBinder mBinder = new DownloadBinder();
    
    private Context mContext;
    private Handler mHandler;
    private  UploadDownloadFragment mDownloadFragment;
    
    DownloadObserver mDownloadObserver;
    
    // the download data and list
    DownloadData mDownloadingItem;
    /**
     * Rebuilt from each query result; executeDownload acts only on element 0, and the other rows
     * wait for later queries.
     */
    ArrayList<DownloadData> mDownloadList = new ArrayList<DownloadData>();
    private static final int TOKEN_QUERY_GROUP_DOWNLOAD_LIST = 101;
    
    // Cloud service
    private CloudManager mCloudManager =null;
    private ICloudService mCloudService=null;
    private MyCallbackListener myCallbackListener=null;
    
    QueryHandler mQueryHandler;
    
    public static int sDeleteType = -1;
    // notification status
    private Notification noti = null;
    /**
     * mDownloadNum counts the rows of the last query, less items finished or cancelled since then;
     * mLastDownloadNum keeps the last positive count shown, so updateNotify posts the completed
     * notice only once after the count reaches zero.
     */
    private int mDownloadNum = 0;
    private int mLastDownloadNum = 0;
  
    /**
     * Set true only when updateNotify shows the completed notice, and false whenever it shows the
     * downloading or paused text.
     */
    public static boolean sIsFinished = false;
    public interface DownloadProgressListener
    {
        void onDownloadProgress(int progress);
    }
    
    /**
     * resDownloadprogress writes progress to the item and the database only while this listener is
     * set.
     */
    DownloadProgressListener mDownloadProgress;
    public void setOnDownloadProgressListener(
            DownloadProgressListener listener) {
        mDownloadProgress = listener;
    }
    
    /**
     * The binder from getCloudServiceAndRequest may still be null; resConnected fills it in later.
     * The listener is registered only when a manager exists, and a failure to register is only
     * logged, which leaves the service without callbacks.
     */
    private void initDownloadService() {
        mCloudManager = CloudManager.getInstance();
        mCloudService = CloudManager.getCloudServiceAndRequest();
        
        if(null==myCallbackListener)
        {
            myCallbackListener = new MyCallbackListener();
        }
        
        if(null!=mCloudManager)
        {
            try {
                mCloudManager.registCallbackListener(myCallbackListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Ignores results whose app id does not match mDownloadingItem; database writes are posted to
     * mHandler, the main-thread handler created in onCreate.
     */
    class MyCallbackListener extends CloudManager.CallbackListener
    {
        // set downloading is finish
        public void resDownloaded(String appid,int iState,String strTargetFileName) {
            	// iState 0 means success: the posted runnable marks status 3 and progress 100, and
            	// the change notice then leads, through the observer and a requery, to case 3 of
            	// executeDownload, which moves the row out of group 0 so the next row comes first.
            	if (mDownloadingItem != null
            			&& appid.equals(mDownloadingItem.getDownloadAppId())) {
            		Log.i(TAG,"resDownloaded::iState = "+iState);
            		if(iState==0){
            			mHandler.post(new Runnable() {

            				@Override
            				public void run() {
            					Log.i(TAG,"CloudAlbum: download() gen_key= "+mDownloadingItem.getSyncKey());
            					// set download finish
            					mDownloadingItem.setDownloadStatus(3);
            					// set progerss 100
            					mDownloadingItem.setDownloadProgerss(100);
            					// update to db
            					CloudAlbumHelper.updateDownloadStatus(mContext,mDownloadingItem);
            					CloudAlbumHelper.notifyDownloadChanged(mContext);
            				}
            			});

            			// Cleared at once on this callback's thread, while the status write above
            			// runs later on the main thread.
            			mTranslating = false;

            			// ask the media scanner to add the downloaded file
            			File downloadedFile = new File(mDownloadingItem.getLocalPath());
            			// Broadcasting ACTION_MEDIA_SCANNER_SCAN_FILE with the file URI asks the
            			// media scanner to index the new file.
            			Uri uri = Uri.fromFile(downloadedFile);
            			Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            			mContext.sendBroadcast(localIntent);

            			updateNotify();
            		}
            		else{
            			// failed
            			Log.i(TAG,"CloudAlbum: download fail and res = "+iState);
            			// Any non-zero result takes the cancel path, which asks the agent to
            			// cancel, clears mTranslating and lowers the count; the row's status in
            			// the database is not changed here.
            			DownloadService.this.cancelCurrentDownloadItem();
            		}
            	}
        }
        
        // refresh downloading progress
        public void resDownloadprogress(String appid,int iState, int progerssing, String srcFileName, String tarFileName) {
            if (mDownloadingItem != null
                    && appid.equals(mDownloadingItem.getDownloadAppId())) {
                // Stored for getDownloadProgress even when no listener is set or the state is not
                // downloading.
                mCurDownloadProgress = progerssing;
                Log.i(TAG, "resDownloadprogress::progressing = "
                        + mCurDownloadProgress+" ,SourceFile="+srcFileName);
                if (mDownloadProgress != null) {
                    // when downloading
                    if (iState == CloudManager.CLOUDAGENT_CLOUD_DOWNLOADING) {
                        mDownloadingItem.setDownloadProgerss(progerssing);
                        // Unlike the finish and cancel paths, this one does not call
                        // notifyDownloadChanged after the write.
                        mHandler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                CloudAlbumHelper.updateDownloadStatus(
                                        mContext, mDownloadingItem);
                            }
                        });
                        
                        mDownloadProgress
                                .onDownloadProgress(mCurDownloadProgress);
                    }
                }
            }
        }
        
        // cancel download
        public void resDownloadcancel(String appid, int iState, int progerssing, String srcFileName, String tarFileName) {
            if (mDownloadingItem != null
                    && appid.equals(mDownloadingItem.getDownloadAppId())) {
                mCurDownloadProgress = progerssing;
                Log.i(TAG, "resDownloadcancel::progressing = "
                        + mCurDownloadProgress);
                // set status pause
                mDownloadingItem.setDownloadStatus(1);
                // Status 1 means paused; executeDownload's switch has no case for it, so while
                // such a row stays first, no new transfer is requested.
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        // update to db
                        CloudAlbumHelper.updateDownloadStatus(mContext,
                                mDownloadingItem);
                        CloudAlbumHelper.notifyDownloadChanged(mContext);
                    }
                });
            }
        }
        
        /**
         * On connect, the new binder replaces mCloudService and a requery is signalled, so a
         * pending first item that was skipped while the service was null is requested now.
         */
        public void resConnected(boolean isConnected) {
            if (isConnected) {
                mCloudService = CloudManager.getIcloudService();
                sentExecSignal();
            } else {
                Log.e(TAG, "Can not get Cloud Service");
            }
        }
        
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "DownloadService onCreate()");
        mContext = this;
        // Created on the main thread, so runnables posted here by agent callbacks run on the main
        // thread.
        mHandler = new Handler();
        if(sMe==null){
            sMe = this;
        }
        mQueryHandler = new QueryHandler(mContext);
        // Registered once per instance; every change under the download URI posts a requery
        // signal.
        if (mDownloadObserver == null) {
            mDownloadObserver= new DownloadObserver(new Handler());
            mDownloadObserver.startObserving();
        }
        initDownloadService();
        // The first query runs at once; if it finds no rows, onQueryComplete stops the service.
        startDownload();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "DownloadService onStartCommand()");
        if(intent!=null){
            String action = intent.getAction();
            if(action!=null && action.equals(ACTION_INIT)){
                Log.i(TAG, "DownloadService ACTION_INIT");
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then queries the table again; ACTION_INIT is only logged, since the work starts in
        // onCreate.
        return START_STICKY;
    }
    
    public void setDownloadFragment(UploadDownloadFragment dupdf)
    {
        mDownloadFragment = dupdf;
    }
    
    public void startDownload() {
        Log.i(TAG, "DownloadService startDownload()");
        initDownloadList();
    }
    
    /**
     * Matches rows whose which_group and is_group both equal the quoted literal '0'; case 3 of
     * executeDownload sets which_group to 1, and that is how finished rows drop out of this
     * result.
     */
    private void initDownloadList() {
        Uri uri = CloudAlbumContract.URI_DOWNLOAD_BASE;
        String selection = DownloadTable.COLUMN_WHICH_GROUP
                + " = '"+0+"'" + " and "
                + DownloadTable.COLUMN_IS_GROUP + " = '"
                + 0+"'";
        // The query runs off the main thread inside AsyncQueryHandler, and its result arrives in
        // onQueryComplete on the thread that created mQueryHandler.
        mQueryHandler.startQuery(TOKEN_QUERY_GROUP_DOWNLOAD_LIST, null, uri,
                null, selection, null, null);
    }
    
    /**
     * With no current item, it only logs.
     */
    public void cancelCurrentDownloadItem(){
        if(mDownloadingItem==null){
            Log.e(TAG, "mDownloadingItem is null in cancelCurrentDownloadItem()");
        }else{
            cancelCurrentDownloadItem(mDownloadingItem.getSyncKey());
        }
    }
    
    // cancel current download item
    public void cancelCurrentDownloadItem(String sync_key){
        // Acts only when sync_key matches the current item; any other key is ignored without a
        // log.
        if(mDownloadingItem==null){
            Log.e(TAG, "mDownloadingItem is null in deleteCurrentDownloadItem(String syncKey)");
        }else if(sync_key.equals(mDownloadingItem.getSyncKey())){
            // if current item is same,cancel it!
            Log.w(TAG, "cancel current item");
            Log.w(TAG, "cancelCurrentDownloadItem::mCloudService=" + mCloudService);
            // If the remote call throws, finally still clears mTranslating, but the return skips
            // the count and notification update below; with no service bound, the remote call is
            // skipped and the count still drops.
            if(mCloudService!=null){
                try {
                    mCloudService.reqCanceldownload(
                            mDownloadingItem.getDownloadAppId(),
                            mDownloadingItem.getCloudPath());
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return;
                } finally {
                    mTranslating = false;
                }
            }
            
            // Example: three rows were queried and one is cancelled, so the count becomes 2 and
            // the notification updates; cancelling when the count is 1 reaches 0 and removes the
            // notification.
            mDownloadNum--;
            if(mDownloadNum==0){
                cancelNotify();
            }else{
                updateNotify();
            }
        }
    }
    
    /**
     * Looks only at the first list item, so moving through the list depends on each status change
     * causing another query.
     */
    private void executeDownload() {
        for (int i = 0; i < mDownloadList.size(); i++) {
            DownloadData dd = mDownloadList.get(i);
            Log.i(TAG, dd.getSyncKey() + "\n" + dd.getLocalPath() + "\n"
                    + dd.getCloudPath() + "\n" + dd.isGroup() + "\n"
                    + dd.getGroup() + "\n" + dd.getDownloadProgerss() + "\n"
                    + dd.getDownloadStatus() +"\n"+ dd.getDownloadAppId()+"\n"
                    +"***********************");
        }
        // While the download preference reports stopped, nothing starts; updateNotify reads the
        // same flag to show the paused text.
        if(CloudUtils.getDownloadPreStatus(mContext)){
            Log.w(TAG, "menu set stopped");
        }else{
            // first step: take the first item of the list
            if(null==mDownloadList||mDownloadList.size()<=0){
                return;
            }
            
            mDownloadingItem = mDownloadList.get(0); 
            // second step: check its status
            switch(mDownloadingItem.getDownloadStatus()){
            // --0:pending 3:completed
                case 0:
                    // A re-query that arrives during a transfer, or before the agent is bound,
                    // only refreshes the notification; resConnected asks again.
                    if(mTranslating || mCloudService == null){
                        updateNotify();
                        Log.w(TAG, "mTranslating...");
                    }else{
                        // The remote request is made on a separate thread so it does not run on
                        // the main thread. The flag is set before it starts, so a second query
                        // result does not request the same item again.
                        mTranslating = true;
                        // Copied to a final local so the thread uses the binder read now, even if
                        // resConnected later replaces the field.
                        final ICloudService cloudService = mCloudService;
                        Thread thread = new Thread(new Runnable() {
                            
                            @Override
                            public void run() {
                                updateNotify();
                                String tmpPath = mDownloadingItem.getCloudPath();
                                String localFile = mDownloadingItem.getLocalPath();
                                String appid = mDownloadingItem.getDownloadAppId();
                                try {
                                    Log.w(TAG, "Translating start");
                                    cloudService.reqDownloadFileFromCloud(
                                            appid, tmpPath, localFile);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                    mTranslating = false;
                                }
                            }
                        });
                        thread.start();
                    }
                    break;
                // A status 2 row is reset to pending with progress 0 instead of being started; the
                // change notice makes the observer requery, and the next pass reaches case 0 for
                // the same row.
                case 2:
                    // reset downloading progress and set pending again
                    mCurDownloadProgress = 0;
                    mDownloadingItem.setDownloadStatus(0);
                    CloudAlbumHelper.updateDownloadStatus(mContext, mDownloadingItem);
                    CloudAlbumHelper.notifyDownloadChanged(mContext);
                    break;
                // Example: a query returns one finished row and one pending row, so mDownloadNum
                // is 2; this lowers it to 1 and sets which_group to 1, and the requery then
                // returns only the pending row.
                case 3: // downloaded already
                    mDownloadNum--;
                    updateNotify();
                    mDownloadingItem.setGroup(1);
                    CloudAlbumHelper.updateWhichGroupForDownload(
                            mContext,mDownloadingItem);
                    CloudAlbumHelper.notifyDownloadChanged(mContext);
                    break;
                default: break;
            }
        }
    }
    
    /**
     * Built along with the instance, so it is tied to the main looper, where a service object is
     * created.
     */
    Handler myHandler = new Handler(){

        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
                case TIMEUP:
                    Log.i(TAG, "it is real to exec downloading");
                    initDownloadList();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    private static final int TIMEUP = 257;
    /**
     * Removing any queued TIMEUP first collapses a burst of change notices that arrive before the
     * loop runs into a single requery; the zero delay still sends the signal through the message
     * queue rather than running it inline.
     */
    private void sentExecSignal(){
        final Message m = new Message();
        m.what = TIMEUP;
        myHandler.removeMessages(TIMEUP);
        myHandler.sendMessageDelayed(m, 0);
    }

    /**
     * Undoes onCreate's registrations: once the observer stops, writes no longer cause requeries,
     * and once the listener is removed, agent results no longer reach this instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "DownloadService onDestroy()");
        if(mDownloadObserver!=null){
            mDownloadObserver.stopObserving();
            mDownloadObserver = null;
        }
        if(null!=mCloudManager){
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
    
    /**
     * Returns null before onCreate has run and after onDestroy.
     */
    public static DownloadService getInstance(){
        return sMe;
    }
    
    private final class QueryHandler extends AsyncQueryHandler {
        
        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }
        
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            Log.w(TAG, "onQueryComplete::token=" + token + " cursor.num="
                    + cursor.getCount());
            // An empty result means no row is left in group 0, so the service stops itself.
            if (cursor.getCount() <= 0) {
                cursor.close();
                // nothing left to download
                stopSelf();
            } else {
                switch (token) {
                    case TOKEN_QUERY_GROUP_DOWNLOAD_LIST:
                        try {
                            // Counts every returned row, including completed rows that case 3 has
                            // not moved yet. The list holds this query's rows alone.
                            mDownloadList.clear();
                            mDownloadNum = 0; 
                            if (cursor != null && cursor.moveToFirst()) {
                                // add download item to list
                                do {
                                    mDownloadNum ++ ;
                                    int index_SYNC_KEY = cursor
                                            .getColumnIndex(DownloadTable.COLUMN_SYNC_KEY);
                                    int index_LOCAL_PATH = cursor
                                            .getColumnIndex(DownloadTable.COLUMN_LOCAL_PATH);
                                    int index_APP_ID = cursor
                                            .getColumnIndex(DownloadTable.COLUMN_APP_ID);
                                    int index_CLOUD_PATH = cursor
                                            .getColumnIndex(DownloadTable.COLUMN_CLOUD_PATH);
                                    int index_IS_GROUP = cursor
                                            .getColumnIndex(DownloadTable.COLUMN_IS_GROUP);
                                    int index_WHICH_GROUP = cursor
                                            .getColumnIndex(DownloadTable.COLUMN_WHICH_GROUP);
                                    int index_DOWNLOAD_PROGRESS = cursor
                                            .getColumnIndex(DownloadTable.COLUMN_DOWNLOAD_PROGRESS);
                                    int index_DOWNLOAD_STATUS = cursor
                                            .getColumnIndex(DownloadTable.COLUMN_STATUS);

                                    String sync_key = cursor
                                            .getString(index_SYNC_KEY);
                                    String local_path = cursor
                                            .getString(index_LOCAL_PATH);
                                    String appId = cursor
                                            .getString(index_APP_ID);
                                    String cloud_path = cursor
                                            .getString(index_CLOUD_PATH);
                                    int is_group = cursor
                                            .getInt(index_IS_GROUP);
                                    int which_group = cursor
                                            .getInt(index_WHICH_GROUP);
                                    int progress = cursor
                                            .getInt(index_DOWNLOAD_PROGRESS);
                                    int status = cursor
                                            .getInt(index_DOWNLOAD_STATUS);
                                    // is_group is read as an int, and only 1 maps to true.
                                    DownloadData data = new DownloadData(
                                            sync_key, local_path, appId,
                                            cloud_path, is_group == 1 ? true
                                                    : false, which_group,
                                            progress, status);
                                    mDownloadList.add(data);
                                } while (cursor.moveToNext());
                            }
                            
                            // Runs only after the list is fully rebuilt; any exception while
                            // building or executing is logged, and the cursor is still closed in
                            // finally.
                            executeDownload();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    class DownloadObserver extends ContentObserver{
        Uri uri = CloudAlbumContract.URI_DOWNLOAD_BASE;
        
        DownloadObserver(Handler handler){
            super(handler);
        }
        
        void startObserving() {
            ContentResolver contentResolver = mContext.getContentResolver();
            // notifyForDescendants is true, so a change to any URI below the download base fires
            // onChange.
            contentResolver.registerContentObserver(uri, true, this);
        }

        void stopObserving() {
            mContext.getContentResolver().unregisterContentObserver(this);
        }
        
        @Override
        public void onChange(boolean selfChange) {
            Log.i(TAG,"onChange & waitting...");
            sentExecSignal();
        }
        
    }
    
    
    /* ********** inner class: for binder **********/
    /**
     * Class used for the client Binder.
     */
    public class DownloadBinder extends Binder {
        /**
         * Returns the static instance rather than the enclosing object.
         */
        public DownloadService getService() {
            return getInstance();
        }
    }
    
    /* push notification UI */

    private void updateNotify(){
        // A single Notification object is reused and changed on every call.
        if (noti == null) {
            noti = new Notification();
        }
        String title = mContext.getString(R.string.cloud_album_noti_upload_download_title);
        StringBuilder builder = new StringBuilder("");

        // Paused by the preference: the done icon is shown, the ongoing flag is cleared so the
        // notice can be dismissed, and the text says paused.
        if(CloudUtils.getDownloadPreStatus(mContext)){
            noti.icon = android.R.drawable.stat_sys_download_done;
            noti.flags &= (~Notification.FLAG_ONGOING_EVENT);
            sIsFinished = false;
            builder.append(mContext.getString(R.string.cloud_album_noti_download_pause));
        }else{
            if(mDownloadNum>0){
                mLastDownloadNum = mDownloadNum;
                noti.icon = android.R.drawable.stat_sys_download;
                // The assignment replaces every flag with ongoing, so the notice stays while items
                // remain.
                noti.flags = Notification.FLAG_ONGOING_EVENT;
                sIsFinished = false;
                builder.append(String.format(mContext.getString(R.string.cloud_album_noti_downloading),mDownloadNum));
            }else {
                // Reached with a count of 0: if the last count shown was also 0, nothing is
                // posted. Example: counts of 2, 1 and then 0 post downloading, downloading and
                // then completed once; a further call at 0 returns here.
                if(mLastDownloadNum==0){
                    // if last state is 0,it means downloading completed already
                    return;
                }else{
                    mLastDownloadNum = 0;
                }
                noti.icon = android.R.drawable.stat_sys_download_done;
                // Auto-cancel removes the completed notice when it is tapped.
                noti.flags = Notification.FLAG_AUTO_CANCEL;
                sIsFinished = true;
                builder.append(mContext.getString(R.string.cloud_album_noti_downloaded));
            }
        }
        
        // Opens the manager activity on the download tab, WHICH_TAB 1; NEW_TASK is needed to start
        // an activity from a service context.
        Intent gallery = new Intent()
                .putExtra(UploadDownloadManagerActivity.WHICH_TAB, 1)
                .setClass(mContext, UploadDownloadManagerActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and flags 0 return the existing matching PendingIntent when one exists,
        // keeping its original extras.
        PendingIntent clickIntent = PendingIntent.getActivity(mContext, 0,
                gallery, 0);
        noti.setLatestEventInfo(mContext,title,builder.toString(),clickIntent);
        
        NotificationManager nm = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(DOWNLOAD_NOTIFICATION_ID, noti);
    }
    
    /**
     * Cancels only if this instance has built a notification.
     */
    public void cancelNotify(){
        if (noti != null) {
            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(DOWNLOAD_NOTIFICATION_ID);
        }
    }
    
    /**
     * Set when the transfer thread is started, and cleared on success, on a failed request or when
     * the current item is cancelled.
     */
    private boolean mTranslating = false;
    
    /**
     * Pausing and resuming only refresh the notification, which reads the stopped flag from the
     * download preference; no transfer is started or cancelled here.
     */
    public void pauseDownload() {
        updateNotify();
    }
    
    public void resumeDownload() {
        updateNotify();
    }
    
    private int mCurDownloadProgress = 0;
    
    /**
     * Holds the last value from resDownloadprogress or resDownloadcancel; it is reset to 0 only in
     * case 2 of executeDownload.
     */
    public int getDownloadProgress() {
        return mCurDownloadProgress;
    }

}
