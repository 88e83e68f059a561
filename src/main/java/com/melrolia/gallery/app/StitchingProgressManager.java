package com.melrolia.gallery.app;

import android.net.Uri;

/**
 * No-op stitching progress manager: listeners are ignored and no progress is reported.
 */
public class StitchingProgressManager {

    public StitchingProgressManager(GalleryApp application) {}

    public void addChangeListener(StitchingChangeListener listener) {}
    public void removeChangeListener(StitchingChangeListener listener) {}
    /**
     * Always null, meaning no progress is known; callers must handle null.
     */
    public Integer getProgress(Uri imageUri) { return null; }
}
