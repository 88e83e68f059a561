package com.melrolia.gallery.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.melrolia.gallery.ui.GLView;

/**
 * A page of a gallery activity. Its StateManager creates it, keeps it on its stack and hands it
 * the activity's lifecycle, menu, back presses, results and configuration changes.
 */
public abstract class ActivityState {
    protected AbstractGalleryActivity mActivity;

    int mRequestCode = -1;
    int mResultCode = Activity.RESULT_CANCELED;
    Intent mResultData;

    void initialize(AbstractGalleryActivity activity) {
        mActivity = activity;
    }

    protected void setContentPane(GLView content) {
        mActivity.getGLRoot().setContentPane(content);
    }

    /** The result the page that started this one for a result gets when this one finishes. */
    protected void setStateResult(int resultCode, Intent data) {
        mResultCode = resultCode;
        mResultData = data;
    }

    protected void onCreate(Bundle data, Bundle restoreState) {
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onDestroy() {
    }

    protected void onBackPressed() {
        mActivity.getStateManager().finishState(this);
    }

    protected boolean onCreateActionBar(Menu menu) {
        return false;
    }

    protected boolean onItemSelected(MenuItem item) {
        return false;
    }

    protected void onStateResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onConfigurationChanged(Configuration config) {
    }
}
