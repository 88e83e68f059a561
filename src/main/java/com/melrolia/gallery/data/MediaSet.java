package com.melrolia.gallery.data;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * A set of items and of sub sets. Its content is fixed between calls of reload(), which brings
 * in changes and returns the data version; listeners hear when a reload is due.
 */
public abstract class MediaSet extends MediaObject {
    public static final int INDEX_NOT_FOUND = -1;

    private final LinkedHashSet<ContentListener> mListeners =
            new LinkedHashSet<ContentListener>();

    public MediaSet(Path path, long version) {
        super(path, version);
    }

    public int getMediaItemCount() {
        return 0;
    }

    /** Items start to start + count - 1, fewer near the end. */
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        return new ArrayList<MediaItem>();
    }

    public int getSubMediaSetCount() {
        return 0;
    }

    public MediaSet getSubMediaSet(int index) {
        throw new IndexOutOfBoundsException();
    }

    /** Index of the item with the path, looked for from the hint on; INDEX_NOT_FOUND if none. */
    public int getIndexOfItem(Path path, int hint) {
        int count = getMediaItemCount();
        int start = Math.max(0, Math.min(hint, count - 1));
        int index = indexIn(path, start, count);
        if (index == INDEX_NOT_FOUND && start > 0) {
            index = indexIn(path, 0, start);
        }
        return index;
    }

    private int indexIn(Path path, int start, int end) {
        final int batch = 64;
        for (int i = start; i < end; i += batch) {
            ArrayList<MediaItem> list = getMediaItem(i, Math.min(batch, end - i));
            for (int j = 0; j < list.size(); j++) {
                MediaItem item = list.get(j);
                if (item != null && item.getPath() == path) return i + j;
            }
            if (list.size() == 0) break;
        }
        return INDEX_NOT_FOUND;
    }

    public abstract String getName();

    /** Brings in changes since the last call; returns the data version. */
    public abstract long reload();

    public void addContentListener(ContentListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeContentListener(ContentListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public void notifyContentChanged() {
        ContentListener[] listeners;
        synchronized (mListeners) {
            listeners = mListeners.toArray(new ContentListener[mListeners.size()]);
        }
        for (ContentListener listener : listeners) {
            listener.onContentDirty();
        }
    }
}
