/*
 * Builds a tree of interned path names. fromString splits a string into segments and walks down
 * from the root through getChild, which returns the existing child for a segment while it is still
 * reachable. Two equal strings therefore give the same object, and paths can be compared by
 * identity. Each Path also keeps a weak reference to the MediaObject made for it. The child maps
 * and object references are guarded by the Path.class lock.
 */
package com.melrolia.gallery.data;

import android.os.Environment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The name of a media object, like "/local/image/123" or "/combo/item/{/local/image/1,/cloud/a}".
 * Paths are interned: one string gives one Path object, which also holds the MediaObject made for
 * it while that object lives. A segment in braces may hold slashes and commas.
 */
public class Path {
    /**
     * The parentless top of every tree made by fromString; its own segment never appears in
     * toString or split.
     */
    private static final Path sRoot = new Path(null, "ROOT");

    /**
     * Where downloads go when settings name no folder; its segment is that folder.
     */
    public static final Path DEFAULT_DOWNLOAD_ALBUM = new Path(null, "download") {
        // Only this method gives the downloads folder; toString and split read the field and give
        // "/download".
        @Override
        public String getmSegment() {
            return Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
    };

    private final Path mParent;
    private final String mSegment;
    /**
     * Weak, so a Path never keeps its object alive; getObject gives null once the object is
     * collected.
     */
    private WeakReference<MediaObject> mObject;
    /**
     * Children are held weakly too: once nothing else references a child it may be collected, and
     * the next getChild for that segment makes a fresh Path.
     */
    private HashMap<String, WeakReference<Path>> mChildren;

    private Path(Path parent, String segment) {
        mParent = parent;
        mSegment = segment;
    }

    public Path getChild(String segment) {
        synchronized (Path.class) {
            // The first child creates the map; nothing can be in it yet, so the lookup is skipped.
            if (mChildren == null) {
                mChildren = new HashMap<String, WeakReference<Path>>();
            } else {
                WeakReference<Path> ref = mChildren.get(segment);
                Path p = ref == null ? null : ref.get();
                if (p != null) return p;
            }
            Path p = new Path(this, segment);
            mChildren.put(segment, new WeakReference<Path>(p));
            return p;
        }
    }

    public Path getChild(int segment) {
        return getChild(String.valueOf(segment));
    }

    public Path getChild(long segment) {
        return getChild(String.valueOf(segment));
    }

    public Path getParent() {
        return mParent;
    }

    public String getmSegment() {
        return mSegment;
    }

    /** The first segment, which names the MediaSource. */
    public String getPrefix() {
        if (this == sRoot) return "";
        Path p = this;
        // Climbs to the node just below the root, so "/local/image/1" gives "local"; a parentless
        // path other than the root gives its own segment.
        while (p.mParent != sRoot && p.mParent != null) {
            p = p.mParent;
        }
        return p.mSegment;
    }

    public void setObject(MediaObject object) {
        synchronized (Path.class) {
            mObject = new WeakReference<MediaObject>(object);
        }
    }

    MediaObject getObject() {
        synchronized (Path.class) {
            return (mObject == null) ? null : mObject.get();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String segment : split()) {
            sb.append('/').append(segment);
        }
        return sb.toString();
    }

    public static Path fromString(String s) {
        synchronized (Path.class) {
            Path current = sRoot;
            for (String segment : split(s)) {
                current = current.getChild(segment);
            }
            return current;
        }
    }

    public String[] split() {
        synchronized (Path.class) {
            // Counts the depth first so the array can be filled from the end while walking up,
            // which puts the top segment first.
            int n = 0;
            for (Path p = this; p != sRoot && p != null; p = p.mParent) {
                n++;
            }
            String[] segments = new String[n];
            int i = n - 1;
            for (Path p = this; p != sRoot && p != null; p = p.mParent) {
                segments[i--] = p.mSegment;
            }
            return segments;
        }
    }

    /** "/a/{b/c,d}/e" gives "a", "{b/c,d}", "e". */
    public static String[] split(String s) {
        int n = s.length();
        // An empty string has no segments, so fromString("") returns the root.
        if (n == 0) return new String[0];
        if (s.charAt(0) != '/') {
            throw new RuntimeException("malformed path:" + s);
        }
        ArrayList<String> segments = new ArrayList<String>();
        int i = 1;
        while (i < n) {
            int depth = 0;
            int j;
            for (j = i; j < n; j++) {
                char c = s.charAt(j);
                if (c == '{') ++depth;
                else if (c == '}') --depth;
                else if (depth == 0 && c == '/') break;
            }
            // A depth other than zero means the segment reached the end of the string with
            // unmatched braces, and that throws.
            if (depth != 0) {
                throw new RuntimeException("unbalanced brace in path:" + s);
            }
            segments.add(s.substring(i, j));
            // Skips the slash; a trailing slash ends the loop, so "/a/" gives just "a".
            i = j + 1;
        }
        return segments.toArray(new String[segments.size()]);
    }

    /** "{a,{b,c},d}" gives "a", "{b,c}", "d". */
    public static String[] splitSequence(String s) {
        int n = s.length();
        // Both outer braces are required; "{}" passes and gives no elements.
        if (n < 2 || s.charAt(0) != '{' || s.charAt(n - 1) != '}') {
            throw new RuntimeException("bad sequence: " + s);
        }
        ArrayList<String> segments = new ArrayList<String>();
        int i = 1;
        while (i < n - 1) {
            int depth = 0;
            int j;
            // Scanning stops before the closing brace, so the last element ends at n - 1.
            for (j = i; j < n - 1; j++) {
                char c = s.charAt(j);
                if (c == '{') ++depth;
                else if (c == '}') --depth;
                else if (depth == 0 && c == ',') break;
            }
            if (depth != 0) {
                throw new RuntimeException("unbalanced brace in sequence:" + s);
            }
            segments.add(s.substring(i, j));
            i = j + 1;
        }
        return segments.toArray(new String[segments.size()]);
    }
}
