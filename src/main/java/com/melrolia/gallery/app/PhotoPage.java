/*
 * Builds the model from the bundle. With a set path it is a PhotoDataAdapter, whose listener feeds
 * the current index and item back to the page; without one it is a SinglePhotoDataAdapter for a
 * single object. The model and PhotoView resume and pause with the state. The root GL pane lays
 * out the PhotoView and, while shown, the details panel over the full area. Title, details and the
 * back result follow mCurrentPhoto and mCurrentIndex, while menu actions and taps read the model's
 * current item directly.
 */
package com.melrolia.gallery.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.melrolia.gallery.R;
import com.melrolia.gallery.cloudalbum.app.TransferActions;
import com.melrolia.gallery.data.MediaDetails;
import com.melrolia.gallery.data.MediaItem;
import com.melrolia.gallery.data.MediaObject;
import com.melrolia.gallery.data.MediaSet;
import com.melrolia.gallery.data.Path;
import com.melrolia.gallery.ui.DetailsHelper;
import com.melrolia.gallery.ui.GLCanvas;
import com.melrolia.gallery.ui.GLView;
import com.melrolia.gallery.ui.PhotoView;
import com.melrolia.gallery.util.ThreadPool;

/**
 * Shows the photos of a set, from the one at the index hint, in a PhotoView (or one item when
 * no set is given), with the current photo's name as title. A tap in the middle of a video plays
 * it. Back finishes the page with the current photo's path and index as its result. Its menu
 * deletes, edits, shares, uploads or downloads the current photo, or shows its details.
 */
public class PhotoPage extends ActivityState implements PhotoView.Listener {
    private static final String TAG = "PhotoPage";

    public static final String KEY_MEDIA_SET_PATH = "media-set-path";
    public static final String KEY_MEDIA_ITEM_PATH = "media-item-path";
    public static final String KEY_INDEX_HINT = "index-hint";

    /**
     * What the page needs beyond PhotoView.Model: resume and pause, an empty check after loading,
     * the current item, and a way to jump to a path.
     */
    public interface Model extends PhotoView.Model {
        public void resume();

        public void pause();

        public boolean isEmpty();

        public MediaItem getCurrentMediaItem();

        public void setCurrentPhoto(Path path, int indexHint);
    }

    private PhotoView mPhotoView;
    private Model mModel;
    private MediaSet mMediaSet;
    private DetailsHelper mDetailsHelper;
    /**
     * True while the details panel is up; layout and photo changes both consult it.
     */
    private boolean mShowDetails;
    private MediaItem mCurrentPhoto;
    private int mCurrentIndex;
    private boolean mIsActive;

    private final GLView mRootPane = new GLView() {
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            mPhotoView.layout(0, 0, right - left, bottom - top);
            if (mShowDetails) {
                mDetailsHelper.layout(0, 0, right - left, bottom - top);
            }
        }

