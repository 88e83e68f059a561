package com.melrolia.gallery.app;

import android.net.Uri;

/**
 * Interface to get informed changes on stitching progress items.
 */
public interface StitchingChangeListener {
    /**
     * Called when a specific item is queued for stitching.
     * @param imageUri The image being queued
     */
    public void onStitchingQueued(Uri imageUri);
    /**
     * Called when a specific item has a progress change
     * @param imageUri The image which progress has changed
     * @param progress the new progress
     */
    public void onStitchingProgress(Uri imageUri, int progress);
    /**
     * Called when an item either succeeded or failed stitching
     * @param imageUri Image which result has changed
     */
    public void onStitchingResult(Uri imageUri);
}
