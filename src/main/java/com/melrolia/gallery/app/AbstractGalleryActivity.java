/*
 * Hosts the gallery's pages. The content view is inflated from R.layout.main. Each lifecycle
 * callback, back press, menu event, activity result and configuration change is forwarded to the
 * StateManager, which hands it to its pages. Shared services come from the GalleryApp application
 * object. The StateManager and the burst action bar are made on first request and then kept for
 * the activity's life.
 */
package com.melrolia.gallery.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.melrolia.gallery.R;
import com.melrolia.gallery.data.DataManager;
import com.melrolia.gallery.ui.GLRoot;
import com.melrolia.gallery.util.ThreadPool;

/**
 * An activity whose content is the GLRoot of R.layout.main and whose pages live on its
 * StateManager.
 */
public abstract class AbstractGalleryActivity extends Activity {
    /**
     * Built on the first getStateManager call and kept; the synchronized getter makes only one
     * instance even if it is asked for from several threads.
     */
    private StateManager mStateManager;
    private BurstShootActionBar mBurstActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before getGLRoot is used, since findViewById finds nothing until the content
        // view is set.
        setContentView(R.layout.main);
    }

    public Context getAndroidContext() {
        return this;
    }

    public DataManager getDataManager() {
        // The cast ties this activity to GalleryApp as the application class; any other
        // application class throws ClassCastException here and in getThreadPool.
        return ((GalleryApp) getApplication()).getDataManager();
    }

    public ThreadPool getThreadPool() {
        return ((GalleryApp) getApplication()).getThreadPool();
    }

    public synchronized StateManager getStateManager() {
        if (mStateManager == null) mStateManager = new StateManager(this);
        return mStateManager;
    }

    public synchronized BurstShootActionBar getBurstActionBar() {
        if (mBurstActionBar == null) mBurstActionBar = new BurstShootActionBar(this);
        return mBurstActionBar;
    }

    public GLRoot getGLRoot() {
        return (GLRoot) findViewById(R.id.gl_root_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getStateManager().resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getStateManager().pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getStateManager().destroy();
    }

    @Override
    public void onBackPressed() {
        // The StateManager returns true when a page consumed the press; only otherwise does the
        // framework's default, finishing the activity, run.
        if (!getStateManager().onBackPressed()) super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The result of super is ignored, so whether the menu shows is decided by the StateManager
        // alone.
        return getStateManager().createOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items no page handles fall through to the framework default.
        return getStateManager().itemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        getStateManager().notifyActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        getStateManager().onConfigurationChange(config);
    }
}
