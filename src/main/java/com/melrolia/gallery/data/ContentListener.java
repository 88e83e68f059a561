package com.melrolia.gallery.data;

/** Told when a MediaSet's content may have changed; the set's reload() then brings it in. */
public interface ContentListener {
    public void onContentDirty();
}