        @Override
        protected void renderBackground(GLCanvas canvas) {
            // The buffer is cleared before the PhotoView draws each frame.
            canvas.clearBuffer();
        }
    };

    @Override
    protected void onCreate(Bundle data, Bundle restoreState) {
        mPhotoView = new PhotoView(mActivity);
        mPhotoView.setListener(this);
        mRootPane.addComponent(mPhotoView);

        String setPath = data.getString(KEY_MEDIA_SET_PATH);
        String itemPath = data.getString(KEY_MEDIA_ITEM_PATH);
        // A missing hint means index 0.
        mCurrentIndex = data.getInt(KEY_INDEX_HINT, 0);
        if (setPath != null) {
            MediaSet mediaSet = mActivity.getDataManager().getMediaSet(setPath);
            mMediaSet = mediaSet;
            PhotoDataAdapter adapter = new PhotoDataAdapter(mActivity, mPhotoView, mediaSet,
                    itemPath == null ? null : Path.fromString(itemPath), mCurrentIndex,
                    -1, false, false);
            adapter.setDataListener(new PhotoDataAdapter.DataListener() {
                @Override
                public void onPhotoChanged(int index, Path item) {
                    mCurrentIndex = index;
                    // The item comes from the model, which has already moved to index.
                    updateCurrentPhoto(mModel.getCurrentMediaItem());
                    if (mShowDetails) mDetailsHelper.reloadDetails();
                }

                @Override
                public void onLoadingFinished(boolean loadingFailed) {
                    // Nothing left to show, e.g. the album was emptied meanwhile.
                    if (mModel.isEmpty() && mIsActive) {
                        // The active check keeps a load that finishes while the page is inactive
                        // from closing it.
                        mActivity.getStateManager().finishState(PhotoPage.this);
                    }
                }

                @Override
                public void onLoadingStarted() {
                }

                @Override
                public void moveTo(int index) {
                }
            });
            mModel = adapter;
        } else {
            // Without a set path, itemPath must name a MediaItem, or the cast throws.
            MediaItem item = (MediaItem) mActivity.getDataManager().getMediaObject(itemPath);
            mModel = new SinglePhotoDataAdapter(mActivity, mPhotoView, item);
            updateCurrentPhoto(item);
        }
        mPhotoView.setModel(mModel);
    }

    private void updateCurrentPhoto(MediaItem photo) {
        // If the photo is the same object as before, the title is left alone.
        if (photo == null || photo == mCurrentPhoto) return;
        mCurrentPhoto = photo;
        showTitle();
    }

    private void showTitle() {
        ActionBar actionBar = mActivity.getActionBar();
        if (actionBar != null && mCurrentPhoto != null) actionBar.setTitle(mCurrentPhoto.getName());
    }

    @Override
    protected void onResume() {
        mIsActive = true;
        setContentPane(mRootPane);
        mModel.resume();
        mPhotoView.resume();
        showTitle();
    }

    @Override
    protected void onPause() {
        mIsActive = false;
        // The details are closed on pause, so they are not still up when the page returns.
        if (mShowDetails) hideDetails();
        mPhotoView.pause();
        mModel.pause();
    }

    @Override
    protected void onBackPressed() {
        // If no photo has been shown yet, no result is set.
        if (mCurrentPhoto != null) {
            setStateResult(Activity.RESULT_OK, new Intent()
                    .putExtra(KEY_MEDIA_ITEM_PATH, mCurrentPhoto.getPath().toString())
                    .putExtra(KEY_INDEX_HINT, mCurrentIndex));
        }
        super.onBackPressed();
    }

    @Override
    protected boolean onCreateActionBar(Menu menu) {
        mActivity.getMenuInflater().inflate(R.menu.photo, menu);
        return true;
    }

    @Override
    protected boolean onItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_delete:
                deleteCurrentPhoto();
                return true;
            case R.id.action_details:
                showDetails();
                return true;
            case R.id.action_edit:
                startWithCurrentPhoto(new Intent(Intent.ACTION_EDIT));
                return true;
            case R.id.action_share:
                startWithCurrentPhoto(new Intent(Intent.ACTION_SEND));
                return true;
            default:
                // Other ids go to TransferActions with the current item, and its answer is
                // returned as whether the item was handled.
                return TransferActions.onItemSelected(
                        mActivity, mModel.getCurrentMediaItem(), item.getItemId());
        }
    }

    // Edit and share hand the current photo's uri and type to another activity.
    private void startWithCurrentPhoto(Intent intent) {
        MediaItem photo = mModel.getCurrentMediaItem();
        if (photo == null) return;
        Uri uri = photo.getContentUri();
        // Share attaches the uri as a stream extra with the mime type; edit sets the uri as the
        // intent's data with the type.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            intent.setType(photo.getMimeType()).putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            intent.setDataAndType(uri, photo.getMimeType());
        }
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "nothing handles " + intent);
        }
    }

    // The set tells the model when the photo is gone; a cloud photo goes once the agent answers.
    private void deleteCurrentPhoto() {
        final MediaItem photo = mModel.getCurrentMediaItem();
        // Needs a current item whose operations include delete.
        if (photo == null || (photo.getSupportedOperations() & MediaObject.SUPPORT_DELETE) == 0) {
            return;
        }
        // The delete runs on the thread pool, away from the main thread, and its Boolean result is
        // not read.
        mActivity.getThreadPool().submit(new ThreadPool.Job<Boolean>() {
            @Override
            public Boolean run(ThreadPool.JobContext jc) {
                return mActivity.getDataManager().delete(photo.getPath());
            }
        });
    }

    private void showDetails() {
        // Built on first use and kept for every later show.
        if (mDetailsHelper == null) {
            mDetailsHelper = new DetailsHelper(mActivity, mRootPane, new DetailsHelper.DetailsSource() {
                @Override
                public MediaDetails getDetails() {
                    MediaItem photo = mModel.getCurrentMediaItem();
                    return photo == null ? null : photo.getDetails();
                }

                @Override
                public int size() {
                    // With no set, there is exactly one item.
                    return mMediaSet != null ? mMediaSet.getMediaItemCount() : 1;
                }

                @Override
                public int setIndex() {
                    return mModel.getCurrentIndex();
                }
            });
            mDetailsHelper.setCloseListener(new DetailsHelper.CloseListener() {
                @Override
                public void onClose() {
                    hideDetails();
                }
            });
        }
        mShowDetails = true;
        mDetailsHelper.reloadDetails();
        mDetailsHelper.show();
    }

    private void hideDetails() {
        mShowDetails = false;
        mDetailsHelper.hide();
    }

    @Override
    public void onSingleTapUp(int x, int y) {
        MediaItem item = mModel.getCurrentMediaItem();
        if (item == null || (item.getSupportedOperations() & MediaObject.SUPPORT_PLAY) == 0) {
            return;
        }
        // Only a tap on the middle sixth of the view plays.
        int w = mPhotoView.getWidth();
        int h = mPhotoView.getHeight();
        // Example on a 1200-wide view: the centre is 600 and 1200/12 is 100, so only x from 500 to
        // 700 plays; height works the same way.
        if (Math.abs(x - w / 2) * 12 > w || Math.abs(y - h / 2) * 12 > h) return;
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(item.getPlayUri(), "video/*")
                    .putExtra(Intent.EXTRA_TITLE, item.getName()));
        } catch (ActivityNotFoundException e) {
            // With no player installed, the tap is only logged.
            Log.w(TAG, "no player for " + item.getPlayUri());
        }
    }

    @Override
    public boolean onScroll(float dx, float dy, float totalX, float totalY) {
        return false;
    }

    @Override
    public boolean onFling(float velocityX, float velocityY) {
        return false;
    }

    /**
     * This and the PhotoView callbacks that follow take no action in this page.
     */
    @Override
    public void hasBeenTouched(boolean beTouched) {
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

    @Override
    public void onUndoDeleteImage() {
    }

    @Override
    public void onCommitDeleteImage() {
    }

    @Override
    public void onFilmModeChanged(boolean enabled) {
    }

    @Override
    public void onPictureCenter(boolean isCamera) {
    }

    @Override
    public void onUndoBarVisibilityChanged(boolean visible) {
    }
}
