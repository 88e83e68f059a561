package com.melrolia.gallery.app;

import android.app.ActionBar;
import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ShareActionProvider;

import com.melrolia.gallery.R;

/**
 * The action bar of the burst shots page: a list of the two modes (keep the best, delete) whose
 * choice hands the mode to the ClusterRunner, and the share provider of the page menu.
 */
public class BurstShootActionBar implements ActionBar.OnNavigationListener {

    public interface ClusterRunner {
        void doCluster(int clusterType);
    }

    // mode 1 keeps the selected frames, mode 2 deletes them
    private static final int[] CLUSTER_MODES = {1, 2};
    private static final int[] CLUSTER_TITLES = {R.string.choose_best, R.string.delete_photo};

    private final Activity mActivity;
    private final ActionBar mActionBar;
    private ClusterRunner mClusterRunner;
    private int mCurrentMode;

    public BurstShootActionBar(Activity activity) {
        mActivity = activity;
        mActionBar = activity.getActionBar();
    }

    public static int getHeight(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        return actionBar != null ? actionBar.getHeight() : 0;
    }

    public static ShareActionProvider initializeShareActionProvider(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_share);
        return item != null ? (ShareActionProvider) item.getActionProvider() : null;
    }

    public void showClusterMenu(int mode, ClusterRunner runner) {
        if (mActionBar == null) return;
        mClusterRunner = runner;
        mCurrentMode = mode;
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                mActionBar.getThemedContext(), android.R.layout.simple_spinner_dropdown_item);
        int selected = 0;
        for (int i = 0; i < CLUSTER_MODES.length; i++) {
            adapter.add(mActivity.getString(CLUSTER_TITLES[i]));
            if (CLUSTER_MODES[i] == mode) selected = i;
        }
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        mActionBar.setListNavigationCallbacks(adapter, this);
        mActionBar.setSelectedNavigationItem(selected);
    }

    public void hideClusterMenu() {
        mClusterRunner = null;
        if (mActionBar == null) return;
        mActionBar.setListNavigationCallbacks(null, null);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    /** Choosing the mode shown does nothing; the other one goes to the runner. */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        int mode = CLUSTER_MODES[itemPosition];
        if (mode != mCurrentMode && mClusterRunner != null) {
            mCurrentMode = mode;
            mClusterRunner.doCluster(mode);
        }
        return true;
    }
}
