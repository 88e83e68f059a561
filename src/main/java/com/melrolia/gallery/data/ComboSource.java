/*
 * Media source for the "combo" prefix; it builds a ComboAlbum from a path whose last segment lists
 * set paths. Each named path is resolved through DataManager, and those that give no object are
 * dropped, so the album may hold fewer sets than the path names.
 */
package com.melrolia.gallery.data;

import com.melrolia.gallery.app.GalleryApp;

import java.util.ArrayList;

/** Combined sets: "/combo/item/{path,path,...}" gives the items of the sets named. */
class ComboSource extends MediaSource {
    private static final int COMBO_ALBUM = 0;

    private final GalleryApp mApplication;
    private final PathMatcher mMatcher = new PathMatcher();

    ComboSource(GalleryApp application) {
        super("combo");
        mApplication = application;
        mMatcher.add("/combo/item/*", COMBO_ALBUM);
    }

    @Override
    public MediaObject createMediaObject(Path path) {
        // Any other path throws; DataManager.getMediaObject catches this, logs it and returns
        // null.
        if (mMatcher.match(path) != COMBO_ALBUM) {
            throw new RuntimeException("bad path: " + path);
        }
        DataManager dataManager = mApplication.getDataManager();
        ArrayList<MediaSet> sets = new ArrayList<MediaSet>();
        for (String setPath : Path.splitSequence(path.getmSegment())) {
            MediaSet set = dataManager.getMediaSet(setPath);
            if (set != null) sets.add(set);
        }
        return new ComboAlbum(path, sets.toArray(new MediaSet[sets.size()]));
    }
}
