/*
 * Lets the user prune a burst of photos. A PhotoView shows the current frame, a film strip holds
 * the selection for each frame, and the menu offers select-all, smile or blink auto-selection and
 * a done action. Mode 1 deletes the unselected frames and mode 2 the selected ones; the burst
 * folder's files are then copied two directory levels up and a media rescan is requested.
 * Detection and deletion run on worker threads that post MSG_DETECT_END or MSG_DELETE_END to
 * mHandler, whose handler dismisses the spinner, drops the thread and refreshes the menu. onCreate
 * must run first because it builds mPhotoView, mModel and mHandler; the film strip and menu arrive
 * later, so helpers check them for null.
 */
package com.melrolia.gallery.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.melrolia.gallery.R;
import com.melrolia.gallery.common.Utils;
import com.melrolia.gallery.data.DataManager;
import com.melrolia.gallery.data.LocalImage;
import com.melrolia.gallery.data.MediaDetails;
import com.melrolia.gallery.data.MediaItem;
import com.melrolia.gallery.data.MediaObject;
import com.melrolia.gallery.data.MediaSet;
import com.melrolia.gallery.data.MtpDevice;
import com.melrolia.gallery.data.Path;
import com.melrolia.gallery.ui.AlbumSlideStrip.FilmStripViewForASS;
import com.melrolia.gallery.ui.AlbumSlideStrip.PositionRepository;
import com.melrolia.gallery.ui.DetailsHelper;
import com.melrolia.gallery.ui.GLCanvas;
import com.melrolia.gallery.ui.GLView;
import com.melrolia.gallery.ui.MenuExecutor;
import com.melrolia.gallery.ui.PhotoView;
import com.melrolia.gallery.ui.SelectionManager;
import com.melrolia.gallery.ui.SynchronizedHandler;
import com.melrolia.gallery.ui.UserInteractionListener;
import com.melrolia.gallery.util.GalleryUtils;
import com.melrolia.gallery.util.SocialToolkit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The page is its own listener for the photo view, the film strip, the burst action bar's cluster
 * menu and user-interaction events. Many of those callbacks have empty bodies, so the events they
 * report change nothing here.
 */
