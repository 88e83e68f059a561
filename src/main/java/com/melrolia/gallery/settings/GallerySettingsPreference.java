/*
 * Reads and writes the gallery's settings in one private SharedPreferences file, with a getter and
 * a setter for each setting. Every setter commits at once. The auto-sync flag is stored per
 * account, under a key made from a prefix and the account name. The preview albums are stored as
 * one comma-joined string of integers. An instance holds nothing but the preferences handle, so
 * any number of them see the same values.
 */
package com.melrolia.gallery.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.melrolia.gallery.data.Path;

import java.util.ArrayList;

/**
 * The gallery settings, kept in SharedPreferences.
 */
public class GallerySettingsPreference {
    private static final String PREF_NAME = "gallery_settings";
    private static final String KEY_DOWNLOAD_PATH = "download_path";
    private static final String KEY_ONLY_WIFI_AUTO_SYNC = "only_wifi_auto_sync";
    private static final String KEY_AUTO_SYNC_PREFIX = "auto_sync_";
    private static final String KEY_PREVIEW_ALBUMS = "preview_albums";

    private final SharedPreferences mPrefs;

    private GallerySettingsPreference(Context context) {
        // The application context keeps the wrapper from holding on to a shorter-lived context
        // that a caller passed in.
        mPrefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // The framework keeps one SharedPreferences per name, so each caller may take a new wrapper.
    public static GallerySettingsPreference getInstance(Context context) {
        return new GallerySettingsPreference(context);
    }

    public String getDownloadPath() {
        // When nothing has been stored, the default is the segment of the default download album's
        // path.
        return mPrefs.getString(KEY_DOWNLOAD_PATH, Path.DEFAULT_DOWNLOAD_ALBUM.getmSegment());
    }

    public void setDownloadPath(String path) {
        // commit() blocks the caller until the value is written to storage.
        mPrefs.edit().putString(KEY_DOWNLOAD_PATH, path).commit();
    }

    public boolean getOnlyWifiAutoSync() {
        return mPrefs.getBoolean(KEY_ONLY_WIFI_AUTO_SYNC, false);
    }

    public void setOnlyWifiAutoSync(boolean onlyWifi) {
        mPrefs.edit().putBoolean(KEY_ONLY_WIFI_AUTO_SYNC, onlyWifi).commit();
    }

    public boolean getAutoSync(String accountName) {
        // An account that was never set counts as auto-syncing. The key is the prefix plus the
        // name: account "work" uses "auto_sync_work".
        return mPrefs.getBoolean(KEY_AUTO_SYNC_PREFIX + accountName, true);
    }

    public void setAutoSync(String accountName, boolean autoSync) {
        mPrefs.edit().putBoolean(KEY_AUTO_SYNC_PREFIX + accountName, autoSync).commit();
    }

    /** The bucket ids of the preview albums, in the order they were chosen; empty when none. */
    public ArrayList<Integer> getPreviewAlbumsList() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        String value = mPrefs.getString(KEY_PREVIEW_ALBUMS, "");
        // For "3,17" this gives [3, 17]. An unset or empty value splits into one empty string,
        // which is skipped, so the list comes back empty. A non-numeric entry makes
        // Integer.valueOf throw NumberFormatException.
        for (String id : value.split(",")) {
            if (!id.isEmpty()) {
                list.add(Integer.valueOf(id));
            }
        }
        return list;
    }

    public void setPreviewAlbumsList(ArrayList<Integer> list) {
        StringBuilder builder = new StringBuilder();
        // A null list stores the empty string, so it reads back as an empty list, the same as an
        // empty list would.
        if (list != null) {
            for (Integer id : list) {
                // A comma goes only between ids, so [3, 17] is stored as "3,17".
                if (builder.length() > 0) builder.append(',');
                builder.append(id);
            }
        }
        mPrefs.edit().putString(KEY_PREVIEW_ALBUMS, builder.toString()).commit();
    }
}
