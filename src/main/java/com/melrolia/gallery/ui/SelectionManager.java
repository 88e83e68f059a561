package com.melrolia.gallery.ui;

import com.melrolia.gallery.app.AbstractGalleryActivity;
import com.melrolia.gallery.data.MediaSet;

/**
 * The selection of a page's set. The burst page keeps its own in its film strip and reads
 * nothing back from here, so nothing is kept.
 */
public class SelectionManager {

    public SelectionManager(AbstractGalleryActivity activity, boolean isAlbumSet) {
    }

    public void setSourceMediaSet(MediaSet set) {
    }

    public void selectAll() {
    }

    public void deSelectAll() {
    }
}
