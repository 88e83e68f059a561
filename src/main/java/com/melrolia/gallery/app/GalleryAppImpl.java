/*
 * Sets up the social and favourite features when the process starts. It builds one DataManager and
 * one ThreadPool on first request and then returns those same instances to every caller.
 */
package com.melrolia.gallery.app;

import android.app.Application;
import android.content.Context;

import com.melrolia.gallery.data.DataManager;
import com.melrolia.gallery.util.DBHelper;
import com.melrolia.gallery.util.SocialToolkit;
import com.melrolia.gallery.util.ThreadPool;

/** The app's Application: holds the data manager and the thread pool, made on first use. */
public class GalleryAppImpl extends Application implements GalleryApp {
    private DataManager mDataManager;
    private ThreadPool mThreadPool;

    @Override
    public void onCreate() {
        super.onCreate();
        SocialToolkit.initializeSocialFeature(this);
        DBHelper.initializeFavoriteFeature(this);
    }

    @Override
    public Context getAndroidContext() {
        return this;
    }

    @Override
    public synchronized DataManager getDataManager() {
        // The synchronized getter makes two threads asking at once share a single manager; its
        // source map is filled before anyone gets it.
        if (mDataManager == null) {
            mDataManager = new DataManager(this);
            mDataManager.initializeSourceMap();
        }
        return mDataManager;
    }

    @Override
    public synchronized ThreadPool getThreadPool() {
        // Also synchronized, so only one pool is ever made.
        if (mThreadPool == null) {
            mThreadPool = new ThreadPool();
        }
        return mThreadPool;
    }
}
