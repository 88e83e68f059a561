/*
 * Holds pixel sizes for the filmstrip of the photo page and of the main photo preview, read from
 * dimension resources. Each nested class keeps one lazily built instance in a static field. Its
 * get method is synchronized, so concurrent first calls build it only once. Later calls return
 * that instance whatever context they pass, so the sizes are fixed at first use and are not
 * re-read after configuration changes.
 */
package com.melrolia.gallery.app;

import android.content.Context;
import android.content.res.Resources;

import com.melrolia.gallery.R;

/** Sizes the pages read from resources, loaded once per process. */
public final class Config {

    public static class PhotoPage {
        private static PhotoPage sInstance;

        public final int filmstripTopMargin;
        public final int filmstripMidMargin;
        public final int filmstripBottomMargin;
        public final int filmstripContentSize;
        public final int filmstripThumbSize;
        public final int filmstripBarSize;
        public final int filmstripGripSize;
        public final int filmstripGripWidth;

        /**
         * Only the first caller's context is read; its resources decide the values for the rest of
         * the process.
         */
        public static synchronized PhotoPage get(Context context) {
            if (sInstance == null) sInstance = new PhotoPage(context);
            return sInstance;
        }

        private PhotoPage(Context context) {
            Resources r = context.getResources();
            // getDimensionPixelSize converts to whole pixels for the current density, rounding and
            // giving at least 1 for a nonzero size.
            filmstripTopMargin = r.getDimensionPixelSize(R.dimen.filmstrip_top_margin);
            filmstripMidMargin = r.getDimensionPixelSize(R.dimen.filmstrip_mid_margin);
            filmstripBottomMargin = r.getDimensionPixelSize(R.dimen.filmstrip_bottom_margin);
            filmstripContentSize = r.getDimensionPixelSize(R.dimen.filmstrip_content_size);
            filmstripThumbSize = r.getDimensionPixelSize(R.dimen.filmstrip_thumb_size);
            filmstripBarSize = r.getDimensionPixelSize(R.dimen.filmstrip_bar_size);
            filmstripGripSize = r.getDimensionPixelSize(R.dimen.filmstrip_grip_size);
            filmstripGripWidth = r.getDimensionPixelSize(R.dimen.filmstrip_grip_width);
        }
    }

    /**
     * Same pattern as PhotoPage, read from the mainphoto_ dimensions, with two float-thumb sizes
     * in place of the bar and grip sizes.
     */
    public static class MainPhotoView {
        private static MainPhotoView sInstance;

        public final int filmstripTopMargin;
        public final int filmstripMidMargin;
        public final int filmstripBottomMargin;
        public final int filmstripContentSize;
        public final int filmstripThumbSize;
        public final int filmstripThumbFloatSize;
        public final int filmstripThumbFloatGap;

        public static synchronized MainPhotoView get(Context context) {
            if (sInstance == null) sInstance = new MainPhotoView(context);
            return sInstance;
        }

        private MainPhotoView(Context context) {
            Resources r = context.getResources();
            filmstripTopMargin = r.getDimensionPixelSize(R.dimen.mainphoto_filmstrip_top_margin);
            filmstripMidMargin = r.getDimensionPixelSize(R.dimen.mainphoto_filmstrip_mid_margin);
            filmstripBottomMargin =
                    r.getDimensionPixelSize(R.dimen.mainphoto_filmstrip_bottom_margin);
            filmstripContentSize =
                    r.getDimensionPixelSize(R.dimen.mainphoto_filmstrip_content_size);
            filmstripThumbSize = r.getDimensionPixelSize(R.dimen.mainphoto_filmstrip_thumb_size);
            filmstripThumbFloatSize =
                    r.getDimensionPixelSize(R.dimen.mainphoto_filmstrip_thumb_float_size);
            filmstripThumbFloatGap =
                    r.getDimensionPixelSize(R.dimen.mainphoto_filmstrip_thumb_float_gap);
        }
    }
}
