/*
 * Shows the upload and download lists as two action bar tabs, each backed by one
 * UploadDownloadFragment that is created on first selection and afterwards detached and
 * reattached. An intent extra can pick the download tab at launch, and the selected tab index is
 * saved and restored when the activity is recreated.
 */
package com.melrolia.gallery.cloudalbum.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melrolia.gallery.R;

public class UploadDownloadManagerActivity extends Activity {
    @SuppressWarnings("unused")
    private static final String TAG = "UploadDownloadManagerActivity";
    /**
     * Extra read in onCreate: the value 1 opens the download tab, and any other value leaves the
     * upload tab selected.
     */
    public static final String WHICH_TAB = "which_tap";
    
    private ActionBar.Tab mUploadTap;
    private ActionBar.Tab mDownloadTap;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.upload_download_activity);
        
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE,
                ActionBar.DISPLAY_SHOW_TITLE);
        
        // fragment type 0: upload list, 1: download list
        mUploadTap = actionBar.newTab()
                .setText(R.string.upload_list)
                .setTabListener(new TabListener(0));
        mDownloadTap = actionBar.newTab()
                .setText(R.string.download_list)
                .setTabListener(new TabListener(1));
        
        // In tab mode the first tab added becomes the selected one, so the upload fragment is
        // created here unless the intent then picks the download tab.
        actionBar.removeAllTabs();
        actionBar.addTab(mUploadTap);
        actionBar.addTab(mDownloadTap);
        
        Intent intent = getIntent();
        if(intent!=null){
            int w_tap = intent.getIntExtra(WHICH_TAB, 0);
            if(1==w_tap){
                actionBar.selectTab(mDownloadTap);
            }
        }
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The index follows the order the tabs were added: 0 is upload, 1 is download.
        int whichTab = getActionBar().getSelectedNavigationIndex();
         outState.putInt("which_tab", whichTab);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ActionBar actionBar = getActionBar();
        int whichTab = savedInstanceState.getInt("which_tab");

        // Any saved index other than 0 selects the download tab.
        actionBar.selectTab(
                whichTab == 0 ? mUploadTap
                        : mDownloadTap);
    }
    
    private class TabListener implements ActionBar.TabListener {
        private int mFragmentType;
        private UploadDownloadFragment mFragment;
        private FragmentManager mFragmentManager;
        private String mTag;

        /**
         * A fragment tagged "0" or "1" may survive recreation; it is detached here so only the tab
         * selected later is attached, and onTabSelected reuses it instead of adding a second one.
         */
        public TabListener(int fragmentType) {
            mFragmentType = fragmentType;
            mFragmentManager = getFragmentManager();
            mTag = String.valueOf(fragmentType);
            mFragment = (UploadDownloadFragment) mFragmentManager
                    .findFragmentByTag(mTag);
            if (mFragment != null && !mFragment.isDetached()) {
                FragmentTransaction ft = mFragmentManager.beginTransaction();
                ft.detach(mFragment);
                ft.commit();
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // The first selection creates the fragment and adds it under its tag into
            // android.R.id.content; later selections reattach the same object.
            if (mFragment == null) {
                mFragment = (UploadDownloadFragment) Fragment.instantiate(
                        UploadDownloadManagerActivity.this,
                        UploadDownloadFragment.class.getName());
                ft.add(android.R.id.content, mFragment, mTag);
                // The action bar runs ft after this listener returns, so the type is set before
                // the queued add or attach takes effect.
                mFragment.setFragmentType(mFragmentType);
            } else {
                mFragment.setFragmentType(mFragmentType);
                ft.attach(mFragment);
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Detaching keeps the fragment in the manager but tears down its view, so selecting
            // the tab again reattaches the same instance.
            if (null != mFragment) {
                ft.detach(mFragment);
            }
        }
    }
}
