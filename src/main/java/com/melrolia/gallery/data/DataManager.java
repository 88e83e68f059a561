/*
 * Maps path prefixes to media sources and hands out the media object for a path. getMediaObject
 * returns the object the Path already holds, otherwise it asks the source for the path's prefix to
 * create one. All of this runs under the shared LOCK, so two threads do not build two objects for
 * one path. initializeSourceMap must run first; before that every lookup finds no source and gives
 * null. A missing source or a failed creation is logged and gives null, so getMediaType,
 * getContentUri and delete, which use the result directly, throw on such a path.
 */
package com.melrolia.gallery.data;

import android.net.Uri;
import android.util.Log;

import com.melrolia.gallery.app.GalleryApp;
import com.melrolia.gallery.cloudalbum.CloudSource;

import java.util.LinkedHashMap;

/**
 * Finds the media object of a path through the MediaSource of its prefix, and keeps each object
 * while it is in use, so one path gives one object.
 */
public class DataManager {
    private static final String TAG = "DataManager";

    // Guards making and reusing media objects.
    public static final Object LOCK = new Object();

    // Kinds for getTopSetPath
    public static final int INCLUDE_IMAGE = 1;
    public static final int INCLUDE_CLOUD = 8;

    private final GalleryApp mApplication;
    private final LinkedHashMap<String, MediaSource> mSourceMap =
            new LinkedHashMap<String, MediaSource>();

    public DataManager(GalleryApp application) {
        mApplication = application;
    }

    public synchronized void initializeSourceMap() {
        // A second call keeps the existing sources and adds nothing.
        if (!mSourceMap.isEmpty()) return;
        addSource(new LocalSource(mApplication));
        addSource(new ComboSource(mApplication));
        addSource(new CloudSource(mApplication));
    }

    private void addSource(MediaSource source) {
        // Keyed by prefix, so a later source with the same prefix replaces the earlier one.
        mSourceMap.put(source.getPrefix(), source);
    }

    private synchronized MediaSource getSource(String prefix) {
        return mSourceMap.get(prefix);
    }

    /**
     * Only the exact single kinds are accepted; combined bits throw.
     */
    public String getTopSetPath(int typeBits) {
        switch (typeBits) {
            case INCLUDE_IMAGE: return "/local/image";
            case INCLUDE_CLOUD: return "/cloud";
            default: throw new IllegalArgumentException("typeBits: " + typeBits);
        }
    }

    /**
     * Never creates an object, so the result may be null.
     */
    public MediaObject peekMediaObject(Path path) {
        return path.getObject();
    }

    public MediaObject getMediaObject(Path path) {
        synchronized (LOCK) {
            MediaObject obj = path.getObject();
            if (obj != null) return obj;

            MediaSource source = getSource(path.getPrefix());
            if (source == null) {
                Log.w(TAG, "cannot find media source for path: " + path);
                return null;
            }
            try {
                return source.createMediaObject(path);
            } catch (Throwable t) {
                Log.w(TAG, "exception in creating media object: " + path, t);
                return null;
            }
        }
    }

    public MediaObject getMediaObject(String s) {
        return getMediaObject(Path.fromString(s));
    }

    /**
     * A path naming an item rather than a set throws ClassCastException here.
     */
    public MediaSet getMediaSet(Path path) {
        return (MediaSet) getMediaObject(path);
    }

    public MediaSet getMediaSet(String s) {
        return (MediaSet) getMediaObject(s);
    }

    public int getMediaType(Path path) {
        return getMediaObject(path).getMediaType();
    }

    public Uri getContentUri(Path path) {
        return getMediaObject(path).getContentUri();
    }

    public boolean delete(Path path) {
        return getMediaObject(path).delete();
    }

    /** The path of the item a uri names (a MediaStore or file uri), or null. */
    public Path findPathByUri(Uri uri, String type) {
        if (uri == null) return null;
        MediaSource[] sources;
        synchronized (this) {
            // The sources are copied under this object's monitor and queried outside it, so slow
            // lookups do not hold the lock; the first match in insertion order wins (local, combo,
            // cloud).
            sources = mSourceMap.values().toArray(new MediaSource[mSourceMap.size()]);
        }
        for (MediaSource source : sources) {
            Path path = source.findPathByUri(uri, type);
            if (path != null) return path;
        }
        return null;
    }

    /** The album an item belongs to, or null. */
    public Path getDefaultSetOf(Path item) {
        MediaSource source = getSource(item.getPrefix());
        return source == null ? null : source.getDefaultSetOf(item);
    }
}