public class BurstShootingPage extends ActivityState implements
        PhotoView.Listener, FilmStripViewForASS.Listener,
        BurstShootActionBar.ClusterRunner, UserInteractionListener {

    private static final String TAG = "BurstShootingPage";

    /**
     * Request codes compared against in onStateResult when a started state returns a result;
     * REQUEST_SLIDESHOW and REQUEST_CROP have cases there.
     */
    private static final int REQUEST_SLIDESHOW = 1;

    private static final int REQUEST_CROP = 2;

    private static final int REQUEST_CROP_PICASA = 3;

    /**
     * Bundle keys for the arguments onCreate reads; doCluster writes all four when it restarts the
     * page in another mode.
     */
    public static final String KEY_MEDIA_SET_PATH = "media-set-path";
    public static final String KEY_MEDIA_ITEM_PATH = "media-item-path";
    public static final String KEY_INDEX_HINT = "index-hint";
    /**
     * Carries the cluster mode, 1 or 2; onCreate falls back to 1 when the key is absent and a
     * burst action bar exists.
     */
    public static final String KEY_SELECTED_TYPE = "selected-type";


    /**
     * Delay in milliseconds before MSG_HIDE_BARS is delivered once refreshHidingMessage schedules
     * it.
     */
    private static final int HIDE_BARS_TIMEOUT = 3500;
    private static final int REQUEST_PHOTO = 4;

    /**
     * Message codes for mHandler. The handler's switch treats MSG_HIDE_BARS as a no-op and throws
     * AssertionError for any code it does not list.
     */
    private static final int MSG_HIDE_BARS = 1;
    /**
     * Posted by the detection pass when it finishes, and by onPause while a detect thread is still
     * referenced.
     */
    private static final int MSG_DETECT_END = 2;
    /**
     * Posted by the delete pass when it finishes, and by onPause while a delete thread is still
     * referenced.
     */
    private static final int MSG_DELETE_END = 3;

    /**
     * Used by onStateResult to look up the image a crop returned.
     */
    private GalleryApp mApplication;
    /**
     * Given the media set in onCreate and kept in step with the film strip by the select-all
     * action.
     */
    private SelectionManager mSelectionManager;
    private PhotoView mPhotoView;
    /**
     * Source of photos for mPhotoView: a PhotoDataAdapter over the set when a set path is given,
     * otherwise a SinglePhotoDataAdapter for one item.
     */
    private PhotoPage.Model mModel;
    /**
     * Created on the first showDetails call; later calls reuse it.
     */
    private DetailsHelper mDetailsHelper;
    /**
     * True while the details panel is open; it decides whether the layout pass places the panel
     * and whether back only closes it.
     */
    private boolean mShowDetails;
    /**
     * Built by initFilmStripView after the first successful load and nulled in onDestroy.
     * Selection helpers such as ifNoneSelected dereference it without a check, so their callers
     * test it first.
     */
    private FilmStripViewForASS mFilmStripView;
    /**
     * Index of the shown photo within the set. It is seeded from KEY_INDEX_HINT, updated by the
     * data listener, and passed to the film strip as its start index and to doCluster as the new
     * page's hint.
     */
    private int mCurrentIndex = 0;

    /**
     * Null in single-photo mode; canDoSlideShow and MyDetailsSource.size test for that.
     */
    private MediaSet mMediaSet;

    /**
     * When null, onCreate takes the single-photo branch instead of loading a set.
     */
    private String mSetPathString;
    private Path mItemPath;
    public int mItemPosition = -1;

    /**
     * Starts true and is set true again in onCreateActionBar; initFilmStripView hides the new
     * strip only when it is false.
     */
    private boolean mShowBars = true;
    /**
     * Set by MyMenuVisibilityListener; while the overflow menu is open, refreshHidingMessage does
     * not reschedule the hide message.
     */
    private boolean mIsMenuVisible;
    /**
     * True between onResume and onPause; the detection loops check it before each frame and stop
     * once the page pauses.
     */
    private boolean mIsActive;
    /**
     * Obtained in onCreateActionBar; until it exists, updateShareURI parks the path in
     * mPendingSharePath.
     */
    private ShareActionProvider mShareActionProvider;
    /**
     * Created in onCreate around the selection manager and paused in onPause.
     */
    private MenuExecutor mMenuExecutor;
    /**
     * The activity's action bar. Its home buttons are hidden while this page is resumed and
     * restored in onPause.
     */
    private ActionBar mActionBar;
    /**
     * The inflated options menu, null until onCreateActionBar runs. Code addresses its first two
     * entries by position: 0 is the action enabled only when something is selected, and 1 is the
     * select-all toggle.
     */
    private Menu mMenu;
    /**
     * Created once in onResume and reused, so onPause removes the same instance it added.
     */
    private MyMenuVisibilityListener mMenuVisibilityListener;
    /**
     * The open confirmation dialog; getItemAndDeletePorcess dismisses it before starting the
     * delete thread.
     */
    private AlertDialog mAlert;
    /**
     * Non-null from the moment detection is requested until MSG_DETECT_END is handled. A Thread
     * can be started only once, so clearing the reference lets the next request build a fresh
     * thread.
     */
    private DetectThread mDetectThread;
    /**
     * Same life cycle as mDetectThread, ended by MSG_DELETE_END.
     */
    private DeleteThread mDeleteThread;
    /**
     * The most recently shown spinner. Each showProDialog or getItemAndDeletePorcess call replaces
     * the reference with a new dialog, and the end-message handlers dismiss whatever it holds.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Cap on the frames one detection pass examines; the flag arrays have one extra slot at this
     * index.
     */
    private static final int BURST_SHOOTING_NUM_MAX = 100;
    /**
     * Written on the UI thread just before the detect thread is started, and read in
     * DetectThread.run to pick the smile or blink pass.
     */
    private int mDetectWhat;

    // cluster mode: 1 chooses the best photos, 2 deletes the selected ones
    private int mSelectedAction;

    /**
     * Last photo passed to updateCurrentPhoto; it is compared by reference there to skip repeated
     * work.
     */
    private MediaItem mCurrentPhoto = null;
    // smile and blink detect info
    private boolean[] mSmileFlagArray = new boolean[BURST_SHOOTING_NUM_MAX + 1];

    /**
     * Laid out like the smile flags: entries 0 to 99 hold the result of the last pass for each
     * frame, and the entry at BURST_SHOOTING_NUM_MAX records whether any frame matched, hence the
     * length of 101.
     */
    private boolean[] mBlinkFlagArray = new boolean[BURST_SHOOTING_NUM_MAX + 1];

    /**
     * Built in onCreate with the GL root. Worker threads post their end messages here, so menu and
     * dialog updates happen in handleMessage instead of on the worker.
     */
    private Handler mHandler;
    /**
     * Path whose share intent could not be set yet because the share provider did not exist;
     * onCreateActionBar replays it.
     */
    private Path mPendingSharePath;
    /**
     * Created lazily by initSocialToolkit from the detection thread and released in onDestroy.
     */
    private SocialToolkit mSocialToolkit = null;

    private boolean mIsInteracting;

    /**
     * Root GL view that hosts and lays out the photo view, the film strip and the details panel.
     */
    private final GLView mRootPane = new GLView() {
        @Override
        protected void onLayout(
                boolean changed, int left, int top, int right, int bottom) {

            Log.i("BurstShootingPage","onlayout");
            // The photo view fills the whole pane.
            mPhotoView.layout(0, 0, right - left, bottom - top);
            // Resets the shared position repository's offset on every layout.
            PositionRepository.getInstance(mActivity).setOffset(0, 0);

            if (mFilmStripView != null) {
                // The width is forced to the pane width. A height spec of 0 is UNSPECIFIED with
                // size 0, which leaves the height to the strip's own measurement.
                mFilmStripView.measure(View.MeasureSpec.makeMeasureSpec(
                        right - left, View.MeasureSpec.EXACTLY), 0);
                int filmStripHeight = mFilmStripView.getMeasuredHeight();
                // Pins the strip to the bottom edge: with a 1080 by 1920 pane and a measured
                // height of 200, it occupies y 1720 to 1920.
                mFilmStripView.layout(0, bottom - top - filmStripHeight,
                        right - left, bottom - top);
            }
            if (mShowDetails) {
                // The details panel starts below the burst action bar's height instead of at the
                // top of the pane.
                mDetailsHelper.layout(left, BurstShootActionBar.getHeight(mActivity), right, bottom);
            }
        }

        @Override
        protected void renderBackground(GLCanvas view) {
            // Clears the buffer before each render of the pane.
            view.clearBuffer();
        }
    };

    /**
     * Photo source contract layered on PhotoView.Model. resume and pause follow the page's
     * lifecycle, isEmpty and getCurrentMediaItem report load state, and setCurrentPhoto moves to a
     * path with an index hint.
     */
    public interface Model extends PhotoView.Model {
        void resume();

        void pause();

        boolean isEmpty();

        MediaItem getCurrentMediaItem();

        @Override
        int getCurrentIndex();

        void setCurrentPhoto(Path path, int indexHint);
    }

    /**
     * Creates the film strip over mMediaSet with the photo page's filmstrip sizes, adds it to the
     * root pane and syncs it with the page's state. onLoadingFinished calls it only while
     * mFilmStripView is still null.
     */
    private void initFilmStripView() {
        Config.PhotoPage config = Config.PhotoPage.get(mActivity);

        mFilmStripView = new FilmStripViewForASS(mActivity, mMediaSet,
                config.filmstripTopMargin, config.filmstripMidMargin, config.filmstripBottomMargin,
                config.filmstripContentSize, config.filmstripThumbSize, config.filmstripBarSize,
                config.filmstripGripSize, config.filmstripGripWidth);
        mRootPane.addComponent(mFilmStripView);
        mFilmStripView.setListener(this);
        mFilmStripView.setUserInteractionListener(this);
        // Opens the strip at the photo the model settled on.
        mFilmStripView.setStartIndex(mCurrentIndex);
        // Mode 2 switches the strip into delete mode; mode 1 leaves its default.
        if (mSelectedAction == 2) {
            mFilmStripView.setDeleteMode();
        }
        // The new child needs a layout pass to get its bottom-edge position.
        mRootPane.requestLayout();
        // If the page is already resumed, the strip would otherwise miss the resume call that
        // onResume made before it existed.
        if (mIsActive) {
            mFilmStripView.resume();
        }
        // Keeps the strip consistent with bars that are already hidden.
        if (!mShowBars) {
            mFilmStripView.setVisibility(GLView.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle data, Bundle restoreState) {
        Log.i("BurstShootingPage","onCreate");
        mActionBar = mActivity.getActionBar();
        mSelectionManager = new SelectionManager(mActivity, false);
        mMenuExecutor = new MenuExecutor(mActivity, mSelectionManager);

        mPhotoView = new PhotoView(mActivity);
        mPhotoView.setListener(this);
        mRootPane.addComponent(mPhotoView);
        mPhotoView.disableScale(true);
        mApplication = (GalleryApp) mActivity.getApplication();

        mSetPathString = data.getString(KEY_MEDIA_SET_PATH);
        mItemPath = Path.fromString(data.getString(KEY_MEDIA_ITEM_PATH));

        // The mode is read only when a burst action bar exists. Otherwise mSelectedAction keeps
        // its default 0, which takes the delete toast below and inflates no menu in
        // onCreateActionBar.
        BurstShootActionBar tmpActionBar = mActivity.getBurstActionBar();
        if (null != tmpActionBar) {
            mSelectedAction = data.getInt(KEY_SELECTED_TYPE, 1);
        }
        if(mSelectedAction == 1){
            Toast.makeText(mActivity.getAndroidContext(), R.string.choose_best_msg, Toast.LENGTH_LONG)
            .show();
        } else {
            Toast.makeText(mActivity.getAndroidContext(), R.string.delete_photo_msg, Toast.LENGTH_LONG)
            .show();
        }

        // A set path selects set mode with a PhotoDataAdapter; without one, the page shows a
        // single item.
        if (mSetPathString != null) {
            mCurrentIndex = data.getInt(KEY_INDEX_HINT, 0);

            mMediaSet = (MediaSet) mActivity.getDataManager().getMediaObject(
                    mSetPathString);

            // A missing set is only logged; the selection manager and adapter below still receive
            // null.
            if (mMediaSet == null) {
                Log.e("BurstShootingPage", "failed to restore " + mSetPathString);
            }
            mSelectionManager.setSourceMediaSet(mMediaSet);
            PhotoDataAdapter pda = new PhotoDataAdapter(
                    mActivity, mPhotoView, mMediaSet, mItemPath, mCurrentIndex, -1,
                    false, false);
            mModel = pda;
            mPhotoView.setModel(mModel);

            // The listener keeps mCurrentIndex and mCurrentPhoto in step with the adapter, and
            // creates the film strip once loading succeeds.
            pda.setDataListener(new PhotoDataAdapter.DataListener() {

                @Override
                public void onPhotoChanged(int index, Path item) {
                    // The index is stored even when item is null; the photo is refreshed only when
                    // the model returns one.
                    mCurrentIndex = index;
                    if (item != null) {
                        MediaItem photo = mModel.getCurrentMediaItem();
                        if (photo != null) {
                            updateCurrentPhoto(photo);
                        }
                    }
                }

                @Override
                public void onLoadingFinished(boolean loadingFailed) {
                    if (!mModel.isEmpty()) {
                        // Loading can settle on a different index than the hint, so the index is
                        // read again from the model.
                        mCurrentIndex = mModel.getCurrentIndex();
                        MediaItem photo = mModel.getCurrentMediaItem();
                        if (photo != null) {
                            updateCurrentPhoto(photo);
                            // The strip is created once the model has a current photo; later loads
                            // find it already built.
                            if (mFilmStripView == null) {
                                initFilmStripView();
                            }
                        }
                    } else if (mIsActive && mMediaSet.getMediaItemCount() == 0) {
                        // The page closes itself when the model is empty, the page is active and
                        // the set holds no items.
                        mActivity.getStateManager().finishState(
                                BurstShootingPage.this);
                    }

                }

                @Override
                public void onLoadingStarted() {
                }

                @Override
                public void moveTo(int index) {
                }
            });
        } else {
            // Single-photo mode: the item is fetched directly by path and shown at once, without a
            // data listener.
            MediaItem mediaItem =
                    (MediaItem) mActivity.getDataManager().getMediaObject(mItemPath);
            mModel = new SinglePhotoDataAdapter(mActivity, mPhotoView,
                    mediaItem);
            mPhotoView.setModel(mModel);
            updateCurrentPhoto(mediaItem);
        }

        // handleMessage runs the completion steps of the background threads and keeps the menu in
        // step with the film-strip selection.
        mHandler = new SynchronizedHandler(mActivity.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    // Scheduled by refreshHidingMessage, but it has no effect when handled.
                    case MSG_HIDE_BARS: {
                        break;
                    }
                    case MSG_DETECT_END: {
                        Log.i(TAG, " handle MSG_DETECT_END");

                        // Menu position 0 is the selection-dependent action and position 1 the
                        // select-all toggle; mMenu must already exist here.
                        MenuItem item = mMenu.getItem(0);
                        MenuItem item2 = mMenu.getItem(1);
                        // Interrupting and clearing the reference lets the next smile or blink
                        // request start a new thread, since a finished Thread cannot be started
                        // again.
                        if (mDetectThread != null) {
                            mDetectThread.interrupt();
                            mDetectThread = null;
                        }
                        if (null != mProgressDialog) {
                            mProgressDialog.dismiss();
                        }
                        if (null != mFilmStripView) {
                            mFilmStripView.invalidate();
                            // Order matters: the none-selected check runs last and resets the
                            // title to select_all. With an empty strip both checks are true, so
                            // the toggle reads select_all and the action is disabled.
                            if (ifAllSelected()) {
                                item2.setTitle(R.string.deselect_all);
                            } else {
                                item2.setTitle(R.string.select_all);
                            }
                            if (ifNoneSelected()) {
                                item.setEnabled(false);
                                item2.setTitle(R.string.select_all);
                            } else {
                                item.setEnabled(true);
                            }
                        }
                        break;
                    }
                    case MSG_DELETE_END: {
                        Log.i(TAG, " handle MSG_DELETE_END");
                        // Same teardown as MSG_DETECT_END; only the strip is redrawn and the menu
                        // is left as it is.
                        if (mDeleteThread != null) {
                            mDeleteThread.interrupt();
                            mDeleteThread = null;
                        }
                        if (null != mProgressDialog) {
                            mProgressDialog.dismiss();
                        }
                        if (null != mFilmStripView) {
                            mFilmStripView.invalidate();
                        }
                        break;
                    }

                    default:
                        throw new AssertionError(message.what);
                }
            }
        };
    }

    /**
     * Points the share action at path, using the MIME type for its media type and its content URI
     * as EXTRA_STREAM. If the action bar has not been created yet, the path is saved and applied
     * later.
     */
    private void updateShareURI(Path path) {
        if (mShareActionProvider != null) {
            DataManager manager = mActivity.getDataManager();
            int type = manager.getMediaType(path);
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType(MenuExecutor.getMimeType(type))
                    .putExtra(Intent.EXTRA_STREAM, manager.getContentUri(path));
            mShareActionProvider.setShareIntent(intent);
            // Clears the parked path so onCreateActionBar does not replay a stale one.
            mPendingSharePath = null;
        } else {
            mPendingSharePath = path;
        }
    }

    /**
     * Records photo as the current one and refreshes menu items, details and share target. A
     * repeat of the same object returns before any change; a null argument still clears
     * mCurrentPhoto and then returns.
     */
    private void updateCurrentPhoto(MediaItem photo) {
        if (mCurrentPhoto == photo) {
            return;
        }
        mCurrentPhoto = photo;
        if (mCurrentPhoto == null) {
            return;
        }
        updateMenuOperations();
        if (mShowDetails) {
            mDetailsHelper.reloadDetails();
        }
        Log.i("BurstShootingPage","updateCurrentPhoto()");
        updateShareURI(photo.getPath());
    }

    /**
     * Shows or hides the slideshow item and enables the menu operations the current photo
     * supports; it does nothing until the menu exists.
     */
    private void updateMenuOperations() {
        if (mMenu == null) {
            return;
        }
        MenuItem item = mMenu.findItem(R.id.action_slideshow);
        if (item != null) {
            item.setVisible(canDoSlideShow());
        }
        if (mCurrentPhoto != null) {
            int supportedOperations = mCurrentPhoto.getSupportedOperations();
            // no editor installed: drop the edit operation
            if (!GalleryUtils.isEditorAvailable(mActivity, "image/*")) {
                // Example: if getSupportedOperations includes SUPPORT_EDIT, ANDing with its
                // complement clears only that bit and leaves the others unchanged.
                supportedOperations &= ~MediaObject.SUPPORT_EDIT;
            }
            MenuExecutor.updateMenuOperation(mMenu, supportedOperations);
        }
    }

    /**
     * A slideshow is offered only for a set that is not an MtpDevice and a current item that is an
     * image.
     */
    private boolean canDoSlideShow() {
        if (mMediaSet == null
                || mCurrentPhoto == null || mCurrentPhoto.getMediaType() != MediaObject.MEDIA_TYPE_IMAGE) {
            return false;
        }

        // Sets from an MTP device are excluded even when the current item is an image.
        if (mMediaSet instanceof MtpDevice)
            return false;
        return true;
    }

    /**
     * Cancels any pending MSG_HIDE_BARS and reschedules it HIDE_BARS_TIMEOUT ms later, unless the
     * overflow menu is open or the user is interacting.
     */
    private void refreshHidingMessage() {
        mHandler.removeMessages(MSG_HIDE_BARS);
        if (!mIsMenuVisible && !mIsInteracting) {
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_BARS, HIDE_BARS_TIMEOUT);
        }
    }

    /**
     * Tracks whether the action bar's overflow menu is open and restarts the hide timer on each
     * change.
     */
    private class MyMenuVisibilityListener implements
            ActionBar.OnMenuVisibilityListener {
        @Override
        public void onMenuVisibilityChanged(boolean isVisible) {
            mIsMenuVisible = isVisible;
            refreshHidingMessage();
        }
    }

    /**
     * Back first closes an open details panel. Only when none is shown does it store a position
     * for the current photo in PositionRepository and leave the page.
     */
    @Override
    protected void onBackPressed() {
        Log.i("BurstShootingPage","onBackPressed");
        if (mShowDetails) {
            hideDetails();
        } else {
            PositionRepository repository = PositionRepository.getInstance(mActivity);
            // Clearing first leaves at most this one position in the repository.
            repository.clear();
            if (mCurrentPhoto != null) {
                PositionRepository.Position position = new PositionRepository.Position();
                position.x = mRootPane.getWidth() / 2;
                position.y = mRootPane.getHeight() / 2;
                position.z = -1000;
                // Keyed by the identity hash of the Path object, so a lookup must use the same
                // Path instance, not an equal one. The position is the pane's centre with the
                // fixed depth set above.
                repository.putPosition(System.identityHashCode(mCurrentPhoto.getPath()), position);
            }
            super.onBackPressed();
        }
    }

    /**
     * Inflates the menu for the current mode, hooks up the share provider, and sets the initial
     * enabled state of the first item and the title of the second from the film strip's selection.
     */
    @Override
    protected boolean onCreateActionBar(Menu menu) {
        Log.i("BurstShootingPage","onCreateActionBar");
        MenuInflater inflater = mActivity.getMenuInflater();
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setTitle("");
        // Mode 1 gets the choose-best menu and mode 2 the delete menu; any other value inflates
        // nothing.
        if (mSelectedAction == 1){
            inflater.inflate(R.menu.choosebestphoto, menu);
        } else if (mSelectedAction == 2) {
            inflater.inflate(R.menu.burstdeletephoto, menu);
        }

        mShareActionProvider = BurstShootActionBar.initializeShareActionProvider(menu);
        if (mPendingSharePath != null) {
            // Applies a share target that arrived before the provider existed.
            updateShareURI(mPendingSharePath);
        }
        mMenu = menu;
        mShowBars = true;
        MenuItem item = mMenu.getItem(0);
        MenuItem item2 = mMenu.getItem(1);
        // Defaults used while the film strip is still missing: the action is disabled and the
        // toggle reads select_all.
        item.setEnabled(false);
        item2.setTitle(R.string.select_all);
        if (mFilmStripView != null) {
            if (ifNoneSelected()) {
                item.setEnabled(false);
            } else {
                item.setEnabled(true);
            }
            if (ifAllSelected()) {
                item2.setTitle(R.string.deselect_all);
            } else {
                item2.setTitle(R.string.select_all);
            }
        }
        updateMenuOperations();

        return true;
    }

    /**
     * Handles the mode menu. Nothing runs while the model has no current item, and every handled
     * id returns true; unknown ids return false.
     */
    @Override
    protected boolean onItemSelected(MenuItem item) {
        AlertDialog.Builder builder;

        MediaItem current = mModel.getCurrentMediaItem();
        if (current == null) {
            return true;
        }

        int id = item.getItemId();
        // Position 0 of the menu, which this method enables or disables after select-all changes
        // the selection.
        MenuItem mMenuItem = mMenu.getItem(0);

        String processMes = mActivity.getAndroidContext().getResources()
                .getString(R.string.processing);

        switch (id) {
            case R.id.action_select_all:
                if (mFilmStripView != null) {
                    // Acts as a toggle: when every frame is selected it clears them all, otherwise
                    // it selects them all, updating the strip and SelectionManager together.
                    if (ifAllSelected()) {
                        mFilmStripView.unSelectAll();
                        mFilmStripView.invalidate();
                        mSelectionManager.deSelectAll();
                        item.setTitle(R.string.select_all);
                    } else {
                        mFilmStripView.selectAll();
                        mFilmStripView.invalidate();
                        mSelectionManager.selectAll();
                        item.setTitle(R.string.deselect_all);
                    }
                    // Example: selecting all of 6 frames enables position 0; clearing them
                    // disables it.
                    if (ifNoneSelected()) {
                        mMenuItem.setEnabled(false);
                    } else {
                        mMenuItem.setEnabled(true);
                    }
                }
                return true;
            case R.id.action_done:

                // With nothing selected there is nothing to act on, so the action is disabled and
                // no dialog opens.
                if (ifNoneSelected()) {
                    item.setEnabled(false);
                    return true;
                }

                // Mode 1 confirms deleting the frames left unselected, and mode 2 deleting the
                // selected ones. Both OK buttons lead to getItemAndDeletePorcess; cancel only
                // closes the dialog.
                if (mSelectedAction == 1){
                    builder = new AlertDialog.Builder(mActivity.getAndroidContext());
                    builder.setCancelable(true).setNeutralButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    getItemAndDeletePorcess();
                                }
                            });
                    // Kept in mAlert so getItemAndDeletePorcess can dismiss it.
                    mAlert = builder.create();
                    mAlert.setTitle(R.string.delete_unselect);
                    mAlert.setMessage(mActivity.getAndroidContext().getString(R.string.delete_unselect_msg));
                    mAlert.show();
                } else if (mSelectedAction == 2){
                    builder = new AlertDialog.Builder(mActivity.getAndroidContext());
                    builder.setCancelable(true).setNeutralButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    getItemAndDeletePorcess();
                                }
                            });
                    mAlert = builder.create();
                    mAlert.setTitle(R.string.delete_select);
                    mAlert.setMessage(mActivity.getAndroidContext().getString(R.string.delete_select_msg));
                    mAlert.show();
                }
                return true;

            case R.id.action_select_smile:
                // The spinner is shown before the detection thread starts; MSG_DETECT_END, posted
                // at the end of the pass, dismisses it.
                showProDialog(processMes);
                setSmileItemSelected();
                return true;
            case R.id.action_select_blink:
                showProDialog(processMes);
                setBlinkItemSelected();
                return true;
            default:
                return false;
        }
    }

    /**
     * Hides the details panel and clears the flag that also stops the layout pass from placing it.
     */
    private void hideDetails() {
        mShowDetails = false;
        mDetailsHelper.hide();
    }

    /**
     * Creates the details helper on first use, attached to the root pane and reading from
     * MyDetailsSource, then reloads and shows it.
     */
    private void showDetails(int index) {
        mShowDetails = true;
        if (mDetailsHelper == null) {
            mDetailsHelper = new DetailsHelper(mActivity, mRootPane,
                    new MyDetailsSource());
            mDetailsHelper.setCloseListener(new DetailsHelper.CloseListener() {
                @Override
                public void onClose() {
                    hideDetails();
                }
            });
        }
        mDetailsHelper.reloadDetails();
        mDetailsHelper.show();
    }

    /**
     * A tap near the centre of a playable item starts video playback; any other tap goes to
     * onUserInteractionTap.
     */
    @Override
    public void onSingleTapUp(int x, int y) {
        MediaItem item = mModel.getCurrentMediaItem();
        if (item == null) {
            // item is not ready, ignore
            return;
        }

        int supporedOption = item.getSupportedOperations();
        boolean playVideo = (supporedOption & MediaObject.SUPPORT_PLAY) != 0;

        if (playVideo) {
            // determine if the point is at center (1/6) of the photo view.
            int w = mPhotoView.getWidth();
            int h = mPhotoView.getHeight();
            // Example: for a width of 1200, abs(x - 600) * 12 <= 1200 holds for x from 500 to 700,
            // a band one sixth of the width around the centre. The same rule applies vertically.
            playVideo = Math.abs(x - w / 2) * 12 <= w
                    && Math.abs(y - h / 2) * 12 <= h;
        }

        if (playVideo) {
            playVideo(mActivity, item.getPlayUri(), item.getName());
        } else {
            onUserInteractionTap();
        }
    }

    public static void playVideo(Activity activity, Uri videoUri, String title) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(videoUri, "video/*");
            intent.putExtra(Intent.EXTRA_TITLE, title);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity,
                    activity.getString(R.string.video_err),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Playlist variant that does nothing unless the system property omap.enhancement is "true".
     * Otherwise it opens the first URI with the first title and passes both full arrays and
     * repeatMode as extras.
     */
    public static void playVideo(Activity activity, String[] arrayUri,
                                 String[] arrayTitle, int repeatMode) {
        if (!"true".equals(System.getProperty("omap.enhancement"))) {
            return;
        }
        try {
            // arrayUri and arrayTitle need at least one entry, since index 0 is read directly.
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(
                    Uri.parse(arrayUri[0]), "video/*");
            intent.putExtra(Intent.EXTRA_TITLE, arrayTitle[0]);
            intent.putExtra("UriArray", arrayUri);
            intent.putExtra("TitlesArray", arrayTitle);
            intent.putExtra("RepeatCnt", repeatMode);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getString(R.string.video_err), Toast.LENGTH_SHORT)
            .show();
        }
    }

    /**
     * Called when a film-strip slot is tapped. It marks the slot through setFocusIndex, refreshes
     * the first two menu items and moves the photo view to that slot, returning jumpTo's result.
     */
    @Override
    public boolean onSlotSelected(int slotIndex) {
        mFilmStripView.setFocusIndex(slotIndex);
        MenuItem item = mMenu.getItem(0);
        MenuItem item2 = mMenu.getItem(1);
        // Example: 3 of 5 frames selected enables position 0 and sets the toggle to select_all; 5
        // of 5 then overrides it to deselect_all. With none selected in a non-empty strip, the
        // toggle title is left as it was.
        if (ifNoneSelected()) {
            item.setEnabled(false);
        } else {
            item.setEnabled(true);
            item2.setTitle(R.string.select_all);
        }
        if (ifAllSelected()) {
            item2.setTitle(R.string.deselect_all);
        }
        return mPhotoView.jumpTo(slotIndex);
    }

    /**
     * Applies results from a returned slideshow or crop; other request codes are ignored.
     */
    @Override
    protected void onStateResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SLIDESHOW: {
                // Slideshow returns the last shown item path and index; without data nothing
                // changes.
                if (data == null) {
                    return;
                }
                String path = data.getStringExtra("media-item-path");
                int index = data.getIntExtra("photo-index", 0);
                if (path != null) {
                    mModel.setCurrentPhoto(Path.fromString(path), index);
                }
                break;
            }

            case REQUEST_CROP: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The cropped image is found by its URI and type and shown at the current
                    // index. A non-OK result, missing data or an unknown path changes nothing.
                    Path path = mApplication.getDataManager().findPathByUri(
                            data.getData(), data.getType());
                    if (path != null) {
                        mModel.setCurrentPhoto(path, mCurrentIndex);
                    }
                }
                break;
            }
        }
    }

    /**
     * Stops the views and the model, restores the action bar's home buttons, hides the cluster
     * menu and ends the UI of any background pass.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i("BurstShootingPage","onPause");
        // Clearing this makes a running detection loop return before its next frame.
        mIsActive = false;
        if (mFilmStripView != null) {
            mFilmStripView.pause();
        }
        DetailsHelper.pause();
        mPhotoView.pause();
        mModel.pause();
        mHandler.removeMessages(MSG_HIDE_BARS);

        mActionBar.removeOnMenuVisibilityListener(mMenuVisibilityListener);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);

        BurstShootActionBar tmpActionBar = mActivity.getBurstActionBar();
        if (null != tmpActionBar) {
            tmpActionBar.hideClusterMenu();
        }
        mMenuExecutor.pause();

        // A detection loop that returns because of the pause does not post MSG_DETECT_END itself,
        // so it is posted here to dismiss the spinner and release the thread reference.
        if (mDetectThread != null) {
            mHandler.sendEmptyMessage(MSG_DETECT_END);
        }
        // Posts MSG_DELETE_END so the spinner is dismissed and the thread reference cleared.
        if (mDeleteThread != null) {
            mHandler.sendEmptyMessage(MSG_DELETE_END);
        }
    }

    /**
     * Installs the root pane, resumes the model, photo view and film strip, hooks up the menu
     * listener and shows the cluster menu for the current mode.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("BurstShootingPage","onResume");
        mIsActive = true;
        setContentPane(mRootPane);
        mModel.resume();
        mPhotoView.resume();
        if (mFilmStripView != null) {
            mFilmStripView.resume();
        }
        if (mMenuVisibilityListener == null) {
            mMenuVisibilityListener = new MyMenuVisibilityListener();
        }
        mActionBar.addOnMenuVisibilityListener(mMenuVisibilityListener);

        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);

        BurstShootActionBar tmpActionBar = mActivity.getBurstActionBar();
        if (null != tmpActionBar) {
            // Passes the current mode and this page, which implements
            // BurstShootActionBar.ClusterRunner.
            tmpActionBar.showClusterMenu(mSelectedAction, this);
        }

        onUserInteraction();

    }

    /**
     * Replaces this state with a new BurstShootingPage built from data.
     */
    private void switchState(Bundle data){
        mActivity.getStateManager().switchState(this,
                BurstShootingPage.class,
                data);
    }

    /**
     * Restarts the page in clusterType mode. It clears the strip's selection, then replaces this
     * state with a new BurstShootingPage given the same set, item and current index.
     */
    @Override
    public void doCluster(int clusterType) {
        if (null != mFilmStripView) {
            mFilmStripView.unSelectAll();
        }
        Bundle data = new Bundle();
        data.putInt(KEY_INDEX_HINT, mCurrentIndex);
        data.putString(KEY_MEDIA_SET_PATH, mSetPathString);
        data.putString(KEY_MEDIA_ITEM_PATH, mItemPath.toString());
        // The new page reads this in onCreate as its mode.
        data.putInt(KEY_SELECTED_TYPE, clusterType);
        mActivity.getStateManager().switchState(this,
                BurstShootingPage.class, data);
    }

    /**
     * Same exit as the non-details branch of onBackPressed, without checking for an open details
     * panel.
     */
    protected void backPressed() {
        Log.i("BurstShootingPage","backPressed");
        PositionRepository repository = PositionRepository.getInstance(mActivity);
        repository.clear();
        if (mCurrentPhoto != null){
            PositionRepository.Position position = new PositionRepository.Position();
            position.x = mRootPane.getWidth() / 2;
            position.y = mRootPane.getHeight() / 2;
            position.z = -1000;
            repository.putPosition(System.identityHashCode(mCurrentPhoto.getPath()), position);
        }
        super.onBackPressed();

    }



    /**
     * Deletes frames by mode through DataManager.delete, removes the burst cover file, moves the
     * remaining folder contents two levels up and posts MSG_DELETE_END. The current item must be a
     * LocalImage, since it is cast to one.
     */
    private void getItemAndDelete() {
        Log.i("BurstShootingPage","getItemAndDelete");
        DataManager manager = mActivity.getDataManager();
        // One int per film-strip slot, where 1 means selected; indexes run up to getAmount.
        int[] selectedIndex = mFilmStripView.getSelectedIndexs();
        // Both helpers return -1, which matches no slot, so in mode 1 only the selected frames are
        // kept.
        int recommendIndex = getRecommendIndex();
        int bestIndex = getBestIndex();

        int length = mFilmStripView.getAmount();
        // Indexed like the strip; a slot left null is kept.
        Path[] path = new Path[length];
        Log.i("BurstShootingPage", "getItemAndDelete length= " + length);

        if (mSelectedAction == 1){
            for (int i = 0; i < length; i++) {
                Log.i("BurstShootingPage",
                        "mFilmStripView.getItemPath[" + i + "]=" + mFilmStripView.getItemPath(i));
                // Mode 1 keeps the selected frames and deletes the rest.
                if (i == recommendIndex || i == bestIndex
                        || selectedIndex[i] == 1)
                    continue;
                else {
                    path[i] = mFilmStripView.getItemPath(i);
                    if (null == path[i]) {
                        Log.i("BurstShootingPage", "getItemAndDelete path = null break i =" + i);
                    }
                }
            }
            for (int i = 0; i < path.length; i++) {
                Log.i("BurstShootingPage", "getItemAndDelete delete  path[i]=" + path[i] + "; i="
                        + i);
                if (path[i] != null) {
                    manager.delete(path[i]);
                } else {
                    continue;
                }
            }
        }else if(mSelectedAction == 2){
            for (int i = 0; i < length; i++) {
                // Mode 2 deletes exactly the selected frames.
                if (selectedIndex[i] == 1) {
                    path[i] = mFilmStripView.getItemPath(i);
                    if (null == path[i]) {
                        Log.i("BurstShootingPage", "getItemAndDelete 2 path = null break");
                    }
                } else {
                    continue;
                }
            }
            for (int i = 0; i < path.length; i++) {
                if (path[i] != null) {
                    manager.delete(path[i]);
                } else {
                    continue;
                }
            }
        }




        MediaItem current = mModel.getCurrentMediaItem();
        if (current != null) {

            LocalImage lc = (LocalImage) current;
            String pathString = lc.filePath.toString();
            Log.i("BurstShootingPage", "pathString=" + pathString);
            // Example: a file path of /s/DCIM/B/123/p.jpg splits into "", s, DCIM, B, 123 and
            // p.jpg; joining entries 1 to length-2 gives folderPath /s/DCIM/B/123.
            String[] spStr = pathString.split("/");
            String folderPath = "";
            for (int j = 1; j < spStr.length - 1; j++) {
                folderPath = folderPath + "/" + spStr[j];
            }
            Log.i("BurstShootingPage", "folderPath=" + folderPath);

            // Runs before the copy, so the cover is looked up while the burst folder still exists
            // to be listed.
            deleteCoverImage(pathString);

            String dstFolderPath = "";
            String[] spStr2 = folderPath.split("/");
            // Dropping the last two names of /s/DCIM/B/123 leaves dstFolderPath /s/DCIM.
            for (int j = 1; j < spStr2.length - 2; j++) {
                dstFolderPath = dstFolderPath + "/" + spStr2[j];
            }
            Log.i("BurstShootingPage", "dstFolderPath=" + dstFolderPath);

            // Surviving files land in dstFolderPath, and the burst folder is then deleted.
            copyFolderandDelte(folderPath, dstFolderPath);

            Log.i("BurstShootingPage", "getItemAndDelete send MSG_DELETE_END");
            // Posted on both branches, so the spinner is dismissed and mDeleteThread cleared
            // whichever branch runs.
            mHandler.sendEmptyMessage(MSG_DELETE_END);
            return;

        } else {
            Log.i("BurstShootingPage", "getItemAndDelete current = null return");
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MSG_DELETE_END);
            }
            return;
        }
    }

    /**
     * filePath is the path of a file inside the burst folder.
     * Example: "/s/DCIM/B/123/p.jpg" gives FOLDER_PATH "/s/DCIM" and BURST_PATH "/s/DCIM/B/123".
     * The cover looked up is then "/s/DCIM/" plus the first 19 characters of a name plus
     * "_123_BURST.jpg".
     */
    public void deleteCoverImage(String filePath) {

        Log.i("BurstShootingPage", "deleteCoverImage-folder=" + filePath);
        String FOLDER_PATH = "";
        String BURST_PATH = "";
        String[] spAbsStr = filePath.split("/");
        Log.i("BurstShootingPage", "length=" + spAbsStr.length);
        // Drops the last three path names, giving the folder two levels above the burst folder.
        for (int j = 1; j < spAbsStr.length - 3; j++) {
            FOLDER_PATH = FOLDER_PATH + "/" + spAbsStr[j];
        }
        Log.i("BurstShootingPage", "FOLDER_PATH=" + FOLDER_PATH);

        String[] spStr = filePath.split("/");
        // Drops only the file name, giving the burst folder itself.
        for (int j = 1; j < spStr.length - 1; j++) {
            BURST_PATH = BURST_PATH + "/" + spStr[j];
        }
        Log.i("BurstShootingPage", "BURST_PATH=" + BURST_PATH);

        File mCoverFile;
        File oldFile = new File(BURST_PATH);
        String[] file = oldFile.list();
        String mCoverImageName;
        String mCoverImagePath;
        // The cover name comes from the first name File.list returns, whose order is not defined;
        // when the folder is empty, the file's own name is used instead.
        if (file.length > 0) {
            Log.i("BurstShootingPage", "file.length>0=>" + file.length);
            // The name needs at least 19 characters, or substring throws.
            mCoverImageName = file[0].substring(0, 19);
            Log.i("BurstShootingPage", "mCoverImageName=" + mCoverImageName);
            // spStr[length - 2] is the burst folder's own name, 123 in the example above.
            mCoverImagePath = FOLDER_PATH + "/" + mCoverImageName + "_"
                    + spStr[spStr.length - 2] + "_BURST.jpg";
            Log.i("BurstShootingPage", "mCoverImagePath=" + mCoverImagePath);
            mCoverFile = new File(mCoverImagePath);
            // The cover is deleted only when it exists and is a regular file; a missing cover is
            // not treated as an error.
            if (mCoverFile.exists() && mCoverFile.isFile()) {
                Log.i("BurstShootingPage", "Find mCoverFile, delete!!");
                mCoverFile.delete();
            }
        } else {
            Log.i("BurstShootingPage", "file.length<0=>" + file.length);
            Log.i("BurstShootingPage", "file name=" + spAbsStr[spAbsStr.length - 1]);
            mCoverImageName = spAbsStr[spAbsStr.length - 1].substring(0, 19);
            Log.i("BurstShootingPage", "mCoverImageName=" + mCoverImageName);
            mCoverImagePath = FOLDER_PATH + "/" + mCoverImageName + "_"
                    + spStr[spStr.length - 2] + "_BURST.jpg";
            Log.i("BurstShootingPage", "mCoverImagePath=" + mCoverImagePath);
            mCoverFile = new File(mCoverImagePath);
            if (mCoverFile.exists() && mCoverFile.isFile()) {
                Log.i("BurstShootingPage", "Find mCoverFile, delete!!");
                mCoverFile.delete();
            }
        }

    }

    /**
     * Clears the strip's selection, then calls setFocusIndex for slot 0 alone when there are at
     * most two frames, or for slots 0, 1 and 2 otherwise.
     */
    private void setItemSelected() {
        int length = mFilmStripView.getNumber();
        mFilmStripView.unSelectAll();
        if (length <= 2) {
            mFilmStripView.setFocusIndex(0);
        } else {
            mFilmStripView.setFocusIndex(0);
            mFilmStripView.setFocusIndex(1);
            mFilmStripView.setFocusIndex(2);
        }

        mFilmStripView.invalidate();
    }

    /**
     * Clears the strip's selection and starts a smile pass on the detect thread; the pass marks
     * the matching frames.
     */
    private void setSmileItemSelected() {
        mFilmStripView.unSelectAll();
        // 1: smile detection
        mDetectWhat = 1;
        // An existing thread is reused while its reference is still held, and start is skipped
        // when it is already running. A request during a pass therefore changes mDetectWhat but
        // not the pass already under way.
        if (mDetectThread == null) {
            mDetectThread = new DetectThread();
        }
        Log.i("BurstShootingPage",
                "setSmileItemSelected mDetectThread.isAlive()=" + mDetectThread.isAlive()
                        + "mDetectThread.isInterrupted()" + mDetectThread.isInterrupted());
        if (!mDetectThread.isAlive()) {
            mDetectThread.start();
        }

        mFilmStripView.invalidate();
    }

    /**
     * Blink counterpart of setSmileItemSelected, sharing the same thread and the same reuse rules.
     */
    private void setBlinkItemSelected() {
        mFilmStripView.unSelectAll();
        // 2: blink detection
        mDetectWhat = 2;
        if (mDetectThread == null) {
            mDetectThread = new DetectThread();
        }
        Log.i("BurstShootingPage",
                "setBlinkItemSelected mDetectThread.isAlive()=" + mDetectThread.isAlive()
                        + "mDetectThread.isInterrupted()" + mDetectThread.isInterrupted());
        if (!mDetectThread.isAlive()) {
            mDetectThread.start();
        }

        mFilmStripView.invalidate();
    }

    @Override
    public void onFullScreenChanged(boolean full) {

    }

    @Override
    public void onActionBarAllowed(boolean allowed) {

    }

    @Override
    public void onActionBarWanted() {

    }

    @Override
    public void onCurrentImageUpdated() {

    }

    @Override
    public void onDeleteImage(Path path, int offset) {

    }


    /**
     * Returns -1, an index no film-strip slot has, so the keep check in the delete passes never
     * matches it; getBestIndex below does the same.
     */
    private int getRecommendIndex() {
        return -1;

    }

    private int getBestIndex() {
        return -1;

    }

    @Override
    public void onUserInteractionBegin() {

    }

    @Override
    public void onUserInteractionEnd() {

    }

    @Override
    public void onUserInteraction() {

    }

    /**
     * Runs on DetectThread. It checks each frame, up to getNumber or BURST_SHOOTING_NUM_MAX, with
     * SocialToolkit smile detection, then calls setFocusIndex on matches and records them in
     * mSmileFlagArray; a pause ends it early.
     */
    private void setSmileItemFocus() {
        int length = mFilmStripView.getNumber();
        int i;
        Log.i("BurstShootingPage", "setSmileItemFocus length:" + length);
        // The summary slot is reset so it reflects only this pass.
        mSmileFlagArray[BURST_SHOOTING_NUM_MAX] = false;

        for (i = 0; i < length && i < BURST_SHOOTING_NUM_MAX; i++) {
            if (!mIsActive) {
                Log.i("BurstShootingPage", "setSmileItemFocus isn't active,ignore it");
                return;
            }

            Path path = mFilmStripView.getItemPath(i);
            // A missing path ends the pass early; MSG_DETECT_END is still posted after the loop.
            if (null == path) {
                break;
            }

            DataManager manager = mActivity.getDataManager();
            // The width and height used for every frame come from mModel.getMediaItem(0).
            MediaItem item = mModel.getMediaItem(0);

            Log.i("BurstShootingPage", "setSmileItemFocus file size:" + item.getSize()
                    + " image width:" + item.getWidth() + " height:" + item.getHeight());
            // A zero dimension skips the frame without touching its flag, so the entry keeps its
            // value from an earlier pass.
            if (0 != item.getWidth() && 0 != item.getHeight()) {
                manager.getMediaObject(path);
                Uri uri = manager.getContentUri(path);
                initSocialToolkit();
                if (mSocialToolkit.doSmileDetect(uri, item.getWidth(), item.getHeight())) {
                    // Example: if frames 1 and 3 of 5 smile, entries 1 and 3 and the summary slot
                    // end true, and slots 1 and 3 get setFocusIndex calls.
                    mSmileFlagArray[BURST_SHOOTING_NUM_MAX] = true;
                    mSmileFlagArray[i] = true;
                    mFilmStripView.setFocusIndex(i);
                    Log.i("BurstShootingPage", "setSmileItemFocus i:" + i);
                } else {
                    mSmileFlagArray[i] = false;
                }
            } else {
                Log.e("BurstShootingPage",
                        "invalid image file,ignore this. file size:" + item.getSize()
                                + " image width:" + item.getWidth() + " height:" + item.getHeight());
            }
        }
        // The UI thread handles this by dismissing the spinner and refreshing the menu. The early
        // return on a pause above skips this post; onPause posts it then.
        mHandler.sendEmptyMessage(MSG_DETECT_END);
        Log.i("BurstShootingPage", "setSmileItemFocus end");
    }

    /**
     * Blink counterpart of setSmileItemFocus, using doBlinkDetect and mBlinkFlagArray with the
     * same stopping rules.
     */
    private void setBlinkItemFocus() {
        int length = mFilmStripView.getNumber();
        int i;
        Log.i("BurstShootingPage", "setBlinkItemFocus length:" + length);
        mBlinkFlagArray[BURST_SHOOTING_NUM_MAX] = false;

        for (i = 0; i < length && i < BURST_SHOOTING_NUM_MAX; i++) {
            if (!mIsActive) {
                Log.i("BurstShootingPage", "setBlinkItemFocus isn't active,ignore it");
                return;
            }
            Path path = mFilmStripView.getItemPath(i);
            if (null == path) {
                break;
            }

            DataManager manager = mActivity.getDataManager();
            MediaItem item = mModel.getMediaItem(0);
            if (0 != item.getWidth() && 0 != item.getHeight()) {

                manager.getMediaObject(path);
                Uri uri = manager.getContentUri(path);
                initSocialToolkit();
                if (mSocialToolkit.doBlinkDetect(uri, item.getWidth(), item.getHeight())) {
                    mBlinkFlagArray[BURST_SHOOTING_NUM_MAX] = true;
                    mBlinkFlagArray[i] = true;
                    mFilmStripView.setFocusIndex(i);
                    Log.i("BurstShootingPage", "setBlinkItemFocus i:" + i);
                } else {
                    mBlinkFlagArray[i] = false;
                }

            } else {
                Log.e("BurstShootingPage",
                        "invalid image file,ignore this. file size:" + item.getSize()
                                + " image width:" + item.getWidth() + " height:" + item.getHeight());
            }
        }
        // Reached when the loop completes or a missing path breaks it; a pause returns before this
        // line.
        mHandler.sendEmptyMessage(MSG_DETECT_END);
    }
    /**
     * Creates the toolkit on first use; it is called from the detection thread.
     */
    private void initSocialToolkit(){
        if (mSocialToolkit == null) {
            mSocialToolkit = new SocialToolkit(mActivity);
        }
    }
    /**
     * Releases and forgets the toolkit, so a later initSocialToolkit call would build a new one.
     */
    private void releaseSocialToolkit(){
        if (mSocialToolkit != null) {
            mSocialToolkit.releaseSocialToolkit();
            mSocialToolkit = null;
        }
    }
    /**
     * Tears the page down: it frees the toolkit, detaches from the GL root and the listeners, and
     * removes every queued handler message so no end message runs after destruction.
     */
    @Override
    protected void onDestroy() {
        Log.i("BurstShootingPage","onDestroy()");
        releaseSocialToolkit();
        mActivity.getGLRoot().setOrientationSource(null);
        // A null token matches every callback and message.
        mHandler.removeCallbacksAndMessages(null);
        if (null != mPhotoView)
            mPhotoView.setListener(null);
        if (null != mFilmStripView) {
            mFilmStripView.setListener(null);
            mFilmStripView.setUserInteractionListener(null);
            mFilmStripView.release();
            mFilmStripView= null;
        }
        super.onDestroy();
    }
    /**
     * Copies the regular files of oldPath into newPath and recurses into subfolders, then deletes
     * the whole oldPath tree and broadcasts ACTION_MEDIA_MOUNTED for external storage.
     */
    public void copyFolderandDelte(String oldPath, String newPath) {
        Log.i("BurstShootingPage", "copyFolder:");
        try {
            (new File(newPath)).mkdirs();
            Log.i("BurstShootingPage", " oldPath = " + oldPath);
            File oldFile = new File(oldPath);
            Log.i("BurstShootingPage", "oldFile =:" + oldFile);
            File temp = null;
            // list returns names only, so each entry is rebuilt into a File under oldPath below.
            String[] file = oldFile.list();
            Log.i("BurstShootingPage", "file:" + file[0]);
            for (int i = 0; i < file.length; i++) {
                // Avoids a doubled separator when oldPath already ends with one.
                if (oldPath.endsWith(File.separator)) {
                    temp = new File(oldPath + file[i]);
                } else {
                    temp = new File(oldPath + File.separator + file[i]);
                }
                if (temp.isFile()) {
                    FileInputStream input = new FileInputStream(temp);
                    FileOutputStream output = new FileOutputStream(newPath + "/"
                            + (temp.getName()).toString());
                    // Copies in 5120-byte chunks; read returns -1 at the end of the stream.
                    byte[] b = new byte[5120];
                    int len;
                    Log.i("BurstShootingPage", "input:" + input);
                    while ((len = input.read(b)) != -1) {
                        output.write(b, 0, len);
                    }
                    output.flush();
                    output.close();
                    input.close();
                }
                if (temp.isDirectory()) {
                    // Each subfolder is copied, and then deleted, by its own call before the
                    // parent finishes.
                    copyFolderandDelte(oldPath + "/" + file[i], newPath + "/" + file[i]);
                }
            }
            // This sits inside the try, so any exception during copying skips the delete and the
            // source is left in place.
            deleteFile(oldFile);
        } catch (Exception e) {
            Log.i("BurstShootingPage", "copyFolderandDelte Exception");
            System.out.println("COPY EEOR");
            e.printStackTrace();
        }

        Uri allFilePath, updateFilePath;

        allFilePath = Uri
                .parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath());
        Log.i("BurstShootingPage", "allFilePath:" + allFilePath);
        updateFilePath = Uri.parse("file://" + newPath);
        Log.i("BurstShootingPage", "updateFilePath:" + updateFilePath);

        // Sends ACTION_MEDIA_MOUNTED for the external storage root; this runs whether or not the
        // copy succeeded.
        mActivity.getAndroidContext().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_MOUNTED, allFilePath));

    }

    /**
     * Deletes a file, or a directory tree depth first; a path that is neither a file nor a
     * directory is left alone.
     */
    public static void deleteFile(File file) {
        Log.i("BurstShootingPage", "@@@ deleteFile()");
        if (file.isFile()) {
            Log.i("BurstShootingPage", "@@@ deleteFile() is file");
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            // A directory's children go first because File.delete fails on a non-empty directory.
            File[] childFiles = file.listFiles();
            Log.i("BurstShootingPage", "@@@ deleteFile.lenght=" + childFiles.length);
            if (null == childFiles || childFiles.length == 0) {
                Log.i("BurstShootingPage", "@@@ deleteFile()  isDirectory  childFiles = null");
                file.delete();
                return;
            }
            for (int i = 0; i < childFiles.length; i++) {
                deleteFile(childFiles[i]);
            }
            // The directory is removed once its children are gone.
            file.delete();
        }
    }

    /**
     * Shows a spinner with msg and keeps it in mProgressDialog for the end-message handler to
     * dismiss.
     */
    private void showProDialog(String msg) {
        mProgressDialog = new ProgressDialog(mActivity.getAndroidContext());
        mProgressDialog.setMessage(msg);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the dialog stays until the background pass ends.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * True when no slot among the first getAmount entries is marked 1. Example: [0, 1, 0] gives
     * false, and an empty strip gives true.
     */
    private boolean ifNoneSelected() {
        int[] selectedIndex = mFilmStripView.getSelectedIndexs();
        int length = mFilmStripView.getAmount();

        boolean ifNoneSelected = true;
        for (int i = 0; i < length; i++) {
            if (selectedIndex[i] == 1) {
                ifNoneSelected = false;
                break;
            }
        }
        return ifNoneSelected;
    }

    /**
     * True when every slot among the first getAmount entries is 1. Example: [1, 1, 0] gives false,
     * and an empty strip also gives true.
     */
    private boolean ifAllSelected() {
        int[] selectedIndex = mFilmStripView.getSelectedIndexs();
        int length = mFilmStripView.getAmount();
        boolean ifAllSelected = true;
        for (int i = 0; i < length; i++) {
            if (selectedIndex[i] != 1) {
                ifAllSelected = false;
                break;
            }
        }

        return ifAllSelected;
    }

    /**
     * Runs the delete pass off the UI thread; super.run does nothing here, since no Runnable was
     * given.
     */
    private class DeleteThread extends Thread {
        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            Log.i("BurstShootingPage", "mDeleteThread run");
            safeGetItemAndDelete();
            super.run();
            Log.i("BurstShootingPage",
                    "mDeleteThread run done cost time:" + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Closes the confirmation dialog, shows a spinner worded for saving in mode 1 or for deleting
     * otherwise, and starts DeleteThread, reusing it under the same rules as the detect thread.
     */
    private void getItemAndDeletePorcess() {
        int length;

        length = mFilmStripView.getNumber();
        mAlert.dismiss();
        Log.i("BurstShootingPage", "@@@  getItemAndDeletePorcess mAlert.dismiss()");

        String processMsg;
        if (mSelectedAction == 1){
            processMsg = mActivity.getAndroidContext().getResources().getString(R.string.saving_photos);
        } else {
            processMsg = mActivity.getAndroidContext().getResources().getString(R.string.deleting_photos);
        }
        mProgressDialog = new ProgressDialog(mActivity.getAndroidContext());
        mProgressDialog.setMessage(processMsg);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        if (mDeleteThread == null) {
            mDeleteThread = new DeleteThread();
        }
        Log.v(TAG, "mDetectThread.isAlive()=" + mDeleteThread.isAlive() + "mDeleteThread.isInterrupted()" + mDeleteThread.isInterrupted());
        // start is skipped while a pass is running.
        if (!mDeleteThread.isAlive()) {
            mDeleteThread.start();
        }

        mFilmStripView.invalidate();
    }

    /**
     * After a configuration change, recomputes the first two menu items from the selection and
     * rebuilds the cluster menu.
     */
    @Override
    protected void onConfigurationChanged(Configuration config) {
        Log.i(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(config);
        if (mFilmStripView != null) {
            if (mMenu != null) {
                MenuItem item = mMenu.getItem(0);
                MenuItem item2 = mMenu.getItem(1);
                if (ifNoneSelected()) {
                    item.setEnabled(false);
                } else {
                    item.setEnabled(true);
                }
                if (ifAllSelected()) {
                    item2.setTitle(R.string.deselect_all);
                } else {
                    item2.setTitle(R.string.select_all);
                }
            }
        }
        BurstShootActionBar tmpActionBar = mActivity.getBurstActionBar();
        if (null != tmpActionBar) {
            // Hiding and then showing rebuilds the cluster menu for the new configuration.
            tmpActionBar.hideClusterMenu();
            tmpActionBar.showClusterMenu(mSelectedAction, this);
        }

    }

    @Override
    public void onFilmModeChanged(boolean enabled) {

    }

    @Override
    public void onUndoDeleteImage() {

    }

    @Override
    public void onCommitDeleteImage() {

    }

    @Override
    public boolean onFling(float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onScroll(float dx, float dy, float totalX, float totalY) {
        return false;
    }

    @Override
    public void onPictureCenter(boolean isCamera) {

    }

    @Override
    public void onUndoBarVisibilityChanged(boolean visible) {

    }

    @Override
    public void hasBeenTouched(boolean istouched) {

    }

    public void onUserInteractionTap() {

    }
    /**
     * Hands the paths to Utils.deleteFileByDirPath with the DataManager; a null or empty list does
     * nothing.
     */
    private void safeDeleteFile(List<Path> pathList) {
        if (pathList == null || pathList.isEmpty()) {
            return;
        }
        DataManager dm = mActivity.getDataManager();
        Utils.deleteFileByDirPath(dm, pathList);
    }


    /**
     * DeleteThread's pass. It collects the paths to delete by mode, removes them with
     * safeDeleteFile, copies the burst folder two levels up with safeCopyFolderandDelte and posts
     * MSG_DELETE_END. Unlike getItemAndDelete, it does not look for a cover file.
     */
    private void safeGetItemAndDelete() {
        Log.i("BurstShootingPage","safeGetItemAndDelete");
        DataManager manager = mActivity.getDataManager();
        int[] selectedIndex = mFilmStripView.getSelectedIndexs();
        int recommendIndex = getRecommendIndex();
        int bestIndex = getBestIndex();

        int length = mFilmStripView.getAmount();
        // A list instead of an array indexed by slot: only paths chosen for deletion are added, so
        // its size is the number of frames to delete.
        List<Path> path = new ArrayList<Path>();
        Log.i("BurstShootingPage", "safeGetItemAndDelete length= " + length);

        if (mSelectedAction == 1){
            for (int i = 0; i < length; i++) {
                Log.i("BurstShootingPage",
                        "mFilmStripView.getItemPath[" + i + "]=" + mFilmStripView.getItemPath(i));
                if (i == recommendIndex || i == bestIndex
                        || selectedIndex[i] == 1)
                    continue;
                else {
                    // A null path is still added and only logged.
                    path.add(mFilmStripView.getItemPath(i));
                    if (null == path.get(path.size() - 1)) {
                        Log.i("BurstShootingPage", "safeGetItemAndDelete path = null break i =" + i);
                    }
                }
            }

        }else if(mSelectedAction == 2){
            for (int i = 0; i < length; i++) {
                if (selectedIndex[i] == 1) {
                    path.add(mFilmStripView.getItemPath(i));
                    if (null == path.get(path.size() - 1)) {
                        Log.i("BurstShootingPage", "safeGetItemAndDelete 2 path = null break");
                    }
                }
            }
        }

        safeDeleteFile(path);

        MediaItem current = mModel.getCurrentMediaItem();
        if (current != null) {

            // The current item must be a LocalImage for the cast to succeed; its file path drives
            // the same folder arithmetic as in getItemAndDelete.
            LocalImage lc = (LocalImage) current;
            String pathString = lc.filePath.toString();
            Log.i("BurstShootingPage", "pathString=" + pathString);
            String[] spStr = pathString.split("/");
            String folderPath = "";
            for (int j = 1; j < spStr.length - 1; j++) {
                folderPath = folderPath + "/" + spStr[j];
            }
            Log.i("BurstShootingPage", "folderPath=" + folderPath);

            String dstFolderPath = "";
            String[] spStr2 = folderPath.split("/");
            for (int j = 1; j < spStr2.length - 2; j++) {
                dstFolderPath = dstFolderPath + "/" + spStr2[j];
            }
            Log.i("BurstShootingPage", "dstFolderPath=" + dstFolderPath);

            // Example: with /s/DCIM/B/123/p.jpg, the contents of /s/DCIM/B/123 go to /s/DCIM.
            safeCopyFolderandDelte(folderPath, dstFolderPath);

            Log.i("BurstShootingPage", "safeGetItemAndDelete send MSG_DELETE_END");
            // Sent on both branches, so the spinner closes and mDeleteThread is cleared.
            mHandler.sendEmptyMessage(MSG_DELETE_END);
            return;

        } else {
            Log.i("BurstShootingPage", "safeGetItemAndDelete current = null return");
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MSG_DELETE_END);
            }
            return;
        }
    }
    /**
     * Copies oldPath into newPath as copyFolderandDelte does, but removes the source album through
     * the data layer instead of deleting files, then sends every entry of newPath to
     * Utils.scanFile.
     */
    public void safeCopyFolderandDelte(String oldPath, String newPath) {
        Log.i("BurstShootingPage", "safeCopyFolderandDelte:");
        try {
            (new File(newPath)).mkdirs();
            Log.i("BurstShootingPage", " oldPath = " + oldPath);
            File oldFile = new File(oldPath);
            Log.i("BurstShootingPage", "oldFile =:" + oldFile);
            File temp = null;
            String[] file = oldFile.list();
            Log.i("BurstShootingPage", "file:" + file[0]);
            for (int i = 0; i < file.length; i++) {
                if (oldPath.endsWith(File.separator)) {
                    temp = new File(oldPath + file[i]);
                } else {
                    temp = new File(oldPath + File.separator + file[i]);
                }
                if (temp.isFile()) {
                    FileInputStream input = new FileInputStream(temp);
                    FileOutputStream output = new FileOutputStream(newPath + "/"
                            + (temp.getName()).toString());
                    byte[] b = new byte[5120];
                    int len;
                    Log.i("BurstShootingPage", "input:" + input);
                    while ((len = input.read(b)) != -1) {
                        output.write(b, 0, len);
                    }
                    output.flush();
                    output.close();
                    input.close();
                }
                if (temp.isDirectory()) {
                    safeCopyFolderandDelte(oldPath + "/" + file[i], newPath + "/" + file[i]);
                }
            }
            MediaItem current = mModel.getCurrentMediaItem();
            // Only the call for the burst folder itself, not one for a subfolder, removes it.
            if (current != null && oldFile.equals(new File(current.getFilePath()).getParentFile())) {
                // remove the burst album the photos were copied out of
                Path albumPath = mActivity.getDataManager().getDefaultSetOf(current.getPath());
                List<Path> pathList = new ArrayList<Path>();
                pathList.add(albumPath);
                safeDeleteFile(pathList);
            }
        } catch (Exception e) {
            Log.i("BurstShootingPage", "safeCopyFolderandDelte Exception");
            System.out.println("COPY EEOR");
            e.printStackTrace();
        }

        // Runs even after a copy failure. The scan list covers every entry now in newPath,
        // including files that were there before this copy.
        File[] mNewFiles = new File(newPath).listFiles();
        String[] mNewFilePath = null;
        // An empty destination skips the scan.
        if (mNewFiles.length > 0) {
            mNewFilePath = new String[mNewFiles.length];
            for (int i = 0; i < mNewFiles.length; i++) {
                mNewFilePath[i] = mNewFiles[i].toString();
            }
            Utils.scanFile(mActivity, mNewFilePath);
        }
    }

    /**
     * Picks the smile or blink pass from mDetectWhat when the thread starts; any other value runs
     * no pass and posts no end message.
     */
    private class DetectThread extends Thread {
        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            Log.i("BurstShootingPage", "DetectThread run");
            if (mDetectWhat == 1) {
                setSmileItemFocus();
            } else if (mDetectWhat == 2) {
                setBlinkItemFocus();
            }
            super.run();
            Log.i("BurstShootingPage",
                    "DetectThread run done cost time:" + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Feeds the details panel: details come from mModel.getMediaItem(0) and the index from the
     * model's current index.
     */
    private class MyDetailsSource implements DetailsHelper.DetailsSource {

        @Override
        public MediaDetails getDetails() {
            return mModel.getMediaItem(0).getDetails();
        }

        @Override
        public int size() {
            // A single-photo page has no set and reports a size of 1.
            return mMediaSet != null ? mMediaSet.getMediaItemCount() : 1;
        }

        @Override
        public int setIndex() {
            return mModel.getCurrentIndex();
        }

    }
}
