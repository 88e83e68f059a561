package com.melrolia.gallery.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/** Remembers where each video was left, so that playing it again can resume there. */
public class Bookmarker {
    private static final String PREFS_NAME = "video_bookmarks";

    private final Context mContext;

    public Bookmarker(Context context) {
        mContext = context;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Keeps the position; one at the start, at the end or of a video without length is dropped. */
    public void setBookmark(Uri uri, int bookmark, int duration) {
        String key = uri.toString();
        SharedPreferences.Editor editor = prefs().edit();
        if (bookmark <= 0 || duration <= 0 || bookmark >= duration) {
            editor.remove(key);
        } else {
            editor.putInt(key, bookmark);
        }
        editor.apply();
    }

    /** The kept position in ms, or null when there is none. */
    public Integer getBookmark(Uri uri) {
        SharedPreferences prefs = prefs();
        String key = uri.toString();
        return prefs.contains(key) ? prefs.getInt(key, 0) : null;
    }
}
