package com.melrolia.gallery.app;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Looper;

import com.melrolia.gallery.data.DataManager;
import com.melrolia.gallery.util.ThreadPool;

/** What the app object gives every part of the app. */
public interface GalleryApp {
    public DataManager getDataManager();

    public Context getAndroidContext();

    public Looper getMainLooper();

    public ContentResolver getContentResolver();

    public ThreadPool getThreadPool();
}
