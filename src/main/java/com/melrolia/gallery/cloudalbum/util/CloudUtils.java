/*
 * Builds the cloud album's cache path, reports network state, keeps upload and download stop flags
 * in shared preferences, and turns local files, media sets and cloud items into queue entries
 * stored through CloudAlbumHelper. The transfer methods nest: folders call folder, folder calls
 * images, and images call image. Each outer level passes notify false inward and ORs the results,
 * so one notification and toast come from the outermost call that got notify true. An entry is
 * added only when CloudAlbumHelper says it is not already listed. Its app id comes from
 * CloudManager's server definition for the cloud path.
 */
package com.melrolia.gallery.cloudalbum.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.melrolia.gallery.R;
import com.melrolia.gallery.cloudalbum.CloudImage;
import com.melrolia.gallery.cloudalbum.CloudManager;
import com.melrolia.gallery.cloudalbum.data.DownloadData;
import com.melrolia.gallery.cloudalbum.data.UploadData;
import com.melrolia.gallery.cloudalbum.provider.CloudAlbumHelper;
import com.melrolia.gallery.common.Utils;
import com.melrolia.gallery.data.MediaItem;
import com.melrolia.gallery.data.MediaObject;
import com.melrolia.gallery.data.MediaSet;
import com.melrolia.gallery.data.Path;
import com.melrolia.gallery.settings.GallerySettingsActivity;

import java.io.File;
import java.util.ArrayList;

public class CloudUtils {
    /**
     * Folder name that getCachePath appends under the app's external cache directory.
     */
    private static final String CACHE_FOLDER = ".CloudCache";

    /**
     * Sync authority that isAutoBackUpOn checks together with the master sync switch.
     */
    public static final String GALLERY_AUTHORITY = "com.melrolia.cloudalbumsync";
    /**
     * Account type searched by getMangoAccount, which uses only the first match.
     */
    private static final String ACCOUNT_TYPE = "com.melrolia.account";

    public static final String TAG = "CloudUtils";

    /**
     * Result is the external cache directory followed by "/.CloudCache", for example
     * ".../cache/.CloudCache".
     */
    public static String getCachePath(Context context){
        String cacheRootPath = context.getExternalCacheDir().getAbsolutePath();

        return cacheRootPath + "/" + CACHE_FOLDER;
    }

    /**
     * True when there is an active network that reports itself available, whatever its type;
     * isWifiNetwork is the check for WiFi specifically.
     */
    public static boolean isNetConnected(Context context){
         ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

         NetworkInfo info = connectivity.getActiveNetworkInfo();
         if (info != null && info.isAvailable()){
             return true;
         }

         return false;
    }
    
    
    public static void toast(){
    }

