/*
 * Holds fixed folder name strings as public constants that other code shares.
 */
package com.melrolia.gallery.util;

public class BucketNames {
    public static final String DOWNLOAD = "download";
    public static final String IMPORTED = "Imported";
    public static final String EDITED_ONLINE_PHOTOS = "EditedOnlinePhotos";
}
