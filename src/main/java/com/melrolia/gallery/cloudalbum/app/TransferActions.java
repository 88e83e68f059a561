package com.melrolia.gallery.cloudalbum.app;

import android.app.Activity;
import android.content.Intent;

import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.gallery.R;
import com.melrolia.gallery.cloudalbum.CloudImage;
import com.melrolia.gallery.cloudalbum.CloudManager;
import com.melrolia.gallery.cloudalbum.util.CloudUtils;
import com.melrolia.gallery.data.LocalImage;
import com.melrolia.gallery.data.MediaItem;

import java.util.List;

/**
 * PhotoPage's transfer actions: queue the current local photo for upload to the root folder of
 * the first signed-in server, queue the current cloud photo for download into the settings'
 * download folder, or open the manager. The service of a queue starts when a photo joins it.
 */
public class TransferActions {
    public static boolean onItemSelected(Activity activity, MediaItem photo, int itemId) {
        switch (itemId) {
        case R.id.action_upload: {
            CloudManager manager = CloudManager.getInstance();
            List<CloudStoreInfo.CloudServer> servers = manager == null ? null : manager.getLoginServer();
            if (photo instanceof LocalImage && servers != null && !servers.isEmpty()
                    && CloudUtils.uploadImage(activity, photo.getFilePath(), servers.get(0).getRootDir(), true)) {
                activity.startService(new Intent(activity, UploadService.class));
            }
            return true;
        }
        case R.id.action_download:
            if (photo instanceof CloudImage && CloudUtils.downloadImage(activity, photo.getFilePath(),
                    ((CloudImage) photo).getLocalThumbPath(), true)) {
                activity.startService(new Intent(activity, DownloadService.class));
            }
            return true;
        case R.id.action_ul_dl_manage:
            activity.startActivity(new Intent(activity, UploadDownloadManagerActivity.class));
            return true;
        default:
            return false;
        }
    }
}
