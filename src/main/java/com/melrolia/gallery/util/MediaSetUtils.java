package com.melrolia.gallery.util;

import android.os.Environment;

/** Buckets of known folders. */
public class MediaSetUtils {
    /** The bucket of DCIM/Camera, where the camera writes. */
    public static final int CAMERA_BUCKET_ID = getBucketId(
            Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera");

    /** The MediaStore's bucket id of a folder: the hash of its lower-cased path. */
    public static int getBucketId(String path) {
        return path.toLowerCase().hashCode();
    }
}
