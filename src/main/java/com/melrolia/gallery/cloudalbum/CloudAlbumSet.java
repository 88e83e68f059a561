package com.melrolia.gallery.cloudalbum;

import com.melrolia.cloudclient.CloudClient;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.cloudclient.FolderInfo;
import com.melrolia.gallery.app.GalleryApp;
import com.melrolia.gallery.data.ChangeNotifier;
import com.melrolia.gallery.data.DataManager;
import com.melrolia.gallery.data.MediaSet;
import com.melrolia.gallery.data.Path;

import java.util.ArrayList;

/**
 * The cloud albums ("/cloud"): one CloudAlbum per folder the agent has listed for the signed-in
 * servers, "/cloud/<full path with / as XX0>". A change in the agent's provider, or a fakeChange
 * after its listings, marks the set dirty.
 */
public class CloudAlbumSet extends MediaSet {
    public final ChangeNotifier mNotifierImages;
    private final GalleryApp mApplication;
    private ArrayList<MediaSet> mAlbums = new ArrayList<MediaSet>();

    public CloudAlbumSet(Path path, GalleryApp application) {
        super(path, nextVersionNumber());
        mApplication = application;
        mNotifierImages = new ChangeNotifier(this,
                CloudStoreInfo.AccountContextInfoColumns.CONTENT_URI, application);
    }

    @Override
    public String getName() {
        return mPath.getmSegment();
    }

    @Override
    public int getSubMediaSetCount() {
        return mAlbums.size();
    }

    @Override
    public MediaSet getSubMediaSet(int index) {
        return mAlbums.get(index);
    }

    // Without the agent there are none.
    private ArrayList<MediaSet> loadAlbums() {
        ArrayList<MediaSet> albums = new ArrayList<MediaSet>();
        if (CloudManager.getInstance() == null) return albums;
        DataManager dataManager = mApplication.getDataManager();
        for (FolderInfo folder : CloudClient.ListRootFolderfromDB(mApplication.getAndroidContext())) {
            MediaSet album = dataManager.getMediaSet(mPath.getChild(
                    folder.strFullPathName.replace("/", CloudManager.CLOUD_FILESEPARATE_MARK)));
            if (album != null) albums.add(album);
        }
        return albums;
    }

    @Override
    public long reload() {
        if (mNotifierImages.isDirty()) {
            mAlbums = loadAlbums();
            // A listing may have changed what the albums hold as well.
            for (MediaSet album : mAlbums) {
                ((CloudAlbum) album).notifyDataDirty();
            }
            mDataVersion = nextVersionNumber();
        }
        for (MediaSet album : mAlbums) {
            album.reload();
        }
        return mDataVersion;
    }
}