    /**
     * Stores the upload manager's stopped flag in the private "Gallery_Pre" preferences; commit
     * writes synchronously, so getUploadPreStatus sees the new value as soon as this returns.
     */
    public static void setUploadPreStatus(Context c, boolean stopped){
        SharedPreferences settings = c.getSharedPreferences("Gallery_Pre", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("upload_manager_stopped", stopped);
        editor.commit();
    }
    
    /**
     * Reads the flag written by setUploadPreStatus; it is false when the flag was never set.
     */
    public static boolean getUploadPreStatus(Context c){
        return c.getSharedPreferences("Gallery_Pre", Context.MODE_PRIVATE).getBoolean("upload_manager_stopped", false);
    }

    /**
     * Uses the same preference file as setUploadPreStatus but a separate key, so the upload and
     * download flags are independent.
     */
    public static void setDownloadPreStatus(Context c, boolean stopped){
        SharedPreferences settings = c.getSharedPreferences("Gallery_Pre", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("download_manager_stopped", stopped);
        editor.commit();
    }
    
    public static boolean getDownloadPreStatus(Context c){
        return c.getSharedPreferences("Gallery_Pre", Context.MODE_PRIVATE).getBoolean("download_manager_stopped", false);
    }

    
    /**
     * Returns the first account of the Mango account type, or null if there is none.
     */
    public static Account getMangoAccount(Context context){
        Account[] account = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        if (account != null && account.length > 0){
            return account[0];
        }
        return null;
    }
    /**
     * Checks if auto backup is on, i.e. both the master sync and the
     * sync of the gallery authority are enabled for the account.
     */
    public static boolean isAutoBackUpOn(Account account){
        if (account != null){
            boolean backUpOn = ContentResolver.getSyncAutomatically(account, GALLERY_AUTHORITY);
            boolean masterSync = ContentResolver.getMasterSyncAutomatically();
            if (masterSync && backUpOn){
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Scans every network and returns true only when one of WiFi type is connected, stopping at
     * the first match; with no connectivity service or no networks it returns false.
     */
    public static boolean isWifiNetwork(Context context) {
        boolean wifiOn = false;
        ConnectivityManager cm =
                (ConnectivityManager) context.getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);

        if (null != cm) {
            NetworkInfo[] ni = cm.getAllNetworkInfo();
            if (null != ni) {
                for (int i = 0; i < ni.length; i++) {
                    if (ni[i].getType() == ConnectivityManager.TYPE_WIFI
                            && ni[i].isConnected()) {
                        wifiOn = true;
                        Log.i(TAG, "is wifi network");
                        break;
                    }
                }
            }
        }
        if (wifiOn == false)
            Log.i(TAG, "is not wifi network");
        return wifiOn;
    }
    
    /**
     * Returns the text before the last slash, so "/a/b/c.jpg" gives "/a/b".
     */
    public static String getParentPath(String path) {
        int index = path.lastIndexOf("/");
        return path.substring(0, index);
    }

    /**
     * Returns the text after the last slash, so "/a/b/c.jpg" gives "c.jpg"; with no slash,
     * lastIndexOf gives -1 and the whole string comes back.
     */
    public static String getFileNameFromPath(String path) {
        int index = path.lastIndexOf("/");
        return path.substring(index + 1);
    }
    
    /**
     * Counts every row of the external images table with a count(*) projection and returns 0 when
     * the query gives no cursor.
     */
    public static int getImageCountOfAlbumSetPage(Context context) {
        int result = 0;
        Uri mediaImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        
		final String[] COUNT_PROJECTION = {"count(*)"};        
        
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(mediaImageUri, COUNT_PROJECTION,
                null, null, null);

        if (null == cursor) {
            Log.w(TAG, "query fail");
            return result;
        }

        try {
            // A count query yields exactly one row, so the first moveToNext has to succeed; the
            // finally block closes the cursor even if the assertion throws.
            Utils.assertTrue(cursor.moveToNext());
            result = cursor.getInt(0);
        } finally {
            cursor.close();
        }

        Log.i("amin", "image count = " + result);
        return result;
    }

    /**
     * Same count as getImageCountOfAlbumSetPage, but over the external video table.
     */
    public static int getVideoCountOfAlbumSetPage(Context context) {
        int result = 0;
        Uri mediaImageUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        
        final String[] COUNT_PROJECTION = {"count(*)"};        
        
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(mediaImageUri, COUNT_PROJECTION,
                null, null, null);

        if (null == cursor) {
            Log.w(TAG, "query fail");
            return result;
        }

        try {
            Utils.assertTrue(cursor.moveToNext());
            result = cursor.getInt(0);
        } finally {
            cursor.close();
        }

        Log.i("amin", "video count = " + result);
        return result;
    }
    
    /**
     * Replaces each CloudManager.CLOUD_FILESEPARATE_MARK in the path text with "/" and then strips
     * a leading "/cloud/", which gives the path form used for server lookups and queue entries.
     */
    public static String convertToClouldPath(Path path){
        String temppath = path.toString();
        temppath = temppath.replace(CloudManager.CLOUD_FILESEPARATE_MARK, "/");

        if (temppath.startsWith("/cloud/")){
            temppath = temppath.substring("/cloud/".length());
        }
        return temppath;
    }
    
    /**
     * String form of the same conversion; text that does not start with "/cloud/" gets only the
     * separator replacement.
     */
    public static String convertToClouldPath(String strpath){
        String temppath = strpath.replace(CloudManager.CLOUD_FILESEPARATE_MARK, "/");
        
        if (temppath.startsWith("/cloud/")){
            temppath = temppath.substring("/cloud/".length());
        }
        return temppath;
    }
    
    /**
     * Queues one local file for upload to the cloud folder uploadPath. Returns true only when a
     * new entry was added; empty arguments, a failed server lookup or a duplicate all give false.
     */
    public static boolean uploadImage(Context context, String path, String uploadPath,
            boolean notify) {
        Log.d(TAG, "uploadImage() path = " + path + ", uploadPath = "
                + uploadPath);

        boolean ret = false;

        boolean valid = true;
        if (null == path || 0 >= path.length() || null == uploadPath
                || 0 == uploadPath.length()) {
            valid = false;
        }

        if (valid) {
            int index = path.lastIndexOf("/");
            String fileName = path.substring(index + 1);

            // The sync key joins the full local path with the file name: "/sdcard/a.jpg" becomes
            // "//sdcard/a.jpg/a.jpg".
            String sync_key = "/" + path + "/" + fileName;
            String local_path = path;
            String app_id = null;
            String cloud_path = convertToClouldPath(uploadPath);
            CloudManager cloudManager = CloudManager.getInstance();

            // Any exception from the server lookup, including one from a null definition, returns
            // false before anything is queued.
            try {
                app_id = cloudManager.getServerDefine(cloud_path).getAppId();
            } catch (Exception e) {
                Log.e(TAG, "uploadImage() getServerDefine Exception: " + e);
                return false;
            }


            boolean is_group = false;
            int which_group = UploadData.UploadGroup.GROUP_UPLOAD_LIST;
            int upload_progress = 0;
            // waiting status
            int upload_status = UploadData.UploadStatus.STATUS_WAIT;
            // New entries start in the upload list group with progress 0 and waiting status.
            UploadData uploadData = new UploadData(sync_key, local_path, cloud_path,
                    is_group, which_group, upload_progress, upload_status, app_id);

            
            // The existence check stops repeated requests for the same item from queueing it
            // twice; what counts as the same item is decided by CloudAlbumHelper.
            if (!CloudAlbumHelper.isExistOnUploadList(context, uploadData)) {
                CloudAlbumHelper.addItemForUpload(context, uploadData);
                ret = true;
            }

            // The notification and toast happen only after a real insertion.
            if (notify && ret) {
                CloudAlbumHelper.notifyUploadChanged(context);
                showUploadDownloadToast(context, true);
            }
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Queues every path to the same cloud folder and returns true if any item was newly added. The
     * inner calls pass notify false, so one notification covers the whole batch.
     */
    public static boolean uploadImages(Context context,
            ArrayList<String> paths, String uploadPath, boolean notify) {
        boolean ret = false;

        if (null == paths || 0 == paths.size()) {
            return ret;
        }

        for (String loopEntry : paths) {
            ret |= uploadImage(context, loopEntry, uploadPath, false);
        }

        if (notify && ret) {
            CloudAlbumHelper.notifyUploadChanged(context);
            showUploadDownloadToast(context, true);
        }

        return ret;
    }

    /**
     * Collects the file paths of the set's image items, skipping null entries and other media
     * types such as video, and uploads them all to uploadPath.
     */
    public static boolean uploadFolder(Context context, MediaSet mediaSet,
            String uploadPath, boolean notify) {
        boolean ret = false;

        if (null == mediaSet) {
            return ret;
        }

        int totalCount;
        ArrayList<MediaItem> items;

        totalCount = mediaSet.getMediaItemCount();
        // Reads the whole set as a single range starting at index 0.
        items = mediaSet.getMediaItem(0, totalCount);

        if (null == items || 0 == items.size()) {
            return ret;
        }

        ArrayList<String> paths = new ArrayList<String>();
        paths.clear();

        for (MediaItem loopEntry : items) {
            if (loopEntry != null
                    && loopEntry.getMediaType() == MediaObject.MEDIA_TYPE_IMAGE) {
                paths.add(loopEntry.getFilePath());
            }
        }

        ret |= uploadImages(context, paths, uploadPath, notify);

        return ret;
    }

    /**
     * Pairs each media set with the cloud path at the same index. Both lists must be non-empty and
     * the same size, otherwise nothing is queued.
     */
    public static boolean uploadFolders(Context context,
            ArrayList<MediaSet> mediaSet, ArrayList<String> cloud_paths,
            boolean notify) {
        boolean ret = false;

        boolean valid = true;
        if (null == mediaSet || 0 == mediaSet.size()) {
            valid = false;
        }
        if (null == cloud_paths || 0 == cloud_paths.size()) {
            valid = false;
        }

        if (valid && mediaSet.size() != cloud_paths.size()) {
            valid = false;
        }

        if (valid) {
            String path;

            int index = 0;
            for (MediaSet loopEntry : mediaSet) {
                if (loopEntry != null) {
                    path = cloud_paths.get(index);

                    // Sets whose paired path is null or empty are skipped without failing the
                    // call.
                    if (null != path && 0 < path.length()) {
                        Log.d(TAG, "uploadFolders() " + path);

                        ret |= uploadFolder(context, loopEntry, path, false);
                    }
                }

                // The index advances even for skipped null sets, so each set stays paired with its
                // own cloud path.
                index++;
            }

            if (notify && ret) {
                CloudAlbumHelper.notifyUploadChanged(context);
                showUploadDownloadToast(context, true);
            }
        } else {
            ret = false;
        }

        return ret;
    }
    
    
    /**
     * Downloads into the configured download folder with no subfolder.
     */
    public static boolean downloadImage(Context context, String cloud_path,
            String sync_key, boolean notify) {
        return downloadImage(context, cloud_path, sync_key, null, notify);
    }
    
    /**
     * Queues one cloud item for download and returns true only when it was newly added.
     */
    public static boolean downloadImage(Context context, String cloud_path,
            String sync_key, String subLocalDir, boolean notify) {
        boolean ret = false;

        Log.d(TAG, "downloadImage() cloudPath = " + cloud_path
                + ", thumbPath = " + sync_key);

        boolean valid = true;
        if (null == cloud_path || 0 >= cloud_path.length()) {
            valid = false;
        }

        if (valid) {
            // The destination is the download path from settings, falling back to the default
            // download album segment when that is unset, and then the optional subfolder is
            // appended.
            String local_path = GallerySettingsActivity.getDownloadPath(context);

            if (null == local_path || 0 == local_path.length()) {
                local_path = Path.DEFAULT_DOWNLOAD_ALBUM.getmSegment();
            }
            
            if (null != subLocalDir && 0 < subLocalDir.length()) {
                local_path += "/" + subLocalDir;
            }

            // The folder is created here only when notify is true. downloadFolder creates it
            // beforehand regardless of notify.
            if (notify) {
                File vFile = new File(local_path);

                if (!vFile.exists()) {
                    if (!vFile.mkdirs()) {
                        Log.d(TAG, "downloadImage() mkdirs fail");

                        return false;
                    }
                }
            }
            Log.d(TAG, "downloadImage() localDir: " + local_path);

            int index = cloud_path.lastIndexOf("/");
            String fileName = cloud_path.substring(index + 1);

            // Without a sync key, the cloud path itself serves as the key.
            if (null == sync_key || 0 == sync_key.length()) {
                sync_key = cloud_path;
            }

            boolean is_group = false;
            int which_group = DownloadData.DownloadGroup.GROUP_DOWNLOAD_LIST;
            int download_progress = 0;
            // waiting status
            int download_status = DownloadData.DownloadStatus.STATUS_WAIT;
            String app_id = null;

            CloudManager cloudManager = CloudManager.getInstance();


            try {
                app_id = cloudManager.getServerDefine(cloud_path).getAppId();
                Log.d(TAG, "downloadImage() app_id: " + app_id);
            } catch (Exception e) {
                Log.e(TAG, "downloadImage() getServerDefine Exception: " + e);
                return false;
            }

            // Unlike UploadData, the argument order here puts the app id before the cloud path.
            DownloadData downloadData = new DownloadData(sync_key, local_path,
                    app_id, cloud_path, is_group, which_group,
                    download_progress, download_status);

            if (!CloudAlbumHelper.isExistOnDownloadList(context, downloadData)) {
                CloudAlbumHelper.addItemForDownload(context, downloadData);
                ret = true;
            }

            if (notify && ret) {
                CloudAlbumHelper.notifyDownloadChanged(context);
                showUploadDownloadToast(context, false);
            }
        } else {
            ret = false;
        }

        return ret;
    }
    
    public static boolean downloadImages(Context context,
            ArrayList<String> cloud_paths, ArrayList<String> sync_keys, boolean notify) {
        return downloadImages(context, cloud_paths, sync_keys, null, notify);  
    }

    /**
     * Needs parallel, non-empty lists of equal size; item i is queued with sync_keys[i] as its
     * key.
     */
    public static boolean downloadImages(Context context,
            ArrayList<String> cloud_paths, ArrayList<String> sync_keys, 
            String subLocalDir, boolean notify) {
        boolean ret = false;

        boolean valid = true;
        if (null == cloud_paths || 0 >= cloud_paths.size()) {
            valid = false;
        }

        if (null == sync_keys || 0 >= sync_keys.size()) {
            valid = false;
        }

        if (valid && cloud_paths.size() != sync_keys.size()) {
            valid = false;
        }

        if (valid) {
            String local_path = GallerySettingsActivity.getDownloadPath(context);

            if (null == local_path || 0 == local_path.length()) {
                local_path = Path.DEFAULT_DOWNLOAD_ALBUM.getmSegment();
            }

            if (null != subLocalDir && 0 < subLocalDir.length()) {
                local_path += "/" + subLocalDir;
            }
            if (notify) {
				File vFile = new File(local_path);
				
				if (!vFile.exists()){
					if (!vFile.mkdirs()){
						Log.d(TAG, "downloadImages() mkdirs fail");
	
						return false;
					}
					
				}
            }

            int index;

            index = 0;
            // subLocalDir is passed through, so each item computes the same destination folder
            // again.
            for (String loopEntry : cloud_paths) {
                ret |= downloadImage(context, loopEntry,
                        sync_keys.get(index), subLocalDir, false);

                index++;
            }

            if (notify && ret) {
                CloudAlbumHelper.notifyDownloadChanged(context);
                showUploadDownloadToast(context, false);
            }
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Downloads every CloudImage in the set into a subfolder named after the set, using each
     * image's local thumbnail path as its sync key; other item types are skipped.
     */
    public static boolean downloadFolder(Context context,
            MediaSet cloudMediaSet, boolean notify) {
        boolean ret = false;

        if (null == cloudMediaSet) {
            return ret;
        }

        int totalCount;
        ArrayList<MediaItem> items;

        totalCount = cloudMediaSet.getMediaItemCount();
        items = cloudMediaSet.getMediaItem(0, totalCount);

        if (null == items || 0 == items.size()) {
            return ret;
        }

        ArrayList<String> cloud_paths = new ArrayList<String>();
        ArrayList<String> sync_keys = new ArrayList<String>();
        cloud_paths.clear();
        sync_keys.clear();

        for (MediaItem loopEntry : items) {
            if (loopEntry instanceof CloudImage) {
                cloud_paths.add(loopEntry.getFilePath());
                sync_keys.add(((CloudImage) loopEntry)
                        .getLocalThumbPath());
            }
        }
        
        String local_path = GallerySettingsActivity.getDownloadPath(context);
        
        if (null == local_path || 0 == local_path.length()) {
            local_path = Path.DEFAULT_DOWNLOAD_ALBUM.getmSegment();
        }
        
        String subLocalDir = cloudMediaSet.getName();
        if (null != subLocalDir && 0 < subLocalDir.length()) {
            local_path += "/" + subLocalDir;
        }
        // The folder is created here unconditionally, so downloadFolders can pass notify false and
        // the destination still exists.
        File vFile = new File(local_path);

        if (!vFile.exists()) {
            if (!vFile.mkdirs()) {
                Log.d(TAG, "downloadFolder() mkdirs fail");

                return false;
            }
        }

        // notify is passed through, so downloadImages may check the folder again and sends the
        // single notification for this set.
        ret |= downloadImages(context, cloud_paths, sync_keys, subLocalDir, notify);

        return ret;
    }

    /**
     * Downloads each non-null set and returns true if any item was newly queued; the single
     * notification comes from this level.
     */
    public static boolean downloadFolders(Context context,
            ArrayList<MediaSet> cloudMediaSet, boolean notify) {
        boolean ret = false;

        if (null == cloudMediaSet || 0 == cloudMediaSet.size()) {
            return ret;
        }

        for (MediaSet loopEntry : cloudMediaSet) {
            if (loopEntry != null) {
                ret |= downloadFolder(context, loopEntry, false);
            }
        }

        if (notify && ret) {
            CloudAlbumHelper.notifyDownloadChanged(context);
            showUploadDownloadToast(context, false);
        }

        return ret;
    }

    /**
     * Picks the toast text by direction: the upload-list message or the download-list message.
     */
    private static void showUploadDownloadToast(Context context, boolean isUpload) {
        int strId = R.string.add_to_download_list;
        if (isUpload) {
            strId = R.string.add_to_upload_list;
        }
        Toast.makeText(context, strId, Toast.LENGTH_SHORT).show();
    }
}
