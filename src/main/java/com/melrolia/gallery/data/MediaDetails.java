/*
 * Collects an item's details keyed by the INDEX_ constants; the TreeMap makes iteration run in
 * ascending key order, so INDEX_PATH (200) comes after all the others.
 */
package com.melrolia.gallery.data;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.TreeMap;

/** The facts shown in an item's details, by key, in key order. */
public class MediaDetails implements Iterable<Entry<Integer, Object>> {
    public static final int INDEX_TITLE = 1;
    public static final int INDEX_DATETIME = 3;
    public static final int INDEX_WIDTH = 5;
    public static final int INDEX_HEIGHT = 6;
    public static final int INDEX_ORIENTATION = 7;
    public static final int INDEX_DURATION = 8;
    public static final int INDEX_MIMETYPE = 9;
    public static final int INDEX_SIZE = 10;
    public static final int INDEX_PATH = 200;

    private final TreeMap<Integer, Object> mDetails = new TreeMap<Integer, Object>();

    public void addDetail(int index, Object value) {
        // A second value for the same index replaces the first.
        mDetails.put(index, value);
    }

    public Object getDetail(int index) {
        // Null when the index was never added.
        return mDetails.get(index);
    }

    @Override
    public Iterator<Entry<Integer, Object>> iterator() {
        return mDetails.entrySet().iterator();
    }
}
