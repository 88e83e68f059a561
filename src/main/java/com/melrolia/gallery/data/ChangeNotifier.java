package com.melrolia.gallery.data;

import android.database.ContentObserver;
import android.net.Uri;

import com.melrolia.gallery.app.GalleryApp;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Watches content uris for a set: a change marks it dirty and tells the set's listeners.
 * isDirty() reads and clears the mark; fakeChange() acts as a change.
 */
public class ChangeNotifier {
    private final MediaSet mSet;
    private final AtomicBoolean mContentDirty = new AtomicBoolean(true);

    public ChangeNotifier(MediaSet set, Uri[] uris, GalleryApp application) {
        mSet = set;
        // The observer holds the notifier weakly, so a set nobody uses can still be collected.
        final WeakReference<ChangeNotifier> ref = new WeakReference<ChangeNotifier>(this);
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                ChangeNotifier notifier = ref.get();
                if (notifier != null) notifier.fakeChange();
            }
        };
        for (Uri uri : uris) {
            application.getContentResolver().registerContentObserver(uri, true, observer);
        }
    }

    public ChangeNotifier(MediaSet set, Uri uri, GalleryApp application) {
        this(set, new Uri[] {uri}, application);
    }

    public boolean isDirty() {
        return mContentDirty.compareAndSet(true, false);
    }

    public void fakeChange() {
        if (mContentDirty.compareAndSet(false, true)) {
            mSet.notifyContentChanged();
        }
    }
}
