/*
 * Shows the albums as a list view laid over the GL content pane. In normal mode a MainPhotoView
 * preview sits above the list; in picker mode there is no preview and the chosen albums become
 * this state's result. onCreate builds the list and adds it to gallery_root. onResume shows it and
 * starts loadAlbums, which collects sub-sets of the image top set, plus the cloud top set outside
 * picker modes, on the thread pool and fills the adapter on the UI thread. mRootPane's layout sets
 * the list's top margin: half the height while the preview shows, zero once onHide has run.
 */
package com.melrolia.gallery.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.melrolia.gallery.R;
import com.melrolia.gallery.data.DataManager;
import com.melrolia.gallery.data.LocalAlbum;
import com.melrolia.gallery.data.MediaItem;
import com.melrolia.gallery.data.MediaSet;
import com.melrolia.gallery.settings.GallerySettingsActivity;
import com.melrolia.gallery.ui.GLCanvas;
import com.melrolia.gallery.ui.GLView;
import com.melrolia.gallery.ui.MainPhotoView;
import com.melrolia.gallery.util.Future;
import com.melrolia.gallery.util.FutureListener;
import com.melrolia.gallery.util.ThreadPool;

import java.io.File;
import java.util.ArrayList;

/**
 * The first page: the preview of the chosen albums over the top half and the list of albums
 * below. Started with KEY_GET_QUICK_ALBUMS or KEY_GET_DOWNLOAD_FOLDER it is a picker instead:
 * the list alone, whose choice is the activity's result.
 */
public class AlbumSetPage extends ActivityState implements MainPhotoView.Listener {
    public static final String KEY_GET_QUICK_ALBUMS = "get-quick-albums";
    public static final String KEY_GET_DOWNLOAD_FOLDER = "get-download-folder";
    public static final String KEY_ALBUM_PATH = "album-path";

    /**
     * Both are read once from the start bundle; when both are set, quick-album mode decides the
     * list's choice mode and the menu.
     */
    private boolean mGetQuickAlbums;
    private boolean mGetDownloadFolder;
    private MainPhotoView mMainPhotoView;
    private boolean mPreviewHidden;
    private ListView mAlbumList;
    private ArrayAdapter<String> mAdapter;
    /**
     * Kept in the same order as the adapter's labels, so a tapped or checked position maps
     * straight to its MediaSet; each load replaces it whole.
     */
    private ArrayList<MediaSet> mAlbums = new ArrayList<MediaSet>();
    /**
     * True between onResume and onPause; a load that finishes outside that window is dropped.
     */
    private boolean mIsActive;

    private final GLView mRootPane = new GLView() {
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int listTop = 0;
            if (mMainPhotoView != null && !mPreviewHidden) {
                // With the preview shown it takes the top half: for a 1920-pixel-high pane the
                // preview spans 0..960 and the list starts at 960.
                listTop = (bottom - top) / 2;
                mMainPhotoView.layout(0, 0, right - left, listTop);
            }
            placeAlbumList(listTop);
        }

