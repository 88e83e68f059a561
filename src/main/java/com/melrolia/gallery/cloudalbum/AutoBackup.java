/*
 * Backs up camera images to every available cloud server whose account has auto sync on, uploading
 * each local image that the server's DCIM folder lacks or holds at a different size. requestBackUp
 * checks the network and posts DO_BACKUP to a background HandlerThread. From there a chained
 * MediaStore query (camera bucket ids, then images) fills LocalMap, while one file-list request
 * per server comes back through a CallbackforCloudEngine listener that posts CLOUD_DATA_UPDATING.
 * The two sides can finish in either order: servers whose listing arrives first wait in the
 * handler's waitList until LOCAL_DATA_UPDATED, and later ones merge at once. LocalMap is shared
 * state guarded by this object's monitor, and each server's listing lives in its obj field.
 */
package com.melrolia.gallery.cloudalbum;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;

import com.melrolia.cloudclient.CloudClient;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.gallery.R;
import com.melrolia.gallery.cloudalbum.data.FileInfo;
import com.melrolia.gallery.cloudalbum.util.CloudUtils;
import com.melrolia.gallery.settings.GallerySettingsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AutoBackup {
    private static final String TAG = "AutoBackup";
    private Context mContext;
    public static final String AUTO_SYNC_FOLDER = "DCIM";
    /**
     * Remote backups go to "<root>/DCIM" on each server, built as the root dir plus "/" plus this
     * name.
     */
    public static final String REMOTE_DCIM_SYNC_FOLDER = AUTO_SYNC_FOLDER;
    // the absolute local path for DCIM/Camera
    public static final String LOCAL_INTERNAL_DCIM_SYNC_PATH = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera";
    /**
     * Fixed removable-storage camera path; the bucket query matches images here as well as under
     * the internal path.
     */
    public static final String LOCAL_EXTERNAL_DCIM_SYNC_PATH = "/storage/sdcard1/DCIM/Camera";
    
    /**
     * Single shared instance handed out by getinstance.
     */
    private static AutoBackup instance=null;
    QueryHandler mQueryHandler;
    TaskHandler mhandler;
    HandlerThread threadhandler;

    /**
     * Local camera images keyed by display name; the merge compares these names and their sizes
     * against each server's listing.
     */
    HashMap<String, FileInfo> LocalMap=new HashMap<String, FileInfo>();    

    /**
     * Status codes from the cloud engine; 9 and 12 have the same values as CLOUD_UPLOAD_CANCEL and
     * WAITLISTFILES in CloudAgentConstants.
     */
    public final static int CLOUD_UPLOAD_CANCEL = 9;
    public final static int STORAGEERROR = 13;
    public final static int WAITLISTFILES = 12;
    
    /**
     * Listener kinds: each CallbackforCloudEngine acts only on callbacks that match its own kind.
     */
    public final int RES_FILE_LIST = 0;
    public final int RES_CREATE_DIR = 1;
    public final int RES_UPLOAD = 2;
    
    /**
     * Tokens that tell onQueryComplete which of the two chained media queries has finished.
     */
    private static final int TOKEN_QUERY_MEDIA_FILE = 101;
    private static final int TOKEN_QUERY_MEDIA_IMAGE = 102;
    private static final int TOKEN_QUERY_CLOUD = 201;
    
    /**
     * reqBackUpnum is a running count of upload requests sent by mergeMediaAndCloud, carried
     * across runs.
     */
    int reqBackUpnum=0,num=0;
    /**
     * Message codes handled by TaskHandler: one starts a run, one delivers a server listing, one
     * marks local data ready.
     */
    private final int DO_BACKUP=0,CLOUD_DATA_UPDATING=1,LOCAL_DATA_UPDATED=2;

    
    /**
     * Lazily creates the instance; later calls ignore their context and return the instance bound
     * to the first one.
     */
    public static AutoBackup getinstance(Context context){
        if(instance==null){
            instance = new AutoBackup(context);
        }
        return instance;
    }
    
    /**
     * The query handler delivers its results on the looper of the thread that builds this object.
     */
    public AutoBackup(Context context) {
        mContext = context;
        mQueryHandler = new QueryHandler(context);
    }

    /**
     * Runs on AutoBackThread and handles one step at a time; waitList and localUpdated hold
     * per-run state that DO_BACKUP resets.
     */
    private class TaskHandler extends Handler {
        List<CloudStoreInfo.CloudServer> waitList=new ArrayList<CloudStoreInfo.CloudServer>();
        boolean localUpdated=false;
        
        public TaskHandler(Looper l) {
            super(l);
        }
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            switch(msg.what){
                case DO_BACKUP:
                    // A new run forgets the servers and local readiness of any earlier run, so an
                    // old listing is never merged against new local data.
                    waitList.clear();
                    localUpdated=false;
                    doBackUpTask();
                    break;

                case CLOUD_DATA_UPDATING:
                    CloudStoreInfo.CloudServer tempSrv=(CloudStoreInfo.CloudServer) msg.obj;
                    CloudClient.isExistDCIMdir(mContext);
                    Log.i(TAG, "CLOUD_DATA_UPDATING");
                    // Without a remote DCIM folder, creating one is requested and the server gets
                    // an empty listing, so the merge uploads every local image.
                    if(!tempSrv.existDCIMdir)
                    {
                        try {
                            CloudManager.getInstance().registCallbackListener(new CallbackforCloudEngine(RES_CREATE_DIR));
                            CloudManager.getInstance().getIcloudService().reqCreateFolder(tempSrv.getAppId(), tempSrv.getRootDir() + "/" + REMOTE_DCIM_SYNC_FOLDER);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                       
                        tempSrv.obj=new  HashMap<String, FileInfo>();
                    }
                    else
                    {
                        // Otherwise the listing is read from the server's database into a fresh
                        // map on srv.obj.
                        queryCloudImages(tempSrv);
                    }    
                    
                    Log.i(TAG, mContext.getResources().getString(tempSrv.getDisplayname()) + " finished to queryCloudImages---");
                    
                    // Merging needs LocalMap filled; until LOCAL_DATA_UPDATED arrives, the server
                    // is parked in waitList.
                    if(localUpdated)
                    {
                        mergeMediaAndCloud(tempSrv);
                    }
                    else
                    {
                        waitList.add(tempSrv);
                    }
                    
                    break;
                case LOCAL_DATA_UPDATED:
                    // For the rest of this run, servers merge as soon as their listing arrives.
                    localUpdated=true;
                    Log.i(TAG, "LOCAL_DATA has updated,size="+waitList.size());
                    for(int i=0;i<waitList.size();i++)
                    {
                        mergeMediaAndCloud(waitList.get(i));
                    }
                    // Cleared so that a later LOCAL_DATA_UPDATED cannot upload for these servers a
                    // second time.
                    waitList.clear();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts both halves of a run: the asynchronous local media query and one file-list request
     * per auto-sync server, whose results arrive later through onQueryComplete and the listeners.
     */
    private void doBackUpTask()
    {
        Log.i(TAG, "do BackUp Task");
        
        // First clear to avoid possible old information in it
        clearLocalMedia();
        
        // Both camera paths are always passed; a path with no row in the files table makes its
        // subquery match nothing.
        String[] paths=new String[2];
        paths[0]=LOCAL_INTERNAL_DCIM_SYNC_PATH;
        paths[1]=LOCAL_EXTERNAL_DCIM_SYNC_PATH;
        queryMediaBucket(paths);    
        
        //query cloud server files information
        List<CloudStoreInfo.CloudServer> Servers = CloudManager.getInstance().getAvailableServer();
        for (int i = 0; i < Servers.size(); i++) {
            // Reset first, so that a server skipped here, or whose listing fails, is not merged
            // with a listing from an earlier run; mergeMediaAndCloud returns early on null.
            Servers.get(i).obj=null;
            
            if(!GallerySettingsActivity.isAccountAutoSync(Servers.get(i).getAccount(),mContext))
            {
                continue;
            }
            
            Log.i(TAG, mContext.getResources().getString(Servers.get(i).getDisplayname()) + " begin queryCloudImages---");
            // Registered before the request so the listener is in place for the response; the
            // appid ties this listener to one server.
            CloudManager.getInstance().registCallbackListener(new CallbackforCloudEngine(RES_FILE_LIST, Servers.get(i).getAppId()));
            CloudManager.getInstance().reqFileListunderRootFolder(Servers.get(i).getAppId(),Servers.get(i).getRootDir()+"/" + REMOTE_DCIM_SYNC_FOLDER);
            
        }
    }
    
    /**
     * Creates the worker thread only once; getLooper waits until the thread's looper exists, so
     * mhandler is usable when this returns.
     */
    public synchronized void startBackUpTask(){
        if(threadhandler==null){
            threadhandler = new HandlerThread("AutoBackThread");
            threadhandler.start();
    
            mhandler = new TaskHandler(threadhandler.getLooper());
        }
    }
    
    /**
     * Quits the looper, which discards messages still queued, and clears the fields so the next
     * startBackUpTask builds a new thread.
     */
    public synchronized void cancelBackUpTask(){
        Log.i(TAG, "cancel BackUp Task");
        if(threadhandler!=null){
            threadhandler.quit();
            LocalMap.clear();
            mhandler=null;
            threadhandler=null;
        }
       
    }

    /**
     * Asks for the distinct bucket ids of MediaStore rows whose parent is either camera directory;
     * the result returns as TOKEN_QUERY_MEDIA_FILE.
     */
    private void queryMediaBucket(String [] paths) { // query media bucket ids several CAmera files 
        final String EXTERNAL_MEDIA = "external";
        final String[] PROJECTION = new String[] {
                "distinct bucket_id"
        };
        String  SELECTION = "parent = (select _id from files where _data = ?) or parent = (select _id from files where _data = ?)";
        String[] SELECTION_ARGS = { paths[0],paths[1]};
        Uri mediaFileUri = MediaStore.Files.getContentUri(EXTERNAL_MEDIA);
        mQueryHandler.startQuery(TOKEN_QUERY_MEDIA_FILE, null, mediaFileUri,
                PROJECTION, SELECTION, SELECTION_ARGS, null);
    }
   
    /**
     * Replaces srv.obj with a new map from display name to size. A null or empty cursor leaves the
     * map empty, so every local image counts as missing; an exception keeps the rows read so far;
     * a duplicate name keeps the last row.
     */
    private void queryCloudImages(CloudStoreInfo.CloudServer srv) {
        Cursor cursor = null;
        cursor = CloudClient.ListFileFromFolder(mContext, srv.getDBUri(), srv.getRootDir()+"/" + REMOTE_DCIM_SYNC_FOLDER,
                null);
        srv.obj=new HashMap<String, FileInfo>();
        HashMap<String, FileInfo> mCloudMap = (HashMap<String, FileInfo> )srv.obj;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                mCloudMap.clear();
                int size_column = -1;
                int displaynameid = -1;

                displaynameid = cursor.getColumnIndex("DisplayName");
                size_column = cursor.getColumnIndex("Size");
                
                do {
                    int size = cursor.getInt(size_column);
                    String diaplayName=cursor.getString(displaynameid);   
                    
                    FileInfo file = new FileInfo();
                    file.mSize = size;
                    file.mLocalKey=diaplayName;
                    mCloudMap.put(diaplayName, file);
                    Log.i(TAG, "CLOUD: size = " + file.mSize);
                  
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
   
    /**
     * Both mutators hold this object's monitor, the same lock mergeMediaAndCloud holds while
     * cloning, so a merge never copies the map halfway through an update.
     */
    private synchronized void addLocalMedia(String displayName,FileInfo file)
    {
        if(LocalMap!=null)
        {
            LocalMap.put(displayName, file);
        }
    }
    
    private synchronized void clearLocalMedia()
    {
        if(LocalMap!=null)
        {
            LocalMap.clear();
        }
    }
    
    /**
     * Example: local IMG_1.jpg of 2048 bytes is uploaded when the cloud has 1024 bytes or no
     * entry, and skipped when the cloud has 2048. Each upload registers its own RES_UPLOAD
     * listener and adds one to reqBackUpnum.
     */
    private void mergeMediaAndCloud(CloudStoreInfo.CloudServer tempSrv) { // upload local media that is missing or differs on the Cloud server
        
        HashMap<String, FileInfo> mCloudMap;
        HashMap<String, FileInfo> tempMap=null;

        // Clones both maps under the lock and loops over the clones outside it, so a media query
        // refilling LocalMap cannot disturb this loop.
        synchronized (this) {
            if (tempSrv.obj == null)
            {
                Log.i(TAG, "did not query Cloud Image");
                return;
            }
            
            mCloudMap= (HashMap<String, FileInfo> )( (HashMap<String, FileInfo> )tempSrv.obj).clone();
            if(LocalMap!=null)
            {
                tempMap= (HashMap<String, FileInfo>)LocalMap.clone();
            }
        }
      
        if (mCloudMap != null && tempMap!=null) {
            
            Iterator<Map.Entry<String, FileInfo>> iterMedia=tempMap.entrySet().iterator();
            while(iterMedia.hasNext())
            {                                      
                Map.Entry<String, FileInfo> entry=iterMedia.next();
                String key = entry.getKey();    
                FileInfo localFile = entry.getValue();

                // Every upload for this server targets its "<root>/DCIM" folder.
                String targetFile = tempSrv.getRootDir()+"/" + REMOTE_DCIM_SYNC_FOLDER;
                if (mCloudMap.containsKey(key)) {
                    FileInfo cloudFile = mCloudMap.get(key);
                    if (localFile.mSize != cloudFile.mSize) {
                        try {
                            CloudManager.getInstance().registCallbackListener(new CallbackforCloudEngine(RES_UPLOAD));
                            CloudManager.getCloudServiceAndRequest().reqUploadFileToCloud(tempSrv.getAppId(), localFile.mLocalFullImgPath, targetFile);
                            reqBackUpnum++;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        Log.i(TAG, "size reason,upload File "+localFile.mLocalFullImgPath + " to " + targetFile);
                    }
                } else {
                    //upload file
                    try {
                        CloudManager.getInstance().registCallbackListener(new CallbackforCloudEngine(RES_UPLOAD));
                        CloudManager.getCloudServiceAndRequest().reqUploadFileToCloud(tempSrv.getAppId(), localFile.mLocalFullImgPath, targetFile);
                        reqBackUpnum++;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "none in cloud,upload File " + localFile.mLocalFullImgPath + " to " + targetFile);
                }
            }
            
            tempMap.clear();
            mCloudMap.clear();
        }
        else
        {
            
            Log.i(TAG, "mCloudMap==null or tempMap==null");
        }
    }
    
    /**
     * Builds a bucket_id filter from the first id, or from the first two when there is more than
     * one; the result returns as TOKEN_QUERY_MEDIA_IMAGE.
     */
    private void queryMediaImages(ArrayList<Integer> bucketId) {
        Uri mediaImageUri=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;        
        final String[] PROJECTION2 = new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.DATE_MODIFIED};
        
        String selection ;
        if(bucketId.size()==1)
        {
            Log.i(TAG, "bucket 1");
            selection = "bucket_id"+" = '"+String.valueOf(bucketId.get(0))+"'";
        }
        else
        {
            selection = "bucket_id"+" = '"+String.valueOf(bucketId.get(0))+"'"+" or "+"bucket_id"+" = '"+String.valueOf(bucketId.get(1))+"'";
        }
        
        mQueryHandler.startQuery(TOKEN_QUERY_MEDIA_IMAGE,
        null, mediaImageUri, PROJECTION2, selection, null, null);
    }
    
    /**
     * Receives the two chained MediaStore queries: bucket ids lead to the image query, whose rows
     * fill LocalMap before LOCAL_DATA_UPDATED is posted to the worker.
     */
    private final class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie,
                Cursor cursor) {
            switch (token) {
                case TOKEN_QUERY_MEDIA_FILE:
                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            int bucketIDName_column = -1;
                            ArrayList<Integer> bucketId= new ArrayList<Integer>();
                            do{
                                int bucketID = -1;
                                bucketIDName_column = cursor.getColumnIndex("bucket_id");

                                bucketID = cursor.getInt(bucketIDName_column);
                                
                                Log.i(TAG, "MEDIA bucket id= "+bucketID);
                                bucketId.add(bucketID);
                            }while(cursor.moveToNext());
                            
                            // Chains the image query; LocalMap is filled only when that query
                            // completes.
                            queryMediaImages(bucketId);
                        }
                        else
                        {
                            Log.i(TAG, "no local Camera DIR");
                            // With no camera bucket the run stops: the worker quits, and listings
                            // that arrive later find no handler and are not posted.
                            cancelBackUpTask();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    break;
                    
                case TOKEN_QUERY_MEDIA_IMAGE:
                    try {
                        if (cursor != null && cursor.moveToFirst())                        {
                            int data_column = -1;
                            int size_column = -1;
                            int date_modify_column = -1;
                            int displayName_column = -1;
                                
                            String strFilePath = null;
                            String displayName=null;
                            int size = 0;
                            
                            // Cleared again just before filling, so rows from an earlier run
                            // cannot mix with these.
                            clearLocalMedia();
                            
                            Log.i(TAG, "Query local camera images");
                            do {
                                data_column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                                size_column = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                                date_modify_column = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
                                displayName_column = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                                
                                displayName = cursor.getString(displayName_column);
                                size = cursor.getInt(size_column);
                                cursor.getInt(date_modify_column);
                                strFilePath = cursor.getString(data_column);
                                    
                                FileInfo file = new FileInfo();
                                file.mSize = size;
                                file.mLocalKey=displayName;
                                file.mLocalFullImgPath=strFilePath;
                                
                                // An image with the same display name in both camera directories
                                // keeps only the later row.
                                addLocalMedia(displayName, file);
                            } while (cursor.moveToNext());
                        }
                        else
                        {
                            Log.i(TAG, "no local Iamge in Cameras");
                            cancelBackUpTask();
                        }
                        
                        // Posted only after the loop, so the servers in waitList merge against the
                        // complete map.
                        Message msg=  Message.obtain(mhandler,
                                LOCAL_DATA_UPDATED);
                        msg.sendToTarget();
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
            }
            }
        }

    /**
     * The fixed id 1111 makes each backup notification replace the previous one instead of
     * stacking.
     */
    private void sendNotification(CloudStoreInfo.CloudServer srv,String targetname)
    {
        // no action
        Intent mIntent = new Intent();
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent mContentIntent = PendingIntent.getActivity(mContext, 0, mIntent, 0);
        
        // Fills the notification_backup_content string with the uploaded file name and the
        // server's display name.
        String text = String.format(mContext.getString(R.string.notification_backup_content), targetname, mContext.getString(srv.getDisplayname()));
        int id = 1111;
        NotificationManager notificationManager = (NotificationManager)
        mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification.Builder(mContext)
        .setContentTitle(mContext.getString(R.string.notification_backup_title))
        .setContentText("" + text)
        .setSmallIcon(R.drawable.notification_backups)
        .setDefaults(Notification.DEFAULT_SOUND)
        .setAutoCancel(true).setContentIntent(mContentIntent).build();

        notificationManager.notify(id, notification);
    }
    /**
     * Listener for one cloud request, told apart by resType and, for listings, by listAppid; it
     * unregisters itself once its own request is finished.
     */
    class CallbackforCloudEngine extends CloudManager.CallbackListener  {
        private int resType=0;
        // The server whose listing a RES_FILE_LIST listener waits for; each server has its own.
        private String listAppid;
        public CallbackforCloudEngine(int type) {
            resType=type;
        }

        public CallbackforCloudEngine(int type, String appid) {
            this(type);
            listAppid=appid;
        }

        @Override
        public void resCreateFolder(String appid, int iStatus, String strTargetFileName) {
            if(resType==RES_CREATE_DIR)
            {
                List<CloudStoreInfo.CloudServer> Servers = CloudManager.getInstance().getAvailableServer();
                for (int i = 0; i < Servers.size(); i++) {
                    String targetFile=Servers.get(i).getRootDir()+"/" + REMOTE_DCIM_SYNC_FOLDER;
                    if(targetFile.equals(strTargetFileName)){
                        if (iStatus == 0) {
                            Log.i(TAG, "Create new Album successfully for Auto backup,which is " + strTargetFileName);
                        } else {
                            Log.i(TAG, "Failed to create new Album,which is " + strTargetFileName + " error code="+iStatus);
                        }
                        
                        CloudManager.getInstance().unregistCallbackListener(this);
                    }
                    
                }
            }
            
        }
        
        @Override
        public void resListFiles(String appid, int iStatus) {
            // Ignores callbacks for other kinds of request and listings from other servers.
            if(resType ==RES_FILE_LIST && appid.equals(listAppid))
            {
                List<CloudStoreInfo.CloudServer> Servers = CloudManager.getInstance().getAvailableServer();
                Log.i(TAG, "resListFiles--iStatus="+iStatus+",appid="+appid);
                for (int i = 0; i < Servers.size(); i++) {
                    
                    if(Servers.get(i).getAppId().equals(appid))
                    {
                        if (iStatus == 0) {
                            Log.i(TAG, "send msg CLOUD_DATA_UPDATING");
                            // Drops any pending CLOUD_DATA_UPDATING of this server before posting
                            // this one after 500 ms. A cancelled task has no handler to update.
                            TaskHandler handler = mhandler;
                            if (handler != null) {
                                handler.removeMessages(CLOUD_DATA_UPDATING, Servers.get(i));
                                Message msg=  Message.obtain(handler, CLOUD_DATA_UPDATING,Servers.get(i));
                                handler.sendMessageDelayed(msg, 500);
                            }
                        } else if(iStatus!=WAITLISTFILES){
                            Log.i(TAG, "Failed to request ListFiles" + " error code=" + iStatus);
                            // Only this server is left out; the local map serves the other servers.
                            Servers.get(i).obj=null;
                        }
                        else{
                            return;
                        }
                        
                        Log.i(TAG, "finished to resListFiles .so unregistCallbackListener");
                        CloudManager.getInstance().unregistCallbackListener(this);
                    }
                }
            }
 
        }
        @Override
        public void resUploaded(String appid, int iState, String strTargetFileName) {
            if(resType==RES_UPLOAD)
            {
                super.resUploaded(appid, iState, strTargetFileName);
                if (iState == 0) {
                    List<CloudStoreInfo.CloudServer> Servers = CloudManager.getInstance().getAvailableServer();
                    for (int i = 0; i < Servers.size(); i++) {
                        if(Servers.get(i).getAppId().equals(appid))
                        {
                            // Passes the name from the last slash on, slash included:
                            // "<root>/DCIM/IMG_1.jpg" gives "/IMG_1.jpg". A name with no slash, or
                            // with a slash only at index 0, gets no notification.
                            if(strTargetFileName!=null&& strTargetFileName.lastIndexOf("/")>0)
                            {
                                sendNotification(Servers.get(i),strTargetFileName.substring(strTargetFileName.lastIndexOf("/")));
                            }
                            // Unregisters only when a server with that appid is found.
                            CloudManager.getInstance().unregistCallbackListener(this);
                            return;
                        }
                    }
                }
                
                // Cancel and storage errors end this listener; other non-zero states leave it
                // registered.
                if(iState==CLOUD_UPLOAD_CANCEL || iState==STORAGEERROR){
                    Log.i(TAG, "upload error,state="+iState);
                    CloudManager.getInstance().unregistCallbackListener(this);
                }
            }

           
        }
    };
    
    /**
     * Skips the run when offline, or when the wifi-only setting is on and the network is not wifi.
     * Otherwise it makes sure the worker exists before posting, because cancelBackUpTask may have
     * cleared mhandler.
     */
    public synchronized void requestBackUp() {
        Log.i(TAG, "requestBackUp......");
        if(!isNetConnected(mContext) || (GallerySettingsActivity.isOnlyWifiAutoSync(mContext) && !CloudUtils.isWifiNetwork(mContext)))
        {
            return;
        }
        startBackUpTask();
        mhandler.sendEmptyMessage(DO_BACKUP);
    }
    
    public static boolean isNetConnected(Context context) {
        // true-connected false--- disconnected
        ConnectivityManager connectivitymanager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
        // A null active network counts as disconnected.
        boolean isConnected = networkinfo != null && networkinfo.isAvailable();
        if (isConnected) {
            Log.i(TAG, "network connected");
        } else {
            Log.i(TAG, "network disconnected");
        }

        return isConnected;

    }
}
