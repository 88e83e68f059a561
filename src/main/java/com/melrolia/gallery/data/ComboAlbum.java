/*
 * Joins several media sets into one item list, the items of the first set followed by those of the
 * next. It listens to each member and passes any change on to its own listeners. reload() reloads
 * every member and takes a new version when any member's version is newer than its own.
 */
package com.melrolia.gallery.data;

import java.util.ArrayList;

/** The items of several sets one after another, path "/combo/item/{path,path,...}". */
public class ComboAlbum extends MediaSet implements ContentListener {
    private final MediaSet[] mSets;

    public ComboAlbum(Path path, MediaSet[] mediaSets) {
        super(path, nextVersionNumber());
        mSets = mediaSets;
        for (MediaSet set : mSets) {
            set.addContentListener(this);
        }
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        for (MediaSet set : mSets) {
            if (count <= 0) break;
            int size = set.getMediaItemCount();
            if (start < size) {
                // Example: members of sizes 3 and 5, start 4, count 3; the first set is skipped
                // and start becomes 1, then the second gives min(3, 5 - 1) = 3 items from index 1.
                int n = Math.min(count, size - start);
                ArrayList<MediaItem> part = set.getMediaItem(start, n);
                items.addAll(part);
                // Subtracts what the set actually returned, so a short answer leaves the rest for
                // the next set.
                count -= part.size();
                // Later sets are read from their beginning.
                start = 0;
            } else {
                start -= size;
            }
        }
        return items;
    }

    @Override
    public int getMediaItemCount() {
        int count = 0;
        for (MediaSet set : mSets) {
            count += set.getMediaItemCount();
        }
        return count;
    }

    @Override
    public String getName() {
        StringBuilder name = new StringBuilder();
        for (MediaSet set : mSets) {
            if (name.length() > 0) name.append(", ");
            name.append(set.getName());
        }
        return name.toString();
    }

    @Override
    public long reload() {
        boolean changed = false;
        for (MediaSet set : mSets) {
            // Versions only grow, so a set that changed now has a newer one than this set.
            if (set.reload() > mDataVersion) changed = true;
        }
        if (changed) mDataVersion = nextVersionNumber();
        return mDataVersion;
    }

    @Override
    public void onContentDirty() {
        notifyContentChanged();
    }
}
