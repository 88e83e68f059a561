/*
 * Contract for the cloud-agent content provider: the authority, table and column names,
 * projections, and URIs for the account, download/upload manager and per-server content tables.
 * CloudServer gives defaults (0, null, visible) that the two inner subclasses override with each
 * server's id, icon, mark, app id, root directory and table URI. One instance of each subclass
 * sits in the static cloudServers array. CloudClient uses getDBUri, getIntID and getMark to query
 * and tag rows, and writes back existDCIMdir and Account.
 */
package com.melrolia.cloudclient;

import android.content.Context;
import android.net.Uri;

import com.melrolia.gallery.R;
import com.melrolia.gallery.ui.ResourceTexture;

public class CloudStoreInfo {

    /**
     * An instance is needed as the enclosing object for the inner CloudServer subclasses built
     * below.
     */
    CloudStoreInfo() {
    }

    public static final String AUTHORITY = "com.melrolia.cloudagent.provider.cloudagent";
    public static final String ID = "_id";
    public static final String DEFAULT_SORT_ORDER = "displayName";
    /**
     * Returned by getIntID and copied into FolderInfo.ServerId by
     * CloudClient.ListRootFolderfromDB.
     */
    public static final int CLOUDSERVER_ID_SUGARSYNC = 1;
    public static final int CLOUDSERVER_ID_BAIDU = 2;
    public static final int DATABASE_VERSION = 1;
    private static final String TAG = "CloudStoreInfo";

    /**
     * CloudClient looks columns up with getColumnIndex, so the order of this array does not matter
     * there.
     */
    public static final String[] Account_Projection = {CloudStoreInfo.ID,
            CloudStoreInfo.AccountInfoColumns.DISPLAY_NAME, CloudStoreInfo.AccountInfoColumns.USERNAME,
            CloudStoreInfo.AccountInfoColumns.PASSWORD, CloudStoreInfo.AccountInfoColumns.CLOUDSERVERNAME,
            CloudStoreInfo.AccountInfoColumns.REFRESHTOKEN, CloudStoreInfo.AccountInfoColumns.ACCESSTOKEN,};

    /**
     * Every CloudClient query on the content tables uses this projection unless a caller passes
     * its own columns.
     */
    public static final String[] Account_Context_Projection = {CloudStoreInfo.ID,
            CloudStoreInfo.AccountContextInfoColumns.CLOUDSERVER, CloudStoreInfo.AccountContextInfoColumns.ACCOUNT_ID,
            CloudStoreInfo.AccountContextInfoColumns.FULLPATH, CloudStoreInfo.AccountContextInfoColumns.FOLDER_FILE_TYPE,
            CloudStoreInfo.AccountContextInfoColumns.PARENTS_ID, CloudStoreInfo.AccountContextInfoColumns.DISPLAYNAME,
            CloudStoreInfo.AccountContextInfoColumns.DSID, CloudStoreInfo.AccountContextInfoColumns.TIMECREARTED,
            CloudStoreInfo.AccountContextInfoColumns.COLLECTIONS, CloudStoreInfo.AccountContextInfoColumns.FILES,
            CloudStoreInfo.AccountContextInfoColumns.CONTENTS,
            CloudStoreInfo.AccountContextInfoColumns.SHARING_ENABLE, CloudStoreInfo.AccountContextInfoColumns.REF,
            CloudStoreInfo.AccountContextInfoColumns.SIZE,
            CloudStoreInfo.AccountContextInfoColumns.LASTMODIFIED,
            CloudStoreInfo.AccountContextInfoColumns.MEDIATYPE,
            CloudStoreInfo.AccountContextInfoColumns.PRESENTONSERVER,
            CloudStoreInfo.AccountContextInfoColumns.FILEDATA,
            CloudStoreInfo.AccountContextInfoColumns.LOCALFILEPATH,
            CloudStoreInfo.AccountContextInfoColumns.THUMBNAILFILEPATH,};

    /**
     * Must be declared before cloudServers, because static fields are set in textual order.
     * Swapped, info would still be null when "info.new" runs, and class initialization would fail
     * with a NullPointerException.
     */
    private static CloudStoreInfo info = new CloudStoreInfo();
    public static CloudServer[] cloudServers = { info.new BaiduCloudServer(), info.new SugarCloudServer() };

    public interface AccountInfoColumns {
        public static final Uri ACCOUNT_URI = Uri.parse("content://" + CloudStoreInfo.AUTHORITY + "/account");
        public static final String USERNAME = "UserName";
        public static final String PASSWORD = "Password";
        public static final String CLOUDSERVERNAME = "CloudServerName";
        public static final String REFRESHTOKEN = "Refreshtoken";
        public static final String ACCESSTOKEN = "Accesstoken";
        public static final String DISPLAY_NAME = "DisplayName";
        public static final String TABLE_NAME = "CloudStorageAccount";
    }

    public interface ManagerDLandULColumns {
        public static final Uri ManagerDL_URI = Uri.parse("content://" + CloudStoreInfo.AUTHORITY + "/managerdl");
        public static final Uri ManagerUL_URI = Uri.parse("content://" + CloudStoreInfo.AUTHORITY + "/managerul");
        public static final String STATUS = "Status";
        public static final String SOURCEPATH = "Source_Path";
        public static final String MIMETYPE = "MimeType";
        public static final String TARGETPATH = "Target_Path";
        public static final String LOCALFILEPATH = "localfilepath";
        public static final String CLOUDSERVERNAME = "CloudServerName";
        public static final String ERRORMSG = "errorMsg";
        public static final String TABLE_NAME_DL = "ManagerCloudDownload";
        public static final String TABLE_NAME_UL = "ManagerCloudUpload";
    }

