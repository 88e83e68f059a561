package com.melrolia.gallery.cloudalbum;

import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.cloudclient.FolderInfo;
import com.melrolia.gallery.app.GalleryApp;
import com.melrolia.gallery.data.ChangeNotifier;
import com.melrolia.gallery.data.MediaSet;
import com.melrolia.gallery.data.Path;

/**
 * One cloud folder ("/cloud/<folder>"); its folder name keeps "/" as
 * CloudManager.CLOUD_FILESEPARATE_MARK.
 */
public class CloudAlbum extends MediaSet {
    public final String mFolderName;
    public final ChangeNotifier mNotifierImages;

    public CloudAlbum(Path path, GalleryApp application, String folderName, FolderInfo folderInfo) {
        super(path, nextVersionNumber());
        mFolderName = folderName;
        mNotifierImages = new ChangeNotifier(this,
                CloudStoreInfo.AccountContextInfoColumns.CONTENT_URI, application);
    }

    /** Marks the album changed once the agent answers the listing CloudManager asks for. */
    public void setupResFileCallback() {
        CloudManager.getInstance().registCallbackListener(new CloudManager.CallbackListener() {
            @Override
            public void resListFiles(String appid, int iStatus) {
                if (iStatus == CloudManager.CLOUDAGENT_WAITLISTFILES) return;
                CloudManager.getInstance().unregistCallbackListener(this);
                if (iStatus == CloudManager.CLOUDAGENT_SUCCESS) notifyDataDirty();
            }
        });
    }

    public void notifyDataDirty() {
        mNotifierImages.fakeChange();
    }

    @Override
    public String getName() {
        int i = mFolderName.lastIndexOf(CloudManager.CLOUD_FILESEPARATE_MARK);
        return i < 0 ? mFolderName : mFolderName.substring(i + CloudManager.CLOUD_FILESEPARATE_MARK.length());
    }

    @Override
    public long reload() {
        if (mNotifierImages.isDirty()) {
            mDataVersion = nextVersionNumber();
        }
        return mDataVersion;
    }
}
