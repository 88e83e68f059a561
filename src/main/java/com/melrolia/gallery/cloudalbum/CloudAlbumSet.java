package com.melrolia.gallery.cloudalbum;

import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.gallery.app.GalleryApp;
import com.melrolia.gallery.data.ChangeNotifier;
import com.melrolia.gallery.data.MediaSet;
import com.melrolia.gallery.data.Path;

/**
 * The cloud albums ("/cloud"). A change in the agent's provider, or a fakeChange after its
 * listings, marks the set dirty.
 */
public class CloudAlbumSet extends MediaSet {
    public final ChangeNotifier mNotifierImages;

    public CloudAlbumSet(Path path, GalleryApp application) {
        super(path, nextVersionNumber());
        mNotifierImages = new ChangeNotifier(this,
                CloudStoreInfo.AccountContextInfoColumns.CONTENT_URI, application);
    }

    @Override
    public String getName() {
        return mPath.getSuffix();
    }

    @Override
    public long reload() {
        if (mNotifierImages.isDirty()) {
            mDataVersion = nextVersionNumber();
        }
        return mDataVersion;
    }
}
