/*
 * Presents the image files of one cloud folder as a media set. reload() re-reads the folder
 * listing from the cloud client's database only when the ChangeNotifier is dirty, and then takes a
 * new data version. The notifier becomes dirty on a change in the account provider or through
 * notifyDataDirty(). setupResFileCallback arranges for that call once a listing succeeds.
 * getMediaItem turns each kept record id into a child path and resolves it through DataManager.
 * The notifier starts dirty, so the first reload always loads, and counts reflect the list from
 * the last reload.
 */
package com.melrolia.gallery.cloudalbum;

import com.melrolia.cloudclient.CloudClient;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.cloudclient.FolderInfo;
import com.melrolia.gallery.app.GalleryApp;
import com.melrolia.gallery.data.ChangeNotifier;
import com.melrolia.gallery.data.DataManager;
import com.melrolia.gallery.data.MediaItem;
import com.melrolia.gallery.data.MediaSet;
import com.melrolia.gallery.data.Path;

import java.util.ArrayList;

/**
 * One cloud folder ("/cloud/<folder>"); its folder name keeps "/" as
 * CloudManager.CLOUD_FILESEPARATE_MARK. Its items are the photos the agent lists right in that
 * folder, by name, each a CloudImage "/cloud/<folder>/<row id>".
 */
public class CloudAlbum extends MediaSet {
    public final String mFolderName;
    public final ChangeNotifier mNotifierImages;
    private final GalleryApp mApplication;
    /**
     * reload() replaces this list whole and never edits it in place, so getMediaItem copies the
     * reference once and reads one consistent list.
     */
    private ArrayList<FolderInfo> mImages = new ArrayList<FolderInfo>();

    public CloudAlbum(Path path, GalleryApp application, String folderName, FolderInfo folderInfo) {
        super(path, nextVersionNumber());
        // The name keeps the separator mark in place of "/"; loadImages turns it back into "/"
        // before querying.
        mFolderName = folderName;
        mApplication = application;
        mNotifierImages = new ChangeNotifier(this,
                CloudStoreInfo.AccountContextInfoColumns.CONTENT_URI, application);
    }

    /** Marks the album changed once the agent answers the listing CloudManager asks for. */
    public void setupResFileCallback() {
        CloudManager.getInstance().registCallbackListener(new CloudManager.CallbackListener() {
            @Override
            public void resListFiles(String appid, int iStatus) {
                // A waiting status keeps the listener registered, so only a final status ends it.
                if (iStatus == CloudManager.CLOUDAGENT_WAITLISTFILES) return;
                // Any final status unregisters the listener, success or not, so each call serves
                // one listing; only success marks the album dirty.
                CloudManager.getInstance().unregistCallbackListener(this);
                if (iStatus == CloudManager.CLOUDAGENT_SUCCESS) notifyDataDirty();
            }
        });
    }

    public void notifyDataDirty() {
        // fakeChange sets the flag only if it was clear, so repeated calls before a reload notify
        // listeners once.
        mNotifierImages.fakeChange();
    }

    @Override
    public String getName() {
        // For a name like "a<mark>b" this returns "b"; with no mark the whole name is returned.
        int i = mFolderName.lastIndexOf(CloudManager.CLOUD_FILESEPARATE_MARK);
        return i < 0 ? mFolderName : mFolderName.substring(i + CloudManager.CLOUD_FILESEPARATE_MARK.length());
    }

    @Override
    public int getMediaItemCount() {
        return mImages.size();
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        ArrayList<FolderInfo> images = mImages;
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        DataManager dataManager = mApplication.getDataManager();
        // The end is clamped to the list size: start 5, count 10 and 8 images read indexes 5 to 7,
        // three items, and a start past the end gives an empty list.
        for (int i = start; i < Math.min(start + count, images.size()); i++) {
            MediaItem item = (MediaItem) dataManager.getMediaObject(
                    mPath.getChild(images.get(i).recordid));
            // Unresolved paths are skipped, so the result can be shorter than requested.
            if (item != null) items.add(item);
        }
        return items;
    }

    private ArrayList<FolderInfo> loadImages() {
        ArrayList<FolderInfo> images = new ArrayList<FolderInfo>();
        CloudManager manager = CloudManager.getInstance();
        // With no manager, or no server defined for this path, the album is empty rather than
        // failing.
        CloudStoreInfo.CloudServer server = manager == null ? null : manager.getServerDefine(mPath);
        if (server == null) return images;
        for (FolderInfo info : CloudClient.ListFolderfromDB(mApplication.getAndroidContext(),
                server.getDBUri(), mFolderName.replace(CloudManager.CLOUD_FILESEPARATE_MARK, "/"),
                CloudStoreInfo.AccountContextInfoColumns.DISPLAYNAME + CloudManager.ORDER_ASC)) {
            // Only file entries with an "image/" mime type are kept; subfolders, other files and
            // entries without a mime type are dropped.
            if (info.type == CloudClient.FOLDER_TYPE_FILE && info.mimetype != null
                    && info.mimetype.startsWith("image/")) {
                images.add(info);
            }
        }
        return images;
    }

    @Override
    public long reload() {
        // isDirty clears the flag atomically, so a change during loadImages marks it dirty again
        // and the next reload picks it up.
        if (mNotifierImages.isDirty()) {
            mImages = loadImages();
            mDataVersion = nextVersionNumber();
        }
        return mDataVersion;
    }
}
