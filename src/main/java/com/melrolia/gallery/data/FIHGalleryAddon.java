package com.melrolia.gallery.data;

import com.melrolia.gallery.app.VideoView;

/** The vendor's additions to the gallery and their switches. */
public class FIHGalleryAddon {
    /** The video view of the player, kept when scaling the video is enabled. */
    public static VideoView mVideoView;

    /** The player's video view can switch between fitted and full-screen size. */
    public static boolean getEnableScaleVideoSize() {
        return true;
    }
}
