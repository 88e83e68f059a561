/*
 * Holds the source media set and a single flag for whether all of it is selected: selectAll sets
 * the flag, deSelectAll clears it, and giving a new source set clears it too.
 */
package com.melrolia.gallery.ui;

import com.melrolia.gallery.app.AbstractGalleryActivity;
import com.melrolia.gallery.data.MediaSet;

/** Whether all items of the source set are selected. */
public class SelectionManager {
    private MediaSet mSourceMediaSet;
    private boolean mAllSelected;

    public SelectionManager(AbstractGalleryActivity activity, boolean isAlbumSet) {
    }

    public void setSourceMediaSet(MediaSet set) {
        mSourceMediaSet = set;
        mAllSelected = false;
    }

    public void selectAll() {
        mAllSelected = true;
    }

    public void deSelectAll() {
        mAllSelected = false;
    }
}
