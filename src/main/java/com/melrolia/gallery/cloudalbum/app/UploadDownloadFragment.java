/*
 * Shows one list of pending and finished transfer items, either uploads or downloads, read from
 * the cloud album content provider, and lets the user pause, resume, cancel or delete them. The
 * fragment type must be chosen before onCreate, because onCreate binds only the matching service
 * and observes only the matching table, and every later branch reads the same type. Rows come from
 * getChildrenCursor, which also toggles the empty view, and an observer on the provider URI
 * re-queries after changes. The bound service pushes progress through the listener callbacks into
 * the row at cursor position 0. Thumbnails are decoded on a small thread pool into a shared map
 * keyed by sync key.
 */
package com.melrolia.gallery.cloudalbum.app;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolia.gallery.R;
import com.melrolia.gallery.cloudalbum.CloudManager;
import com.melrolia.gallery.cloudalbum.provider.CloudAlbumContract;
import com.melrolia.gallery.cloudalbum.provider.CloudAlbumHelper;
import com.melrolia.gallery.cloudalbum.util.CloudUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadDownloadFragment extends Fragment implements UploadService.UploadProgressListener,
        DownloadService.DownloadProgressListener {
    private static final String TAG = "UploadDownloadFragment";
    /**
     * Group flags are compared with both the is-group and which-group columns; the list shows only
     * rows whose is-group is NOT_GROUP and whose which-group is 0.
     */
    public static final int NOT_GROUP = 0;
    public static final int IS_GROUP = 1;

    public static class FragmentType {
        public static final int TYPE_UPLOAD = 0;
        public static final int TYPE_DOWNLOAD = 1;
    }

    /**
     * Read by almost every method to pick the upload or download table, URI, strings, service and
     * menu, so it must not change after onCreate.
     */
    private int mFragmentType = FragmentType.TYPE_UPLOAD;

    /**
     * Any nonzero value selects download; zero leaves the current value unchanged, so a fragment
     * already set to download cannot be switched back through this method.
     */
    public void setFragmentType(int fragmentType) {
        if (0 != fragmentType) {
            this.mFragmentType = FragmentType.TYPE_DOWNLOAD;
        }
    }

    public int getFragmentType() {
        return this.mFragmentType;
    }

    private TextView mEmptyText;
    private ListView mListView;
    private UploadDownloadAdapter mListAdapter;
    private ContentResolver mContentResolver;
    private Context mContext;
    /**
     * Whether the user paused all transfers; loaded from the stored preference in onCreateView,
     * written back whenever it changes, and read by onPrepareOptionsMenu to show Start or Pause.
     */
    private boolean mIsUploadStoped;
    private boolean mIsDownloadStoped;
    private UploadService mUploadInstance;
    private DownloadService mDownloadInstance;

    public UploadService getUploadInstance() {
        return mUploadInstance;
    }

    public DownloadService getDownloadInstance() {
        return mDownloadInstance;
    }

    /**
     * Latest progress reported by the service. bindView reads it from the service when bound and
     * resets both fields to 0 once a row has shown 100.
     */
    private int mUploadProgress;
    private int mDownloadProgress;
    /**
     * Progress bar of the row bound at cursor position 0, which the progress callbacks update
     * directly without a full rebind.
     */
    private ProgressBar mActivePro;
    /**
     * Created lazily by loadThumbToCache, and shut down and cleared in onDestroyView, so a new
     * pool is built after the view is recreated.
     */
    private ExecutorService mImageFetchThreadPool;
    /**
     * Maps sync key to decoded thumbnail. A key mapped to null marks a failed decode, so bindView
     * shows the server icon and does not retry. The map is synchronized because pool threads write
     * it while the main thread reads it.
     */
    private Map<String, Bitmap> mThumbPool = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /**
     * Target thumbnail edge in pixels, used by getSampleSize to choose the decode scale.
     */
    private static final int ITEM_WIDTH = 128;
    private boolean mIsUploadBound;
    private boolean mIsDownloadBound;

    /**
     * Columns read by bindView and onItemClick through getColumnIndex, so a column removed here
     * makes those lookups return -1.
     */
    private String[] UPLOAD_PROJECTION = new String[] {
            CloudAlbumContract.UploadTable.COLUMN_ID,
            CloudAlbumContract.UploadTable.COLUMN_SYNC_KEY,
            CloudAlbumContract.UploadTable.COLUMN_LOCAL_PATH,
            CloudAlbumContract.UploadTable.COLUMN_CLOUD_PATH,
            CloudAlbumContract.UploadTable.COLUMN_IS_GROUP,
            CloudAlbumContract.UploadTable.COLUMN_WHICH_GROUP,
            CloudAlbumContract.UploadTable.COLUMN_UPLOAD_PROGRESS, CloudAlbumContract.UploadTable.COLUMN_STATUS
    };

    private String[] DOWNLOAD_PROJECTION = new String[] {
            CloudAlbumContract.DownloadTable.COLUMN_ID,
            CloudAlbumContract.DownloadTable.COLUMN_SYNC_KEY,
            CloudAlbumContract.DownloadTable.COLUMN_LOCAL_PATH,
            CloudAlbumContract.DownloadTable.COLUMN_CLOUD_PATH,
            CloudAlbumContract.DownloadTable.COLUMN_IS_GROUP,
            CloudAlbumContract.DownloadTable.COLUMN_WHICH_GROUP,
            CloudAlbumContract.DownloadTable.COLUMN_DOWNLOAD_PROGRESS, CloudAlbumContract.DownloadTable.COLUMN_STATUS
    };

    private Handler mHandler = new Handler(); // for update progress bar

    /**
     * Swaps in a fresh cursor for the visible rows. changeCursor closes the previous cursor.
     */
    private Runnable mUploadUpdateCursor = new Runnable() {
        @Override
        public void run() {
            if (mListAdapter != null) {
                mListAdapter.changeCursor(getChildrenCursor(0));
                mListAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Debounces bursts of provider notifications: each change cancels the pending refresh and
     * schedules a new one 100 ms later, so rapid updates cause a single re-query.
     */
    private ContentObserver mUploadObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            mHandler.removeCallbacks(mUploadUpdateCursor);
            mHandler.postDelayed(mUploadUpdateCursor, 100);
        }
    };

    /**
     * Same refresh as the upload runnable; both query through getChildrenCursor, which picks the
     * table from the fragment type.
     */
    private Runnable mDownloadUpdateCursor = new Runnable() {
        @Override
        public void run() {
            if (mListAdapter != null) {
                mListAdapter.changeCursor(getChildrenCursor(0));
                mListAdapter.notifyDataSetChanged();
            }
        }
    };

    private ContentObserver mDownloadObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            mHandler.removeCallbacks(mDownloadUpdateCursor);
            mHandler.postDelayed(mDownloadUpdateCursor, 100);
        }
    };

    /**
     * On connect, keeps the service instance and registers this fragment for progress callbacks.
     * The instance stays null until then, so every use below is null-checked.
     */
    private ServiceConnection mUploadConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "upload bind success");
            mUploadInstance = ((UploadService.UploadDownloadBinder) service).getService();
            mUploadInstance.setOnUploadProgressListener(UploadDownloadFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mUploadInstance = null;

        }
    };

    /**
     * Download counterpart of the upload connection; it is bound only when the fragment type is
     * download.
     */
    private ServiceConnection mDownloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "download bind success");
            mDownloadInstance = ((DownloadService.DownloadBinder) service).getService();
            mDownloadInstance.setOnDownloadProgressListener(UploadDownloadFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mDownloadInstance = null;
        }
    };

    /**
     * Loads the stored pause flags, inflates the list and attaches the adapter. getChildrenCursor
     * is called only after the empty view and list view are found, because it changes their
     * visibility.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mIsUploadStoped = CloudUtils.getUploadPreStatus(getActivity());
        mIsDownloadStoped = CloudUtils.getDownloadPreStatus(getActivity());
        View fragView = inflater.inflate(R.layout.upload_download_fragment, container, false);
        mEmptyText = (TextView) fragView.findViewById(R.id.empty_view);
        mListView = (ListView) fragView.findViewById(R.id.list_view);
        mListView.setOnItemClickListener(mListItemClick);
        mListAdapter = new UploadDownloadAdapter(getActivity(), getChildrenCursor(0));
        if (mListAdapter != null) {
            mListView.setAdapter(mListAdapter);
        }
        return fragView;
    }

    /**
     * Stops pending thumbnail decodes, then detaches the cursor so the adapter closes it. The
     * adapter is set to null, so refreshes and decode callbacks that arrive later do nothing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mImageFetchThreadPool != null) {
            mImageFetchThreadPool.shutdownNow();
            mImageFetchThreadPool = null;
        }

        if (mListAdapter != null) {
            mListAdapter.changeCursor(null);
        }
        mListAdapter = null;
    }

    /**
     * Binds one provider row to a task_list_item view, choosing upload or download columns by the
     * fragment type.
     */
    private class UploadDownloadAdapter extends CursorAdapter {

        private LayoutInflater mInflater;

        public UploadDownloadAdapter(Context context, Cursor c) {
            super(context, c);
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Fills the thumbnail, name, status text, progress bar, status icon and delete button.
         * Progress is shown only for a working row in group 0; other rows show waiting text, a
         * done message or a stopped message.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ImageView thumbView = (ImageView) view.findViewById(R.id.thumb);
            ImageView thumbStatus = (ImageView) view.findViewById(R.id.status_thumb);
            TextView nameView = (TextView) view.findViewById(R.id.name);
            TextView statusView = (TextView) view.findViewById(R.id.status);
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);
            // Only the row at position 0 gets live progress callbacks, because mActivePro points
            // to its bar.
            if (cursor.getPosition() == 0) {
                mActivePro = progressBar;
            }
            ImageView delete = (ImageView) view.findViewById(R.id.delete);
            String success = getString(R.string.upload_to_success);
            String name = null;

            String syncKey;
            int databaseId;
            String localPath;
            String cloudPath;
            int whichGroup;
            int status;
            int waitStruId;
            String formatStatus;
            String formatValue;
            String appearPath;
            int progress;
            boolean isStop;

            // Upload rows show the cloud folder in the success message and take the thumbnail from
            // the local file, or from the cloud path when the local file is missing.
            if (mFragmentType == FragmentType.TYPE_UPLOAD) {
                syncKey = cursor.getString(cursor
                        .getColumnIndex(CloudAlbumContract.UploadTable.COLUMN_SYNC_KEY));
                databaseId = cursor
                        .getInt(cursor
                                .getColumnIndex(CloudAlbumContract.UploadTable.COLUMN_ID));
                localPath = cursor.getString(cursor
                        .getColumnIndex(CloudAlbumContract.UploadTable.COLUMN_LOCAL_PATH));
                cloudPath = cursor.getString(cursor
                        .getColumnIndex(CloudAlbumContract.UploadTable.COLUMN_CLOUD_PATH));
                whichGroup = cursor.getInt(cursor
                        .getColumnIndex(CloudAlbumContract.UploadTable.COLUMN_WHICH_GROUP));
                status = cursor.getInt(cursor
                        .getColumnIndex(CloudAlbumContract.UploadTable.COLUMN_STATUS));
                waitStruId = R.string.wait_for_upload;
                formatStatus = success;
                // For example, a cloud path of "/album/trip/a.jpg" gives "/album/trip" as the
                // folder in the success text.
                formatValue = getParentPath(cloudPath);
                appearPath = getThumbPath(localPath, cloudPath);
                // Reads the service's current progress on every bind, so a re-query does not fall
                // back to a stale callback value.
                if (mUploadInstance != null) {
                    mUploadProgress = mUploadInstance.getUploadProgress();

                }
                progress = mUploadProgress;
                isStop = mIsUploadStoped;
            } else {
                syncKey = cursor.getString(cursor
                        .getColumnIndex(CloudAlbumContract.DownloadTable.COLUMN_SYNC_KEY));
                databaseId = cursor.getInt(cursor
                        .getColumnIndex(CloudAlbumContract.DownloadTable.COLUMN_ID));
                localPath = cursor.getString(cursor
                        .getColumnIndex(CloudAlbumContract.DownloadTable.COLUMN_LOCAL_PATH));
                cloudPath = cursor.getString(cursor
                        .getColumnIndex(CloudAlbumContract.DownloadTable.COLUMN_CLOUD_PATH));
                whichGroup = cursor.getInt(cursor
                        .getColumnIndex(CloudAlbumContract.DownloadTable.COLUMN_WHICH_GROUP));
                status = cursor.getInt(cursor
                        .getColumnIndex(CloudAlbumContract.DownloadTable.COLUMN_STATUS));

                waitStruId = R.string.wait_for_download;
                formatStatus = getString(R.string.download_to_success);
                formatValue = getParentPath(localPath);
                // For downloads the sync key itself is passed as the file path to decode the
                // thumbnail from.
                appearPath = syncKey;
                if (mDownloadInstance != null) {
                    mDownloadProgress = mDownloadInstance.getDownloadProgress();
                }

                progress = mDownloadProgress;
                isStop = mIsDownloadStoped;
            }

            // status: 0 = working, 1 = stopped, 2 = waiting
            if (whichGroup == 0 && status == 0) {
                // Working row in group 0: the progress bar replaces the status text.
                progressBar.setVisibility(View.VISIBLE);
                statusView.setVisibility(View.GONE);
                progressBar.setProgress(progress);
                // After a row shows 100, the stored progress is cleared so the next working row
                // does not open already full.
                if (progress == 100) {
                    mUploadProgress = 0;
                    mDownloadProgress = 0;
                }

            } else {
                // Waiting rows show the waiting string; any other status is formatted with the
                // target folder. A stopped row in NOT_GROUP is overwritten with the stopped text
                // further down.
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
                statusView.setVisibility(View.VISIBLE);
                if (status == 2) {
                    statusView.setText(waitStruId);
                } else {
                    String parentPath = String.format(formatStatus, formatValue);
                    statusView.setText(parentPath);
                }
            }

            // The status icon shows only for rows that are not group rows.
            if (whichGroup == NOT_GROUP) {
                thumbStatus.setVisibility(View.VISIBLE);
            } else {
                // for upload/download group
                thumbStatus.setVisibility(View.INVISIBLE);

            }
            // Status 0 picks the uploading or downloading icon by fragment type; any value other
            // than 0 or 2 counts as stopped.
            if (status == 2) {
                thumbStatus.setImageResource(R.drawable.ic_task_waiting);
            } else if (status == 0) {
                if (mFragmentType == FragmentType.TYPE_UPLOAD) {
                    thumbStatus
                            .setImageResource(com.melrolia.gallery.R.drawable.ic_task_uploading);
                } else {
                    thumbStatus
                            .setImageResource(com.melrolia.gallery.R.drawable.ic_task_downloading);
                }
            } else {
                // For a stopped row in NOT_GROUP, this hides the progress bar and replaces the
                // text set above with the stopped message.
                thumbStatus.setImageResource(R.drawable.ic_task_stop);
                if (whichGroup == NOT_GROUP) {
                    progressBar.setVisibility(View.GONE);
                    progressBar.setProgress(0);

                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(R.string.stop_transform_data);
                }
            }

            Log.e(TAG, "bindChildView localPath = " + localPath);
            Log.e(TAG, "bindChildView cloudPath = " + cloudPath);
            if (mFragmentType == FragmentType.TYPE_UPLOAD) {
                name = getName(localPath);
            } else {
                name = getName(cloudPath);
            }
            nameView.setText(name);
            // Checks presence and value apart. An absent key shows the server icon and starts a
            // decode. A present key with a bitmap shows it. A key present with null, after a
            // failed decode, keeps the icon.
            Bitmap bmp = mThumbPool.get(syncKey);
            if (mThumbPool.containsKey(syncKey) == false) {
                thumbView.setImageResource(getServerIcon(cloudPath));
                loadThumbToCache(syncKey, appearPath);
            } else if (bmp != null) {
                thumbView.setImageBitmap(bmp);
            } else {
                thumbView.setImageResource(getServerIcon(cloudPath));
            }

            // Copies into finals so the click listener holds the values of this row. The view may
            // be rebound to another row later, and the listener is replaced then.
            final int databaseId_final = databaseId;
            final String syncKey_final = syncKey;
            final String nameText = name;
            delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    deleteItem(nameText, databaseId_final, syncKey_final);
                }
            });

        }

        /**
         * Returns the text after the last slash. "/a/b/c.jpg" gives "c.jpg", while a null path or
         * one with no slash gives an empty string.
         */
        private String getName(String path) {
            String name = "";
            if (path != null) {
                int index = path.lastIndexOf("/");
                if (-1 != index) {
                    name = path.substring(index + 1);
                }
            }
            return name;
        }

        /**
         * Inflates a blank row; all of its contents are set in bindView.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = mInflater.inflate(R.layout.task_list_item, null);
            return v;
        }

    }

    /**
     * Picks a power-of-two decode scale from the larger of the width and height ratios to
     * ITEM_WIDTH. For 1024x768 the ratios are 8 and 6, so rat is 8, and it stays 8 after rounding.
     * For 500x300 the ratios are 3 and 2, and 3 rounds up to 4.
     */
    private int getSampleSize(int imageWidth, int imageHeight) {
        int widthRatio = imageWidth / ITEM_WIDTH;
        int heightRatio = imageHeight / ITEM_WIDTH;
        int rat = (widthRatio < heightRatio ? heightRatio : widthRatio);
        // Subtracting one first keeps an exact power of two unchanged. For an image under 128
        // pixels rat becomes -1, the shifts keep -1, and the result is 0, which BitmapFactory
        // treats as no scaling.
        rat--;

        // round up to the next power of two
        rat |= rat >>> 1;
        rat |= rat >>> 2;
        rat |= rat >>> 4;
        rat |= rat >>> 8;
        rat |= rat >>> 16;
        // The shifts have copied the highest set bit into all lower bits, so adding one gives the
        // next power of two. For example 3 becomes 3, and then 4.
        rat++;
        return rat;
    }

    /**
     * Decodes the image on the pool, stores it under the sync key, then posts a list refresh to
     * mHandler so bindView picks up the cached bitmap.
     */
    private void loadThumbToCache(final String syncKey, final String imagePath) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the image size, without allocating pixels, so the
                // scale can be chosen before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, options);

                int width = options.outWidth;
                int height = options.outHeight;
                Bitmap bmp = null;
                // A missing or unreadable file reports a size of 0 or less, so the key gets null
                // and the row keeps its server icon.
                if (width > 0 && height > 0) {
                    options = new BitmapFactory.Options();
                    options.inSampleSize = getSampleSize(width, height);
                    bmp = BitmapFactory.decodeFile(imagePath, options);
                }
                // A null value is stored too, so bindView sees the key and does not queue the same
                // decode again.
                mThumbPool.put(syncKey, bmp);
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mListAdapter != null) {
                            mListAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        };

        // Three worker threads; the pool is rebuilt here if onDestroyView has shut it down.
        if (mImageFetchThreadPool == null) {
            mImageFetchThreadPool = Executors.newFixedThreadPool(3);
        }
        mImageFetchThreadPool.execute(r);
    }

    /**
     * Queries the rows of the current table that are not group rows and belong to the given group;
     * callers pass 0. Besides returning the cursor, it switches between the list and the empty
     * text. When the list is empty it clears the stored pause flag, so the menu does not stay in
     * paused mode.
     */
    private Cursor getChildrenCursor(int groupPosition) {
        Cursor cur = null;
        try {
            if (mFragmentType == FragmentType.TYPE_UPLOAD) {
                cur = mContentResolver.query(CloudAlbumContract.URI_UPLOAD_BASE,
                        UPLOAD_PROJECTION,
                        CloudAlbumContract.UploadTable.COLUMN_IS_GROUP + " = " + NOT_GROUP
                                + " and " + CloudAlbumContract.UploadTable.COLUMN_WHICH_GROUP
                                + " = " + groupPosition, null, null);
            } else {
                cur = mContentResolver.query(CloudAlbumContract.URI_DOWNLOAD_BASE,
                        DOWNLOAD_PROJECTION,
                        CloudAlbumContract.DownloadTable.COLUMN_IS_GROUP + " = " + NOT_GROUP
                                + " and " + CloudAlbumContract.DownloadTable.COLUMN_WHICH_GROUP
                                + " = " + groupPosition, null, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "getChildrenCursor Exception: " + e);
        }
        // Moves the cursor to its first row; a failed query leaves the cursor null and falls
        // through to the empty state.
        if (cur != null) {
            cur.moveToFirst();
        }

        if (cur != null && cur.getCount() > 0) {
            mEmptyText.setVisibility(View.INVISIBLE);
            mListView.setVisibility(View.VISIBLE);
        } else {

            mEmptyText.setText(mFragmentType == FragmentType.TYPE_UPLOAD ? R.string.nothing_need_to_upload
                    : R.string.nothing_need_to_download);
            mEmptyText.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);
            // With no rows left there is nothing paused, so the flag and its stored preference are
            // reset to not stopped.
            if (mFragmentType == FragmentType.TYPE_UPLOAD) {
                mIsUploadStoped = false;
                CloudUtils.setUploadPreStatus(getActivity(), mIsUploadStoped);
            } else {
                mIsDownloadStoped = false;
                CloudUtils.setDownloadPreStatus(getActivity(), mIsDownloadStoped);
            }

        }
        return cur;
    }

    /**
     * Asks for confirmation with a title that depends on whether the item is in the finished list.
     * On OK, the row is deleted by database id and listeners are notified. For an unfinished item,
     * the running transfer with that sync key is also cancelled.
     */
    private void deleteItem(final String fileName, final int databaseId, final String syncKey) {

        String title = null;
        boolean isDeleteFinishList = false;
        if (mFragmentType == FragmentType.TYPE_DOWNLOAD) {
            if (CloudAlbumHelper.isBelongToDownloadFinishList(mContext, databaseId)) {
                title = String.format(getString(R.string.delete_download_finished_to_dlg),
                        fileName);
                isDeleteFinishList = true;
            } else {
                title = String.format(getString(R.string.stop_download_to_dlg), fileName);
                isDeleteFinishList = false;
            }
        } else {
            if (CloudAlbumHelper.isBelongToUploadFinishList(mContext, databaseId)) {
                title = String.format(getString(R.string.delete_upload_finished_to_dlg), fileName);
                isDeleteFinishList = true;
            } else {
                title = String.format(getString(R.string.stop_upload_to_dlg), fileName);
                isDeleteFinishList = false;
            }
        }

        final boolean deleteFinishList = isDeleteFinishList;
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For uploads the transfer is cancelled before the row is deleted; for
                        // downloads the row is deleted first and then cancelled.
                        if (mFragmentType == FragmentType.TYPE_UPLOAD) {

                            if (!deleteFinishList && mUploadInstance != null) {
                                mUploadInstance.cancelCurrentUploadItem(syncKey);
                            }
                            mContentResolver.delete(
                                    CloudAlbumContract.URI_UPLOAD_BASE,
                                    CloudAlbumContract.UploadTable.COLUMN_ID + " = "
                                            + databaseId, null);
                            CloudAlbumHelper.notifyUploadChanged(getActivity());
                        } else {
                            mContentResolver.delete(
                                    CloudAlbumContract.URI_DOWNLOAD_BASE,
                                    CloudAlbumContract.DownloadTable.COLUMN_ID + " = "
                                            + databaseId, null);
                            if (!deleteFinishList && mDownloadInstance != null) {
                                mDownloadInstance.cancelCurrentDownloadItem(syncKey);

                            }
                            CloudAlbumHelper.notifyDownloadChanged(getActivity());
                        }
                    }
                })
                .show();
    }

    /**
     * Tapping a row cancels its current transfer and toggles its stored status between stopped and
     * waiting.
     */
    private AdapterView.OnItemClickListener mListItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The adapter returns its cursor moved to the tapped position, so the columns read
            // below belong to that row.
            Cursor cursor = (Cursor) mListAdapter.getItem(position);
            if (cursor != null) {
                int status;
                String syncKey;
                try {
                    if (mFragmentType == FragmentType.TYPE_UPLOAD) {
                        status = cursor.getInt(cursor
                                .getColumnIndex(CloudAlbumContract.UploadTable.COLUMN_STATUS));
                        syncKey = cursor.getString(cursor
                                .getColumnIndex(CloudAlbumContract.UploadTable.COLUMN_SYNC_KEY));
                    } else {
                        status = cursor.getInt(cursor
                                .getColumnIndex(CloudAlbumContract.DownloadTable.COLUMN_STATUS));
                        syncKey = cursor.getString(cursor
                                .getColumnIndex(CloudAlbumContract.DownloadTable.COLUMN_SYNC_KEY));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onItemClick status Exception : " + e);
                    return;
                }

                // toggle between stopped (1) and waiting (2)
                if (mFragmentType == FragmentType.TYPE_UPLOAD) {
                    if (mUploadInstance != null) {
                        mUploadInstance.cancelCurrentUploadItem(syncKey);
                    }
                    // A stopped row (1) becomes waiting (2); working (0) or waiting (2) becomes
                    // stopped (1).
                    status = status == 1 ? 2 : 1;
                } else {
                    if (mDownloadInstance != null) {
                        mDownloadInstance.cancelCurrentDownloadItem(syncKey);
                    }
                    status = status == 1 ? 2 : 1;
                }

                // The row is matched by the id the adapter reports for the tapped position.
                ContentResolver cr = mContext.getContentResolver();
                ContentValues cv = new ContentValues();
                cv.clear();
                String selection;
                Uri uri;
                if (mFragmentType == FragmentType.TYPE_UPLOAD) {
                    selection = CloudAlbumContract.UploadTable.COLUMN_ID + " = " + id;
                    cv.put(CloudAlbumContract.UploadTable.COLUMN_STATUS, status);
                    uri = CloudAlbumContract.URI_UPLOAD_BASE;
                } else {
                    selection = CloudAlbumContract.DownloadTable.COLUMN_ID + " = " + id;
                    cv.put(CloudAlbumContract.DownloadTable.COLUMN_STATUS, status);
                    uri = CloudAlbumContract.URI_DOWNLOAD_BASE;
                }
                // If the update fails, no change notice is sent and the list keeps showing the old
                // status.
                try {
                    cr.update(uri, cv, selection, null);
                } catch (Exception e) {
                    Log.e(TAG, "onItemClick update Exception : " + e);
                    return;
                }

                // Sends the change notice that triggers the debounced observer refresh.
                if (mFragmentType == FragmentType.TYPE_UPLOAD) {
                    CloudAlbumHelper.notifyUploadChanged(mContext);
                } else {
                    CloudAlbumHelper.notifyDownloadChanged(mContext);
                }
            }
        }
    };

    /**
     * Filled in onCreateOptionsMenu; only the three items of the current type are used afterwards.
     */
    MenuItem mStartUploadAll;
    MenuItem mPauseUploadAll;
    MenuItem mCancelUploadAll;
    MenuItem mStartDownloadAll;
    MenuItem mPauseDownloadAll;
    MenuItem mCancelDownloadAll;

    /**
     * mContext must be set before doBindService, which uses it. The resolver is stored here for
     * getChildrenCursor, which onCreateView calls later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getActivity();
        doBindService();
        setHasOptionsMenu(true);
        mContentResolver = getActivity().getContentResolver();
        // Observes only the table for this fragment type, with descendant URIs included, so a
        // change to any row triggers a refresh.
        if (mFragmentType == FragmentType.TYPE_UPLOAD) {
            mContentResolver.registerContentObserver(CloudAlbumContract.URI_UPLOAD_BASE, true,
                    mUploadObserver);
        } else {
            mContentResolver.registerContentObserver(CloudAlbumContract.URI_DOWNLOAD_BASE, true,
                    mDownloadObserver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Inflates the upload or download menu and looks up all six items; only the three for the
     * current type are read later.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (mFragmentType == FragmentType.TYPE_UPLOAD) {
            inflater.inflate(R.menu.upload_menu, menu);
        } else {
            inflater.inflate(R.menu.download_menu, menu);
        }

        mStartUploadAll = menu.findItem(R.id.start_upload_all);
        mPauseUploadAll = menu.findItem(R.id.stop_upload_all);
        mCancelUploadAll = menu.findItem(R.id.cancel_upload_all);

        mStartDownloadAll = menu.findItem(R.id.start_download_all);
        mPauseDownloadAll = menu.findItem(R.id.stop_download_all);
        mCancelDownloadAll = menu.findItem(R.id.cancel_download_all);
    }

    /**
     * An empty list disables all three actions but keeps them visible. Otherwise Start and Pause
     * are swapped by the pause flag, so only one of the two shows.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mFragmentType == FragmentType.TYPE_UPLOAD) {
            if (mEmptyText.getVisibility() == View.VISIBLE) {
                mStartUploadAll.setEnabled(false);
                mPauseUploadAll.setEnabled(false);
                mCancelUploadAll.setEnabled(false);

                mStartUploadAll.setVisible(true);
                mPauseUploadAll.setVisible(true);
                mCancelUploadAll.setVisible(true);
            } else {
                mStartUploadAll.setEnabled(true);
                mPauseUploadAll.setEnabled(true);
                mCancelUploadAll.setEnabled(true);
                if (mIsUploadStoped) {
                    mStartUploadAll.setVisible(true);
                    mPauseUploadAll.setVisible(false);
                } else {
                    mStartUploadAll.setVisible(false);
                    mPauseUploadAll.setVisible(true);
                }
            }
        } else {
            if (mEmptyText.getVisibility() == View.VISIBLE) {
                mStartDownloadAll.setEnabled(false);
                mPauseDownloadAll.setEnabled(false);
                mCancelDownloadAll.setEnabled(false);

                mStartDownloadAll.setVisible(true);
                mPauseDownloadAll.setVisible(true);
                mCancelDownloadAll.setVisible(true);
            } else {
                mStartDownloadAll.setEnabled(true);
                mPauseDownloadAll.setEnabled(true);
                mCancelDownloadAll.setEnabled(true);
                if (mIsDownloadStoped) {
                    mStartDownloadAll.setVisible(true);
                    mPauseDownloadAll.setVisible(false);
                } else {
                    mStartDownloadAll.setVisible(false);
                    mPauseDownloadAll.setVisible(true);
                }
            }
        }
    }

    /**
     * Menu actions are handled only while the list is visible; otherwise false is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = true;
        if (mListView.getVisibility() == View.VISIBLE) {
            int itemId = item.getItemId();
            switch (itemId) {
                // Pause all: store the flag, cancel the running item, mark working and waiting
                // rows stopped, then pause the service.
                case R.id.stop_download_all:
                    mIsDownloadStoped = true;
                    CloudUtils.setDownloadPreStatus(getActivity(), mIsDownloadStoped);
                    if (mDownloadInstance != null) {
                        mDownloadInstance.cancelCurrentDownloadItem();
                    }
                    stopAll();
                    if (mDownloadInstance != null) {
                        mDownloadInstance.pauseDownload();
                    } else {
                        Log.w(TAG, "UploadDownloadService not active, may cause exception");
                    }
                    break;

                // Cancel all: clear the stored flag, cancel the running item, clear the pending
                // list, notify, and ask the service to cancel its notification.
                case R.id.cancel_download_all: {
                    mIsDownloadStoped = false;
                    CloudUtils.setDownloadPreStatus(getActivity(), mIsDownloadStoped);
                    if (mDownloadInstance != null) {
                        mDownloadInstance.cancelCurrentDownloadItem();
                    }
                    CloudAlbumHelper.clearDownloadingList(getActivity());
                    CloudAlbumHelper.notifyDownloadChanged(getActivity());
                    if (mDownloadInstance != null) {
                        mDownloadInstance.cancelNotify();
                    } else {
                        Log.w(TAG, "DownloadService not active, may cause exception");
                    }
                    break;
                }

                // Start all: clear the flag, set stopped rows back to waiting, then resume the
                // service.
                case R.id.start_download_all:
                    mIsDownloadStoped = false;
                    CloudUtils.setDownloadPreStatus(getActivity(), mIsDownloadStoped);
                    startAll();
                    CloudAlbumHelper.notifyDownloadChanged(getActivity());
                    if (mDownloadInstance != null) {
                        mDownloadInstance.resumeDownload();
                    } else {
                        Log.w(TAG, "UploadDownloadService not active, may cause exception");
                    }
                    break;

                // Upload counterpart of start all; startAll already sends the upload change
                // notice.
                case R.id.start_upload_all:
                    mIsUploadStoped = false;
                    CloudUtils.setUploadPreStatus(getActivity(), mIsUploadStoped);
                    startAll();
                    if (mUploadInstance != null) {
                        mUploadInstance.resumeUpload();
                    } else {
                        Log.w(TAG, "UploadDownloadService not active, may cause exception");
                    }
                    break;

                // Upload counterpart of pause all, in the same order: cancel the running item,
                // mark rows stopped, then pause.
                case R.id.stop_upload_all:
                    mIsUploadStoped = true;
                    CloudUtils.setUploadPreStatus(getActivity(), mIsUploadStoped);
                    if (mUploadInstance != null) {
                        mUploadInstance.cancelCurrentUploadItem();
                    }
                    stopAll();
                    if (mUploadInstance != null) {
                        mUploadInstance.pauseUpload();
                    } else {
                        Log.w(TAG, "UploadDownloadService not active, may cause exception");
                    }
                    break;

                // Upload counterpart of cancel all.
                case R.id.cancel_upload_all: {
                    mIsUploadStoped = false;
                    CloudUtils.setUploadPreStatus(getActivity(), mIsUploadStoped);
                    if (mUploadInstance != null) {
                        mUploadInstance.cancelCurrentUploadItem();
                    }
                    CloudAlbumHelper.clearUploadingList(getActivity());
                    CloudAlbumHelper.notifyUploadChanged(getActivity());
                    if (mUploadInstance != null) {
                        mUploadInstance.cancelNotify();
                    } else {
                        Log.w(TAG, "UploadDownloadService not active, may cause exception");
                    }
                    break;
                }

                default:
                    handle = super.onOptionsItemSelected(item);
            }
        } else {
            handle = false;
        }
        return handle;
    }

    /**
     * Undoes onCreate for the current type: stops observing, detaches the progress listener,
     * unbinds, then recycles every cached thumbnail.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFragmentType == FragmentType.TYPE_UPLOAD) {
            mContentResolver.unregisterContentObserver(mUploadObserver);
            if (mUploadInstance != null) {
                mUploadInstance.setOnUploadProgressListener(null);
            }
        } else {
            mContentResolver.unregisterContentObserver(mDownloadObserver);
            if (mDownloadInstance != null) {
                mDownloadInstance.setOnDownloadProgressListener(null);
            }
        }
        doUnbindService();

        Bitmap bmp = null;
        // Iterating a synchronized map needs a lock on the map itself, because pool threads may
        // still be writing to it.
        synchronized (mThumbPool) {
            Iterator<Map.Entry<String, Bitmap>> iter = mThumbPool.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Bitmap> entry = iter.next();
                bmp = entry.getValue();
                if (bmp != null) {
                    bmp.recycle();
                }
            }
        }
    }

    /**
     * Stores the value, then posts the bar update to mHandler so the view changes on the thread
     * mHandler was created on.
     */
    @Override
    public void onUploadProgress(int progress) {
        mUploadProgress = progress;
        Log.e(TAG, "onUploadProgress :: progress = " + progress);
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mActivePro != null) {
                    mActivePro.setProgress(mUploadProgress);
                }
            }
        });
    }

    /**
     * Download counterpart of onUploadProgress; it updates the same position-0 bar.
     */
    @Override
    public void onDownloadProgress(int progress) {
        mDownloadProgress = progress;
        Log.e(TAG, "onDownloadProgress :: progress = " + progress);
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mActivePro != null) {
                    mActivePro.setProgress(mDownloadProgress);
                }
            }
        });
    }

    /**
     * Uses the local file when it exists on disk, and otherwise the cloud path.
     */
    private String getThumbPath(String localPath, String cloudPath) {
        File f = new File(localPath);
        return f.exists() ? localPath : cloudPath;
    }

    /**
     * Returns the text before the last slash: "/a/b/c.jpg" gives "/a/b", while a path with no
     * slash comes back unchanged. A null path throws.
     */
    private String getParentPath(String path) {
        int index = path.lastIndexOf("/");
        return -1 != index ? path.substring(0, index) : path;
    }

    /**
     * Public entry to the paused state for the current type. It sets and stores the flag, swaps
     * the Start and Pause items if the menu exists, refreshes the rows, and pauses the service.
     * Row statuses in the provider are left as they are.
     */
    public void switchToPauseStatus() {
        if (mFragmentType == FragmentType.TYPE_UPLOAD) {
            mIsUploadStoped = true;
            if (mStartUploadAll != null && mPauseUploadAll != null) {
                mStartUploadAll.setVisible(true);
                mPauseUploadAll.setVisible(false);
            }
            CloudUtils.setUploadPreStatus(getActivity(), mIsUploadStoped);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mListAdapter != null) {
                        mListAdapter.notifyDataSetChanged();
                    }
                }
            });
            // Without a bound service only the flag and UI change; the transfer itself keeps
            // running.
            if (mUploadInstance != null) {
                mUploadInstance.pauseUpload();
            } else {
                Log.w(TAG, "UploadDownloadService not active, may cause exception");
            }
        } else {
            mIsDownloadStoped = true;
            if (mStartDownloadAll != null && mPauseDownloadAll != null) {
                mStartDownloadAll.setVisible(true);
                mPauseDownloadAll.setVisible(false);
            }
            CloudUtils.setDownloadPreStatus(getActivity(), mIsDownloadStoped);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mListAdapter != null) {
                        mListAdapter.notifyDataSetChanged();
                    }
                }
            });
            if (mDownloadInstance != null) {
                mDownloadInstance.pauseDownload();
            } else {
                Log.w(TAG, "DownloadService not active, may cause exception");
            }
        }
    }

    /**
     * Starts the service before binding it, so it keeps running after the fragment unbinds in
     * onDestroy. The bound flag is what lets doUnbindService unbind later.
     */
    void doBindService() {
        if (mFragmentType == FragmentType.TYPE_UPLOAD) {
            Log.d(TAG, "doBindService Upload");
            mContext.startService(new Intent(mContext, UploadService.class));
            mContext.bindService(new Intent(mContext, UploadService.class), mUploadConnection,
                    Context.BIND_AUTO_CREATE);
            mIsUploadBound = true;
        } else {
            Log.d(TAG, "doBindService Download");
            mContext.startService(new Intent(mContext, DownloadService.class));
            mContext.bindService(new Intent(mContext, DownloadService.class), mDownloadConnection,
                    Context.BIND_AUTO_CREATE);
            mIsDownloadBound = true;
        }
    }

    /**
     * Unbinds only if this fragment bound, so a second call does nothing; it also clears the
     * instance right away.
     */
    void doUnbindService() {
        if (mFragmentType == FragmentType.TYPE_UPLOAD) {
            if (mIsUploadBound) {
                Log.d(TAG, "doUnbindService Upload");
                mContext.unbindService(mUploadConnection);
                mIsUploadBound = false;
                mUploadInstance = null;
            }
        } else {

            if (mIsDownloadBound) {
                Log.d(TAG, "doUnbindService Download");
                mContext.unbindService(mDownloadConnection);
                mIsDownloadBound = false;
                mDownloadInstance = null;
            }
        }
    }

    /**
     * Sets every working (0) or waiting (2) row of the current table to stopped (1), then notifies
     * listeners. If the update fails, no notice is sent.
     */
    private void stopAll() {
        ContentResolver cr = mContext.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.clear();
        String selection;
        Uri uri;
        // working (0) and waiting (2) items become stopped (1)
        if (mFragmentType == FragmentType.TYPE_UPLOAD) {
            selection = CloudAlbumContract.UploadTable.COLUMN_STATUS + " = " + 0 + " or "
                    + CloudAlbumContract.UploadTable.COLUMN_STATUS + " = " + 2;
            cv.put(CloudAlbumContract.UploadTable.COLUMN_STATUS, 1);
            uri = CloudAlbumContract.URI_UPLOAD_BASE;
        } else {
            selection = CloudAlbumContract.DownloadTable.COLUMN_STATUS + " = " + 0 + " or "
                    + CloudAlbumContract.DownloadTable.COLUMN_STATUS + " = " + 2;
            cv.put(CloudAlbumContract.DownloadTable.COLUMN_STATUS, 1);
            uri = CloudAlbumContract.URI_DOWNLOAD_BASE;
        }
        try {
            cr.update(uri, cv, selection, null);
        } catch (Exception e) {
            Log.e(TAG, "stopAll update Exception : " + e);
            return;
        }

        if (mFragmentType == FragmentType.TYPE_UPLOAD) {
            CloudAlbumHelper.notifyUploadChanged(mContext);
        } else {
            CloudAlbumHelper.notifyDownloadChanged(mContext);
        }
    }

    /**
     * Sets every stopped (1) row of the current table to waiting (2), so the service can pick them
     * up again, and notifies listeners on success.
     */
    private void startAll() {
        ContentResolver cr = mContext.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.clear();
        String selection;
        Uri uri;
        // stopped (1) items become waiting (2)
        if (mFragmentType == FragmentType.TYPE_UPLOAD) {
            selection = CloudAlbumContract.UploadTable.COLUMN_STATUS + " = " + 1;
            cv.put(CloudAlbumContract.UploadTable.COLUMN_STATUS, 2);
            uri = CloudAlbumContract.URI_UPLOAD_BASE;
        } else {
            selection = CloudAlbumContract.DownloadTable.COLUMN_STATUS + " = " + 1;
            cv.put(CloudAlbumContract.DownloadTable.COLUMN_STATUS, 2);
            uri = CloudAlbumContract.URI_DOWNLOAD_BASE;
        }
        try {
            cr.update(uri, cv, selection, null);
        } catch (Exception e) {
            Log.e(TAG, "stopAll update Exception : " + e);
            return;
        }

        if (mFragmentType == FragmentType.TYPE_UPLOAD) {
            CloudAlbumHelper.notifyUploadChanged(mContext);
        } else {
            CloudAlbumHelper.notifyDownloadChanged(mContext);
        }

    }

    /**
     * Gets the icon of the server that the cloud path maps to in CloudManager; an id of 0 falls
     * back to the gallery launcher icon.
     */
    private int getServerIcon(String cloudPath) {
        CloudManager cloudManager = CloudManager.getInstance();
        int id = cloudManager.getServerDefine(cloudPath).getIconID();
        if (id == 0)
            id = R.mipmap.ic_gallery;
        return id;
    }

}
