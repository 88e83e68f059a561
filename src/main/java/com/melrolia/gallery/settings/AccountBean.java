/*
 * Holds one cloud account's state for the settings screen: name, app id, icon and name resources,
 * auto backup flag and space figures. Every field is read and written through plain getters and
 * setters with no checks.
 */
package com.melrolia.gallery.settings;

/**
 * One signed-in cloud account as the settings screen shows it: its server, auto backup flag and
 * the space it uses.
 */
public class AccountBean {
    private String mAccountName;
    private boolean mIsAutoBackup;
    private String mAppId;
    /**
     * AccountSetAdapter leaves the row's icon untouched when this is 0.
     */
    private int mIconId;
    private int mDisplayNameId;
    /**
     * Both space figures stay -1 until a value is set.
     */
    private long mUsedSpace = -1;
    private long mTotalSpace = -1;
    /**
     * Starts at the settings activity's wait status and is changed only through
     * setGetSpaceDataStatus.
     */
    private int mGetSpaceDataStatus = GallerySettingsActivity.GET_SRV_SPACE_DATA_STATUS_WAIT;

    public String getAccountName() {
        return mAccountName;
    }

    public void setAccountName(String name) {
        mAccountName = name;
    }

    public boolean getIsAutoBackup() {
        return mIsAutoBackup;
    }

    public void setIsAutoBackup(boolean isAutoBackup) {
        mIsAutoBackup = isAutoBackup;
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public int getIconId() {
        return mIconId;
    }

    public void setIconId(int iconId) {
        mIconId = iconId;
    }

    public int getDisplayNameId() {
        return mDisplayNameId;
    }

    public void setDisplayNameId(int displayNameId) {
        mDisplayNameId = displayNameId;
    }

    public long getUsedSpace() {
        return mUsedSpace;
    }

    public void setUsedSpace(long usedSpace) {
        mUsedSpace = usedSpace;
    }

    public long getTotalSpace() {
        return mTotalSpace;
    }

    public void setTotalSpace(long totalSpace) {
        mTotalSpace = totalSpace;
    }

    public int getGetSpaceDataStatus() {
        return mGetSpaceDataStatus;
    }

    public void setGetSpaceDataStatus(int status) {
        mGetSpaceDataStatus = status;
    }
}