    public interface AccountContextInfoColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + CloudStoreInfo.AUTHORITY + "/content");
        /**
         * Same string as SUGARSYNC_CONTENT and as the uri field in SugarCloudServer; the Baidu
         * URIs match in the same way.
         */
        public static final Uri SUGARSYNC_CONTENT_URI = Uri.parse("content://" + CloudStoreInfo.AUTHORITY + "/content/SugarSync");
        public static final Uri BAIDU_CONTENT_URI = Uri.parse("content://" + CloudStoreInfo.AUTHORITY + "/content/Baidu");
        public static final String TABLE_NAME_BAIDU = "CloudStorageContext_Baidu";
        public static final String TABLE_NAME_SUGARSYNC = "CloudStorageContext_SugarSync";
        public static final String SUGARSYNC_CONTENT = "content://" + CloudStoreInfo.AUTHORITY + "/content/SugarSync";
        public static final String BAIDU_CONTENT = "content://" + CloudStoreInfo.AUTHORITY + "/content/Baidu";
        public static final String CLOUDSERVER = "CloudServer";
        public static final String ACCOUNT_ID = "Account_id";
        public static final String FULLPATH = "fullPath";
        public static final String FOLDER_FILE_TYPE = "Folder_File_Type";
        public static final String PARENTS_ID = "Parents_id";
        public static final String DISPLAYNAME = "DisplayName";
        public static final String DSID = "dsid";
        public static final String TIMECREARTED = "TimeCreated";
        public static final String COLLECTIONS = "Collections";
        public static final String FILES = "Files";
        public static final String CONTENTS = "Contents";
        public static final String SHARING_ENABLE = "Sharing_Enabled";
        public static final String REF = "Ref";
        public static final String SIZE = "Size";
        public static final String LASTMODIFIED = "LastModified";
        public static final String MEDIATYPE = "MediaType";
        public static final String PRESENTONSERVER = "PresentOnServer";
        public static final String FILEDATA = "FileData";
        public static final String LOCALFILEPATH = "localfilepath";
        public static final String THUMBNAILFILEPATH = "thumbnailfilepath";
    }

    /**
     * Only getMark is abstract. A subclass that does not override getDBUri returns null, and that
     * null would go straight into ContentResolver.query.
     */
    public abstract class CloudServer {
        /**
         * Written by CloudClient.isExistDCIMdir; false until that runs.
         */
        public boolean existDCIMdir = false;
        protected boolean mVisible = true;
        public Object obj;
        /**
         * Filled from the account table's UserName column by
         * CloudClient.getDBUsernamePasswordToken.
         */
        public String Account;

        public int getIntID() {
            return 0;
        }

        public ResourceTexture getIconTexture(Context ctx) {
            return null;
        }

        public int getIconID() {
            return 0;
        }

        public abstract String getMark();

        public String getAppId() {
            return null;
        }

        public int getDisplayname() {
            return 0;
        }

        public String getRootDir() {
            return null;
        }

        public Uri getDBUri() {
            return null;
        }

        public boolean getVisible() {
            return mVisible;
        }

        public void setVisible(boolean visible) {
            mVisible = visible;
        }

        public String getAccount() {
            return Account;
        }

        public void setAccount(String s) {
            Account = s;
        }
    }

    public class BaiduCloudServer extends CloudServer {
        @Override
        public int getIntID() {
            return CLOUDSERVER_ID_BAIDU;
        }

        @Override
        public ResourceTexture getIconTexture(Context ctx) {
            return new ResourceTexture(ctx, R.drawable.ic_baiducloud);
        }

        @Override
        public int getIconID() {
            return R.drawable.ic_baiducloud;
        }

        @Override
        public String getMark() {
            // Matches CloudClient.CLOUDSERVER_BAIDU and is used as the CloudServerName key when
            // looking up the account row.
            return "Baidu";
        }

        @Override
        public String getAppId() {
            return "com.melrolia.gallery.Cloudengine.Baidu";
        }

        @Override
        public int getDisplayname() {
            return R.string.spinner_baidu;

        }

        @Override
        public String getRootDir() {
            return "/Baidu/apps/Contacts_App";
        }

        /**
         * Each instance parses its own Uri, and it equals
         * AccountContextInfoColumns.BAIDU_CONTENT_URI.
         */
        public Uri uri = Uri.parse("content://" + CloudStoreInfo.AUTHORITY + "/content/Baidu");

        @Override
        public Uri getDBUri() {
            return uri;
        }

    }

    /**
     * CloudClient.ListRootFolderfromDB tests for this class with instanceof to exclude rows whose
     * Parents_id is 0.
     */
    public class SugarCloudServer extends CloudServer {
        @Override
        public int getIntID() {
            return CLOUDSERVER_ID_SUGARSYNC;
        }

        /**
         * Package-visible and not final, so code in the same package can change what getAppId
         * returns.
         */
        String appid = "com.melrolia.gallery.Cloudengine.SugarSync";

        @Override
        public ResourceTexture getIconTexture(Context ctx) {
            return new ResourceTexture(ctx, R.drawable.ic_sugarsync);
        }

        @Override
        public int getIconID() {
            return R.drawable.ic_sugarsync;
        }

        @Override
        public String getMark() {
            return "SugarSync";
        }

        @Override
        public String getAppId() {
            return appid;
        }

        @Override
        public int getDisplayname() {
            return R.string.spinner_sugarsync;

        }

        @Override
        public String getRootDir() {
            return "/SugarSync/magicBriefcase";
        }

        public Uri uri = Uri.parse("content://" + CloudStoreInfo.AUTHORITY + "/content/SugarSync");

        @Override
        public Uri getDBUri() {
            return uri;
        }
    }
}