        @Override
        protected void renderBackground(GLCanvas canvas) {
            canvas.clearBuffer();
        }
    };

    @Override
    protected void onCreate(Bundle data, Bundle restoreState) {
        mGetQuickAlbums = data.getBoolean(KEY_GET_QUICK_ALBUMS, false);
        mGetDownloadFolder = data.getBoolean(KEY_GET_DOWNLOAD_FOLDER, false);

        mAlbumList = new ListView(mActivity);
        // Quick-album picking lets several rows be checked and confirms them from the menu; the
        // other modes act on a single tap.
        if (mGetQuickAlbums) {
            mAdapter = new ArrayAdapter<String>(mActivity,
                    android.R.layout.simple_list_item_multiple_choice);
            mAlbumList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        } else {
            mAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1);
            mAlbumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onAlbumTapped(mAlbums.get(position));
                }
            });
        }
        mAlbumList.setAdapter(mAdapter);
        // Stays hidden until onResume, and onPause hides it again, so the list shows only while
        // this page is active.
        mAlbumList.setVisibility(View.GONE);
        RelativeLayout galleryRoot = (RelativeLayout) mActivity.findViewById(R.id.gallery_root);
        galleryRoot.addView(mAlbumList, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // Only the browsing mode has a preview; pickers leave mMainPhotoView null, which the
        // lifecycle methods check before using it.
        if (!mGetQuickAlbums && !mGetDownloadFolder) {
            mMainPhotoView = new MainPhotoView(mActivity, mRootPane, true);
            mMainPhotoView.setListener(this);
            mRootPane.addComponent(mMainPhotoView);
        }
    }

    private void onAlbumTapped(MediaSet album) {
        if (mGetDownloadFolder) {
            // Only the first item is read, and its file's parent directory stands for the album's
            // folder: /a/b/c.jpg gives /a/b. An empty album returns with no result and the page
            // stays open.
            ArrayList<MediaItem> items = album.getMediaItem(0, 1);
            if (items.isEmpty()) return;
            String folder = new File(items.get(0).getFilePath()).getParent();
            setStateResult(Activity.RESULT_OK, new Intent().putExtra(KEY_ALBUM_PATH, folder));
            mActivity.getStateManager().finishState(this);
        } else {
            Bundle data = new Bundle();
            // The photo page gets the album's path as a string and starts at index 0.
            data.putString(PhotoPage.KEY_MEDIA_SET_PATH, album.getPath().toString());
            data.putInt(PhotoPage.KEY_INDEX_HINT, 0);
            mActivity.getStateManager().startState(PhotoPage.class, data);
        }
    }

    // The list's top margin; a change asked for inside a layout pass takes effect only at the
    // next layout request, as the list is laid out at its old place in that same pass.
    private void placeAlbumList(int top) {
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) mAlbumList.getLayoutParams();
        // Setting the params only on a change keeps each layout pass from requesting another
        // layout.
        if (params.topMargin != top) {
            params.topMargin = top;
            mAlbumList.setLayoutParams(params);
        }
    }

    // The preview gives way to the list, which takes the whole screen at once.
    @Override
    public void onHide() {
        mPreviewHidden = true;
        mMainPhotoView.setVisibility(GLView.INVISIBLE);
        placeAlbumList(0);
        mRootPane.requestLayout();
    }

    @Override
    protected void onResume() {
        // Set before loadAlbums starts, so its result is accepted when it arrives.
        mIsActive = true;
        setContentPane(mRootPane);
        // The photo page leaves its photo's name as the title: the activity's own comes back.
        if (mActivity.getActionBar() != null) mActivity.getActionBar().setTitle(mActivity.getTitle());
        mAlbumList.setVisibility(View.VISIBLE);
        if (mMainPhotoView != null) mMainPhotoView.resume();
        loadAlbums();
    }

    @Override
    protected void onPause() {
        mIsActive = false;
        mAlbumList.setVisibility(View.GONE);
        if (mMainPhotoView != null) mMainPhotoView.pause();
    }

    @Override
    protected void onDestroy() {
        if (mMainPhotoView != null) mMainPhotoView.destroy();
        ((RelativeLayout) mActivity.findViewById(R.id.gallery_root)).removeView(mAlbumList);
    }

    // Reads the albums off the main thread, then shows them as "name (count)".
    private void loadAlbums() {
        // Pickers list only the image top set's albums; the cloud top set is added only in
        // browsing mode.
        final boolean localOnly = mGetQuickAlbums || mGetDownloadFolder;
        mActivity.getThreadPool().submit(new ThreadPool.Job<ArrayList<MediaSet>>() {
            @Override
            public ArrayList<MediaSet> run(ThreadPool.JobContext jc) {
                DataManager manager = mActivity.getDataManager();
                ArrayList<MediaSet> albums = new ArrayList<MediaSet>();
                addAlbums(albums, manager.getMediaSet(
                        manager.getTopSetPath(DataManager.INCLUDE_IMAGE)));
                if (!localOnly) {
                    addAlbums(albums, manager.getMediaSet(
                            manager.getTopSetPath(DataManager.INCLUDE_CLOUD)));
                }
                return albums;
            }
        }, new FutureListener<ArrayList<MediaSet>>() {
            @Override
            public void onFutureDone(Future<ArrayList<MediaSet>> future) {
                // Names and counts are read here, before posting, so the UI thread only swaps in
                // finished lists.
                final ArrayList<MediaSet> albums = future.get();
                final ArrayList<String> labels = new ArrayList<String>();
                for (MediaSet album : albums) {
                    labels.add(album.getName() + " (" + album.getMediaItemCount() + ")");
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped if the page was paused in the meantime; the next onResume loads
                        // again.
                        if (!mIsActive) return;
                        mAlbums = albums;
                        mAdapter.clear();
                        mAdapter.addAll(labels);
                        if (mMainPhotoView != null) mMainPhotoView.albumDataChanged();
                    }
                });
            }
        });
    }

    private static void addAlbums(ArrayList<MediaSet> albums, MediaSet topSet) {
        // A missing top set adds nothing; reload is called before the sub-sets are counted and
        // read.
        if (topSet == null) return;
        topSet.reload();
        for (int i = 0, n = topSet.getSubMediaSetCount(); i < n; i++) {
            albums.add(topSet.getSubMediaSet(i));
        }
    }

    @Override
    protected boolean onCreateActionBar(Menu menu) {
        if (mGetQuickAlbums) {
            mActivity.getMenuInflater().inflate(R.menu.pickup, menu);
        } else if (!mGetDownloadFolder) {
            mActivity.getMenuInflater().inflate(R.menu.albumset, menu);
        }
        // Returns true even in the download-folder picker, where no menu is inflated.
        return true;
    }

    @Override
    protected boolean onItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                mActivity.startActivity(new Intent(mActivity, GallerySettingsActivity.class));
                return true;
            case R.id.action_select_confirm: {
                ArrayList<Integer> bucketIds = new ArrayList<Integer>();
                // Positions index both the list and mAlbums; each checked album gives its bucket
                // id, and the ids go back under the KEY_GET_QUICK_ALBUMS extra.
                for (int i = 0; i < mAlbums.size(); i++) {
                    if (mAlbumList.isItemChecked(i)) {
                        bucketIds.add(((LocalAlbum) mAlbums.get(i)).getBucketId());
                    }
                }
                setStateResult(Activity.RESULT_OK,
                        new Intent().putIntegerArrayListExtra(KEY_GET_QUICK_ALBUMS, bucketIds));
                mActivity.getStateManager().finishState(this);
                return true;
            }
            default:
                // Unknown items return false so that the activity's default handling runs.
                return false;
        }
    }
}
