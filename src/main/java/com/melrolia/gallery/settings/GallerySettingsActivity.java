/*
 * Builds the gallery settings screen and keeps it in step with the cloud client: the slideshow
 * spinners, the WLAN-only sync toggle, the download folder and the preview albums, plus, when the
 * cloud engine is present and logged in, a list of accounts with their storage usage. onCreate
 * wires the views, refreshCloudView decides which cloud rows show, and initCloudData rebuilds
 * accountList and starts one quota query per account. Each quota answer arrives on a
 * CloudOperationCallbackListener, is written into accountList on a worker thread, and is passed to
 * mHandler so the list adapter refreshes on the UI thread. Static helpers expose the stored
 * settings to other components through GallerySettingsPreference without starting the activity.
 */
package com.melrolia.gallery.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.gallery.R;
import com.melrolia.gallery.app.Gallery;
import com.melrolia.gallery.cloudalbum.CloudManager;
import com.melrolia.gallery.ui.MainPhotoView;
import com.melrolia.gallery.util.GalleryUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class GallerySettingsActivity extends PreferenceActivity {
    private static final String TAG = "GallerySettings";

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_DOWNLOAD_PATH_SET = 0;
    private static final int REQUEST_PREVIEW_ALBUM_SET = 1;
    /**
     * Message codes sent from quota worker threads to mHandler; they match the status values below
     * one for one.
     */
    private static final int MESSAGE_GET_SRV_SPACE_SUCCESS = 1;
    private static final int MESSAGE_GET_SRV_SPACE_FAILED_NETWORK = 2;
    private static final int MESSAGE_GET_SRV_SPACE_FAILED = 3;
    /**
     * Per-account quota states stored in AccountBean through setGetSpaceDataStatus once a quota
     * answer arrives.
     */
    public static final int GET_SRV_SPACE_DATA_STATUS_WAIT = 0;
    public static final int GET_SRV_SPACE_DATA_STATUS_SUCCESS = 1;
    public static final int GET_SRV_SPACE_DATA_STATUS_FAILED_NETWORK = 2;
    public static final int GET_SRV_SPACE_DATA_STATUS_FAILED = 3;

    private GallerySettingsPreference mPreference = null;
    private Context mContext;

    private LinearLayout mAlbumDisplaySet;
    private LinearLayout mPreviewAlbumSet;
    private LinearLayout mCloud;
    private LinearLayout mCloudLogin;
    private LinearLayout mCloudAccountSet;
    private LinearLayout mDownloadSet;
    private TextView mDownloadPath;
    private LinearLayout mFreeSpace;
    private ListView mSpaceListView;
    private Spinner mTimeSpinner;
    private Spinner mAnimationSpinner;
    private LinearLayout mTextOnlyWifiSync;
    private ImageView mOnlyWifiAutoSync;
    private LinearLayout mCacheClear;
    private TextView mCacheUse;
    /**
     * Mirrors the stored WLAN-only flag; it is loaded in initData and flipped by the toggle row,
     * and each flip is written back straight away.
     */
    private boolean isOnlyWifi;
    private int loginAccountNum;
    /**
     * Shared by the space adapter, the account dialog adapter and the quota worker threads, and
     * also used as their lock, so it must be cleared and refilled in place rather than replaced.
     */
    private List<AccountBean> accountList = null;
    private ActionBar mActionBar;
    private String downloadPath;
    private ArrayList<Integer> previewAlbumsIDList = null;
    private int mIntervalTime;
    private int mAnimationType;
    private SpaceUsageAdapter mSpaceUsageAdapter;
    /**
     * Cached by refreshCloudView and checked by the click handler, so a stale value only lasts
     * until the next login callback.
     */
    private boolean mIsExistCloud;
    private boolean mIsLoginCloud;

    /**
     * Called by CloudManager whenever the login state changes, so the cloud rows and account list
     * are rebuilt without reopening the screen.
     */
    private CloudManager.LoginStatusCallback mLoginStatusCallback = new CloudManager.LoginStatusCallback() {

        @Override
        public void resLoginStatus(List<CloudStoreInfo.CloudServer> srvs) {
            refreshCloudView();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.settings_main);

        mActionBar = getActionBar();
        mActionBar.setTitle(R.string.settings);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gallery_titlebar));

        // The null guards keep existing instances if the fields were already set; accountList must
        // exist before initView, because a logged-in state makes refreshCloudView fill it.
        if (mPreference == null)
            mPreference = GallerySettingsPreference.getInstance(mContext);
        if (accountList == null)
            accountList = new ArrayList<AccountBean>();
        if (previewAlbumsIDList == null)
            previewAlbumsIDList = new ArrayList<Integer>();

        // initView runs before initData, so the cloud rows and quota queries are set up before the
        // download path and WLAN checkbox are read from preferences.
        initView();
        initData();
        // The login listener is registered only when the cloud engine exists, and onDestroy
        // removes it under the same check, so the pair stays balanced.
        if (GalleryUtils.checkCloudEngineExist()) {
            CloudManager.getInstance().addLoginListener(mLoginStatusCallback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (GalleryUtils.checkCloudEngineExist()) {
            CloudManager.getInstance().rmLoginListener(mLoginStatusCallback);
        }
    }

    private void initView() {
        mAlbumDisplaySet = (LinearLayout) findViewById(R.id.action_album_display_set);
        mPreviewAlbumSet = (LinearLayout) findViewById(R.id.action_preview_album_set);
        mCloud = (LinearLayout) findViewById(R.id.setting_cloud);
        mCloudLogin = (LinearLayout) findViewById(R.id.action_cloud_login);
        mCloudAccountSet = (LinearLayout) findViewById(R.id.action_cloud_account_set);
        mDownloadSet = (LinearLayout) findViewById(R.id.action_cloud_download_set);
        mDownloadPath = (TextView) findViewById(R.id.cloud_download_path);
        mFreeSpace = (LinearLayout) findViewById(R.id.cloud_free_space);
        mSpaceListView = (ListView) findViewById(R.id.lv_srv_space);
        mAnimationSpinner = (Spinner) findViewById(R.id.spinner_animation);
        mTimeSpinner = (Spinner) findViewById(R.id.spinner_time);
        mOnlyWifiAutoSync = (ImageView) findViewById(R.id.checkbox_only_WLAN_auto_sync);
        mTextOnlyWifiSync = (LinearLayout) findViewById(R.id.layout_only_WLAN_auto_sync);
        TextView mOnlyWifiAutoSyncText = (TextView) findViewById(R.id.text_only_WLAN_auto_sync);
        // The first two characters of Build.DISPLAY are dropped and the rest is tested for either
        // prefix to choose between the WLAN and Wi-Fi wording of the toggle label.
        String displayString = Build.DISPLAY;
        if (displayString != null) {
            displayString = displayString.substring(2);
        }
        if (displayString != null && (displayString.startsWith("CN") || displayString.startsWith("0A"))) {
            mOnlyWifiAutoSyncText.setText(R.string.setting_flow_WLAN);
        } else {
            mOnlyWifiAutoSyncText.setText(R.string.setting_flow_WIFI);
        }
        mCacheClear = (LinearLayout) findViewById(R.id.action_cache_clear);
        mCacheUse = (TextView) findViewById(R.id.cache_use);

        // Both spinners are shown but disabled; their listener only recolours the selected text.
        mAnimationSpinner.setEnabled(false);
        mTimeSpinner.setEnabled(false);

        mAnimationSpinner.setOnItemSelectedListener(new spinnerOnItemClick());
        ArrayAdapter<CharSequence> mArrayAdapterAnimation = ArrayAdapter.createFromResource(mContext, R.array.type_animation, R.layout.settings_spinner);
        mArrayAdapterAnimation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAnimationSpinner.setAdapter(mArrayAdapterAnimation);

        mTimeSpinner.setOnItemSelectedListener(new spinnerOnItemClick());
        ArrayAdapter<CharSequence> mArrayAdapterTime = ArrayAdapter.createFromResource(mContext, R.array.interval_time, R.layout.settings_spinner);
        mArrayAdapterTime.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTimeSpinner.setAdapter(mArrayAdapterTime);

        mPreviewAlbumSet.setBackgroundResource(R.drawable.selector_settings_list_item);
        mCloudLogin.setBackgroundResource(R.drawable.selector_settings_list_item);
        mCloudAccountSet.setBackgroundResource(R.drawable.selector_settings_list_item);
        mDownloadSet.setBackgroundResource(R.drawable.selector_settings_list_item);

        // One shared click handler switches on the view id; rows without a case in it do nothing
        // when tapped.
        mAlbumDisplaySet.setOnClickListener(new onItemClickListener());
        mPreviewAlbumSet.setOnClickListener(new onItemClickListener());
        mCloudLogin.setOnClickListener(new onItemClickListener());
        mCloudAccountSet.setOnClickListener(new onItemClickListener());
        mDownloadSet.setOnClickListener(new onItemClickListener());
        mCacheClear.setOnClickListener(new onItemClickListener());

        mTextOnlyWifiSync.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                isOnlyWifi = !isOnlyWifi;
                mPreference.setOnlyWifiAutoSync(isOnlyWifi);
                mOnlyWifiAutoSync.setImageResource(isOnlyWifi ? R.drawable.checkbox_gallery_image_select : R.drawable.checkbox_gallery_image_normal);
            }
        });
        // Must run after every view above has been looked up, because it changes their visibility
        // and may fill the space list.
        refreshCloudView();
    }

    /**
     * Works out two flags, engine present and at least one logged-in server, and picks one of
     * three layouts: no engine hides the whole cloud group; logged in hides the login and account
     * rows, shows the space list and reloads account data; logged out shows only the login row.
     */
    private void refreshCloudView() {
        mIsExistCloud = GalleryUtils.checkCloudEngineExist();
        if (mIsExistCloud) {
            List<CloudStoreInfo.CloudServer> loginSrvs = CloudManager.getInstance().getLoginServer();
            if (loginSrvs.isEmpty()) {
                mIsLoginCloud = false;
            } else {
                mIsLoginCloud = true;
            }
        } else {
            mIsLoginCloud = false;
        }
        if (!mIsExistCloud) {

            mCloud.setVisibility(View.GONE);

        } else if (mIsLoginCloud) {
            mCloudLogin.setVisibility(View.GONE);
            mCloudAccountSet.setVisibility(View.GONE);
            mFreeSpace.setVisibility(View.VISIBLE);
            initCloudData();
        } else {
            mCloudLogin.setVisibility(View.VISIBLE);
            mCloudAccountSet.setVisibility(View.GONE);
            mFreeSpace.setVisibility(View.GONE);
        }

    }

    /**
     * Reads the stored download path and WLAN flag; formatPath shows the path with the external
     * storage root swapped for a label, while the raw path is kept in downloadPath.
     */
    private void initData() {
        downloadPath = mPreference.getDownloadPath();
        isOnlyWifi = mPreference.getOnlyWifiAutoSync();

        mDownloadPath.setText(formatPath(downloadPath));
        mOnlyWifiAutoSync.setImageResource(isOnlyWifi ? R.drawable.checkbox_gallery_image_select : R.drawable.checkbox_gallery_image_normal);
    }

    /**
     * initialize data of cloud and space usage of account.
     */
    private void initCloudData() {
        // Rebuilds the account list from the servers currently logged in, copying name, app id,
        // icon, display name and the stored auto-sync flag of each, then asks every account for
        // its quota.
        List<CloudStoreInfo.CloudServer> srvs = CloudManager.getInstance().getLoginServer();
        loginAccountNum = srvs.size();
        Log.d(TAG, "loginAccountNum = " + loginAccountNum);

        // Locked because quota worker threads may be reading and updating entries of the same list
        // while it is cleared and refilled.
        synchronized (accountList) {
            accountList.clear();

            for (int i = 0; i < loginAccountNum; i++) {
                AccountBean bean = new AccountBean();

                String name = srvs.get(i).getAccount();
                Log.d(TAG, "Account name[" + i + "] = " + name);
                bean.setAccountName(name);

                boolean isAuto = mPreference.getAutoSync(name);
                bean.setIsAutoBackup(isAuto);

                bean.setAppId(srvs.get(i).getAppId());
                Log.d(TAG, "Account appid[" + i + "] = " + srvs.get(i).getAppId());

                bean.setIconId(srvs.get(i).getIconID());

                bean.setDisplayNameId(srvs.get(i).getDisplayname());

                accountList.add(bean);
            }
        }
        // The adapter is created once and keeps a reference to accountList, so later rebuilds only
        // need notifyDataSetChanged; the list height is set only at creation and is not recomputed
        // on later rebuilds.
        if (mSpaceUsageAdapter == null) {
            mSpaceUsageAdapter = new SpaceUsageAdapter(mContext, accountList);
            mSpaceListView.setAdapter(mSpaceUsageAdapter);
            setListViewHeightBasedOnChildren(mSpaceListView);
        } else {
            mSpaceUsageAdapter.notifyDataSetChanged();
        }
        queryAccountsSpace();
    }

    /**
     * Gives the ListView a fixed height large enough for every row, so it lays out fully inside
     * the scrolling settings page instead of scrolling on its own.
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;
            for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
                View listItem = listAdapter.getView(i, null, listView);
                // 计算子项View 的宽高
                listItem.measure(0, 0);
                // 统计所有子项的总高度
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Adds a divider for each gap between rows, e.g. three rows of 80 px with 2 px
            // dividers give 240 + 2 × 2 = 244 px.
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            // listView.getDividerHeight()获取子项间分隔符占用的高度
            // params.height最后得到整个ListView完整显示需要的高度
            listView.setLayoutParams(params);
        }
    }

    /**
     * The position is only logged; the whole list is redrawn from accountList, which the worker
     * thread has already updated.
     */
    private void refreshCloudSpace(int position) {
        Log.d(TAG, "refreshCloudSpace(), position = " + position);
        mSpaceUsageAdapter.notifyDataSetChanged();
    }

    /**
     * Shows usage as a whole percentage and does nothing when either value is -1 or total is 0,
     * leaving the bar unchanged.
     */
    public static void setProgress(ProgressBar bar, long use, long total) {
        if (use == -1 || total == -1 || total == 0) {
            Log.e(TAG, "space error!");
            return;
        }
        // Integer percentage truncates, so a small but non-zero usage is lifted to 1; e.g. use 5
        // of total 1000 gives 500 / 1000 = 0, then 1, while use 0 stays at 0.
        int progress = (int) ((use * 100) / total);
        if (progress < 1) {
            if (progress >= 0 && use > 0) {
                progress = 1;
            }
        }
        bar.setProgress(progress);
    }

    /**
     * Joins both sizes with a slash using formatSize, e.g. 1536 and 4194304 give "1 K/4.0 M".
     */
    public static String getLabel(long used, long total) {
        return new StringBuilder().append(formatSize(used)).append("/").append(formatSize(total)).toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK returns here, so a cancelled picker leaves the stored
        // path and album list unchanged.
        if (resultCode != Activity.RESULT_OK) {
            Log.e(TAG, "onActivityResult(), resultCode error");
            return;
        }

        switch (requestCode) {
        case REQUEST_DOWNLOAD_PATH_SET:
            if (resultCode == Activity.RESULT_OK) {
                // The folder picker returns its choice in the "album-path" extra; the value is
                // shown formatted and stored raw.
                downloadPath = data.getStringExtra("album-path");
                Log.d(TAG, "downloadPath = " + downloadPath);
                mDownloadPath.setText(formatPath(downloadPath));
                mPreference.setDownloadPath(downloadPath);
            }
            break;
        case REQUEST_PREVIEW_ALBUM_SET:
            if (resultCode == Activity.RESULT_OK) {
                // The album picker returns the chosen album ids in "get-quick-albums"; they are
                // stored before MainPhotoView.refreshMultiAlbums is called so that call sees the
                // new list.
                previewAlbumsIDList = data.getIntegerArrayListExtra("get-quick-albums");
                mPreference.setPreviewAlbumsList(previewAlbumsIDList);
                MainPhotoView.refreshMultiAlbums();
            }
            break;
        }
    }

    class onItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.action_preview_album_set:
                // Reuses the Gallery activity as a picker; the boolean extra selects
                // album-choosing mode and the result comes back under REQUEST_PREVIEW_ALBUM_SET.
                Intent intent1 = new Intent(mContext, Gallery.class).putExtra("get-quick-albums", true);
                startActivityForResult(intent1, REQUEST_PREVIEW_ALBUM_SET);
                break;
            case R.id.action_cloud_login:
                // Login is only started when the engine exists and no server is logged in; the
                // result comes back through mLoginStatusCallback rather than onActivityResult.
                if (!mIsExistCloud || mIsLoginCloud) {
                    Log.e(TAG, "cloud login error!");
                    break;
                }
                CloudManager.getInstance().doAuth();
                break;
            case R.id.action_cloud_account_set:
                // The account dialog needs a logged-in state, since it lists the entries of
                // accountList built by initCloudData.
                if (!mIsExistCloud || !mIsLoginCloud) {
                    Log.e(TAG, "cloud account set error!");
                    break;
                }
                showAccountSetDialog();
                break;
            case R.id.action_cloud_download_set:
                if (!mIsExistCloud) {
                    Log.e(TAG, "cloud download set error!");
                    break;
                }
                // The same Gallery activity opened in folder-picking mode; its answer is handled
                // under REQUEST_DOWNLOAD_PATH_SET.
                Intent intent2 = new Intent(mContext, Gallery.class).putExtra("get-download-folder", true);
                startActivityForResult(intent2, REQUEST_DOWNLOAD_PATH_SET);
                break;
            default:
                break;
            }
        }
    }

    class spinnerOnItemClick implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The selected view can be null, so the recolouring is guarded; neither spinner id
            // triggers any further action.
            TextView tv = (TextView) view;
            if (tv != null) {
                tv.setTextColor(getResources().getColor(R.color.settings_text));
            }
            switch (parent.getId()) {
            case R.id.spinner_animation:
                break;

            case R.id.spinner_time:
                break;
            default:
                break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }


    /**
     * Shows a short toast with the given text.
     */
    public void tip(String str) {
        Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens a dialog listing every account through AccountSetAdapter, backed by the same
     * accountList, with an OK label that only dismisses it.
     */
    public void showAccountSetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final Dialog accountSetDialog = builder.create();
        // The dialog is shown before its window gets the custom layout, so setContentView replaces
        // the content the builder created.
        accountSetDialog.show();
        Window window = accountSetDialog.getWindow();
        window.setContentView(R.layout.settings_account_set_dialog);

        ListView accountListView = (ListView) window.findViewById(R.id.lv_accounts);
        AccountSetAdapter accountSetAdapter = new AccountSetAdapter(mContext, accountList);
        accountListView.setAdapter(accountSetAdapter);

        TextView ok = (TextView) window.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountSetDialog.dismiss();
            }
        });
    }

    /**
     * Lets other components read the WLAN-only setting from GallerySettingsPreference without this
     * activity running.
     */
    public static boolean isOnlyWifiAutoSync(Context context) {
        boolean isOnlyWifi = GallerySettingsPreference.getInstance(context).getOnlyWifiAutoSync();
        Log.d(TAG, "isOnlyWifiAutoSync = " + isOnlyWifi);
        return isOnlyWifi;
    }

    /**
     * Reads the auto-sync flag stored for one account name, the same value initCloudData copies
     * into each AccountBean.
     */
    public static boolean isAccountAutoSync(String accountName, Context context) {
        boolean isAccountAutoSync = GallerySettingsPreference.getInstance(context).getAutoSync(accountName);
        Log.d(TAG, "account = " + accountName + ", isAccountAutoSync = " + isAccountAutoSync);
        return isAccountAutoSync;
    }

    public static String getDownloadPath(Context context) {
        String downloadPath = GallerySettingsPreference.getInstance(context).getDownloadPath();
        Log.d(TAG, "downloadPath = " + downloadPath);
        return downloadPath;
    }

    public static ArrayList<Integer> getPreviewAlbumsIDList(Context context) {
        ArrayList<Integer> previewAlbumsIDList = GallerySettingsPreference.getInstance(context).getPreviewAlbumsList();
        Log.d(TAG, "previewAlbumsIDList = " + previewAlbumsIDList);
        return previewAlbumsIDList;
    }

    /**
     * Replaces the external storage root with the inside_storage label for display, e.g.
     * "<root>/DCIM" becomes "<label>/DCIM"; paths outside the root are returned unchanged.
     */
    public String formatPath(String path) {
        Log.d(TAG, "path = " + path);
        Log.d(TAG, "Environment.getExternalStorageDirectory().toString() = " + Environment.getExternalStorageDirectory().toString());
        String resultPath = path;
        if (resultPath.startsWith(Environment.getExternalStorageDirectory().toString())) {
            Log.d(TAG, "REPLACE");
            resultPath = resultPath.replace(Environment.getExternalStorageDirectory().toString(), getString(R.string.inside_storage));
        }
        return resultPath;
    }

    /**
     * Turns a byte count into text with a unit, stepping by 1024 up to G and grouping whole digits
     * by threes with commas.
     */
    public static String formatSize(long size) {
        String suffix = null;
        StringBuilder resultBuffer;
        if (size >= 1024) {
            suffix = " K";
            // This division is on longs, so kilobytes are truncated before becoming a double; e.g.
            // 1536 bytes gives 1, shown as "1 K".
            double length = size / 1024;
            if (length >= 1024.0) {
                suffix = " M";
                length /= 1024.0;
                if (length >= 1024.0) {
                    suffix = " G";
                    length /= 1024.0;
                }
                // Megabyte and gigabyte values are rounded half up to two decimals; e.g. 5000000
                // bytes gives 4882 K, then 4.767578125, shown as "4.77 M", and 4194304 bytes gives
                // "4.0 M" because Double.toString keeps one decimal.
                BigDecimal bd = new BigDecimal(Double.toString(length));
                BigDecimal b2 = new BigDecimal("1");
                length = bd.divide(b2, 2, BigDecimal.ROUND_HALF_UP).doubleValue();
                resultBuffer = new StringBuilder(Double.toString(length));
            } else {
                resultBuffer = new StringBuilder(Integer.toString((int) length));
            }
        } else {
            suffix = " B";
            resultBuffer = new StringBuilder(Long.toString(size));
        }
        // Commas are placed every three digits left of the dot, or left of the end when there is
        // no dot; e.g. "1500.5" becomes "1,500.5" and "1023" becomes "1,023".
        int dot_index = resultBuffer.lastIndexOf(".");
        int commaOffset = 0;
        if (dot_index > 0) {
            commaOffset = dot_index - 3;
        } else {
            commaOffset = resultBuffer.length() - 3;
        }
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }
        if (suffix != null) {
            resultBuffer.append(suffix);
        }
        return resultBuffer.toString();
    }

    /**
     * Starts one thread per account; each registers a listener bound to that account's app id and
     * then sends the quota request, so the listener is in place before its answer can arrive.
     */
    private void queryAccountsSpace() {
        Log.d(TAG, "queryAccountsSpace()");
        for (AccountBean mServer : accountList) {
            final String appId = mServer.getAppId();
            Thread thread = new Thread() {
                public void run() {
                    try {
                        Log.d(TAG, "queryAccountsSpace(),run");
                        CloudManager cloudManager = CloudManager.getInstance();
                        cloudManager.registCallbackListener(new CloudOperationCallbackListener(appId));
                        cloudManager.reqQuota(appId);
                    } catch (Throwable th) {
                        Log.e(TAG, "failed to execute operation: " + th);
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Receives quota answers for one app id, records them in accountList and removes itself once
     * its own answer has been handled.
     */
    private class CloudOperationCallbackListener extends CloudManager.CallbackListener {
        private final String mAppId;

        CloudOperationCallbackListener(String appId) {
            mAppId = appId;
        }

        @Override
        public void resQuota(final String appid, final int iStatus, long usage, long limit) {
            // Each listener takes the answer to its own request only.
            if (!appid.equals(mAppId)) return;
            // The answer is copied into final locals so the worker thread below can use it after
            // this callback returns.
            Log.d(TAG, "resQuota appid:" + appid);
            final long usedSpace = usage;
            final long totalSpace = limit;
            final String appId = appid;
            final int status = iStatus;
            new Thread() {
                public void run() {
                    // Held while searching and writing so initCloudData cannot clear the list
                    // between finding the position and updating that entry.
                    synchronized (accountList) {
                        int position = -1;
                        for (int i = 0; i < accountList.size(); i++) {
                            // The loop keeps the last match, so if two accounts share an app id
                            // only the later one is updated.
                            if (appId.equals(accountList.get(i).getAppId())) {
                                position = i;
                            }
                        }
                        if (position != -1) {
                            Log.d(TAG, "resQuota(),position = " + position + ", status = " + status);
                            // status 0: success, 3: no network, anything else: remote failure
                            if (status == CloudManager.CLOUDAGENT_SUCCESS) {
                                Log.d(TAG, "get server space success, appid = " + appId + ", usage = " + usedSpace + ", limit = " + totalSpace);
                                accountList.get(position).setUsedSpace(usedSpace);
                                accountList.get(position).setTotalSpace(totalSpace);
                                accountList.get(position).setGetSpaceDataStatus(GET_SRV_SPACE_DATA_STATUS_SUCCESS);
                                // Each outcome stores its status on the account and posts its own
                                // message type with the position, since the adapter must be
                                // refreshed on the UI thread.
                                Message msg = new Message();
                                msg.what = MESSAGE_GET_SRV_SPACE_SUCCESS;
                                Bundle bundle = new Bundle();
                                bundle.putInt("position", position);
                                msg.setData(bundle);
                                mHandler.sendMessage(msg);
                            } else if (status == CloudManager.CLOUDAGENT_CONNECTFAIL) {
                                Log.w(TAG, "get server space fail for no network");
                                accountList.get(position).setGetSpaceDataStatus(GET_SRV_SPACE_DATA_STATUS_FAILED_NETWORK);
                                Message msg = new Message();
                                msg.what = MESSAGE_GET_SRV_SPACE_FAILED_NETWORK;
                                Bundle bundle = new Bundle();
                                bundle.putInt("position", position);
                                msg.setData(bundle);
                                mHandler.sendMessage(msg);
                            } else {
                                Log.w(TAG, "get server space fail for remote " + status);
                                accountList.get(position).setGetSpaceDataStatus(GET_SRV_SPACE_DATA_STATUS_FAILED);
                                Message msg = new Message();
                                msg.what = MESSAGE_GET_SRV_SPACE_FAILED;
                                Bundle bundle = new Bundle();
                                bundle.putInt("position", position);
                                msg.setData(bundle);
                                mHandler.sendMessage(msg);
                            }
                        }
                    }
                }
            }.start();
            // Unregistered right after handing off the work, so later answers for this app id go
            // only to listeners registered by a new query.
            CloudManager.getInstance().unregistCallbackListener(this);
        }
    }

    /**
     * Created with the activity, so it runs on the main thread, which lets worker threads request
     * adapter refreshes safely.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // All three outcomes end in the same list refresh; the differing status has already
            // been stored on the account for the adapter to show.
            switch (msg.what) {
            case MESSAGE_GET_SRV_SPACE_SUCCESS:
                int position = msg.getData().getInt("position");
                refreshCloudSpace(position);

                break;
            case MESSAGE_GET_SRV_SPACE_FAILED_NETWORK:
                position = msg.getData().getInt("position");
                refreshCloudSpace(position);
                break;
            case MESSAGE_GET_SRV_SPACE_FAILED:
                position = msg.getData().getInt("position");
                refreshCloudSpace(position);
                break;
            }
        }
    };
}
