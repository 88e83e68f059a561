/*
 * Defines the contract for a cloud storage backend: a login check, uploads and downloads with an
 * optional progress listener, listings, quota, deletion, thumbnails, album creation, renaming and
 * the root path prefix. Most results come back in small holder classes that pair an int mResponse
 * status with a payload such as a file list, a map or a FileInfo. Downloads and deletions return
 * the int status directly. ErrorCode collects the named status values, with SUCCESS as 0.
 */
package com.melrolia.gallery.cloudalbum;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class CloudOperater {
    /**
     * Passed to the transfer overloads so a caller receives total and done byte counts and answers
     * through toContinue whether the transfer should go on.
     */
    public static interface ProgressListener {
        public void onProgress(long total, long done);
        public boolean toContinue();
    }

    /**
     * Status values 0 to 14; each constant has a distinct value.
     */
    public static class ErrorCode {
        public static final int SUCCESS = 0;
        public static final int FAIL = 1;
        public static final int FILENOTFOND = 2;
        public static final int CONNECTFAIL = 3;
        public static final int FILEISNOTSUPPORTTHUMNAIL = 4;
        public static final int THEFILEISNOTPRESENTONSERVER = 5;
        public static final int CLOUD_DOWNLOADING = 6;
        public static final int CLOUD_UPLOADING = 7;
        public static final int CLOUD_DOWNLOAD_CANCEL = 8;
        public static final int CLOUD_UPLOAD_CANCEL = 9;
        /** 在未登录帐号时，点击云同步，反馈码 */
        public static final int NOLOGINININFO = 10;
        /** 登录失败，反馈码 */
        public static final int LOGINFAIL =  11;
        /** 等待上传/下载列表文件 ，反馈码 */
        public static final int WAITLISTFILES = 12;
        /** 人工干预，存储空间不足 ，反馈码 */
        public static final int STORAGEERROR = 13;
        /** 用户中途取消 */
        public static final int USERCANCEL = 14;
    }

    /**
     * Total and used storage as reported by the backend.
     */
    public static class Quota {
        public long mTotal;
        public long mUsed;
    }

    public static class QuotaResponse {
        public int mResponse;
        public Quota mQuota;

        public QuotaResponse () {
            // The constructor creates the Quota, so mQuota is non-null on a new response and an
            // implementation only needs to fill in its fields.
            mQuota = new Quota();
        }
    }

    /**
     * Pairs a status with the decoded thumbnail bitmap.
     */
    public static class ThumbnailResponse {
        public int mResponse;
        public Bitmap mThumnail;
    }

    /**
     * Describes one remote entry: its remote path, directory flags, create and modify times and
     * size, plus local key, id and cache paths for its thumbnail, micro thumbnail and full image.
     */
    public static class FileInfo {
        public String mLocalKey;
        public int  mLocalID;
        public String mPath;
        public boolean mIsDir;
        public boolean mHaveSubFolder;
        public long mCreateTime;
        public long mModifyTime;
        public long mSize;
        public String mLocalThumbPath;
        public String mLocalMicroThumbPath;
        public String mLocalFullImgPath;
    }

    /**
     * Returned by uploads, album creation and rename; it carries a status, a message and the
     * FileInfo of the resulting entry.
     */
    public static class UploadFileResponse {
        public int mResponse;
        public String message;
        public FileInfo mFileInfo;
    }

    /**
     * Result of list: a status and the entries found under the given path.
     */
    public static class ListResponse {
        public int mResponse;
        public ArrayList<FileInfo> mFileList;
    }

    /**
     * Result of listHash: a status and the entries kept in a map with String keys.
     */
    public static class HashResponse {
        public int mResponse;
        public HashMap<String, FileInfo> mRemoteHash;
    }

    /**
     * Same fields as HashResponse; it is the result type of listHashWithParent.
     */
    public static class HashResponseWithParent {
        public int mResponse;
        public HashMap<String, FileInfo> mRemoteHash;
    }

    /**
    * check if it has logined to cloud server
    */
    public abstract boolean haveLogin();

    /*
    * upload file, note, remote path is FULL FILE PATH
    */
    public abstract UploadFileResponse uploadFile(String localPath, String remotePath);

    /**
     * Same as the two-argument upload, but reports progress through progressListener.
     */
    public abstract UploadFileResponse uploadFile(String localPath,
            String remotePath, ProgressListener progressListener);

    /*
     * download file, note, remote path is FULL FILE PATH
     */
    public abstract int downloadFile(String remotePath, String localPath);

    /**
     * Same as the two-argument download, but reports progress through progressListener; it returns
     * a status code.
     */
    public abstract int downloadFile(String remotePath, String localPath,
            ProgressListener progressListener);

    /**
     * Lists the entries under path, with the order chosen by sortMode and sortType.
     */
    public abstract ListResponse list(String path, String sortMode, String sortType);

    public abstract HashResponse listHash(String path, String sortMode, String sortType);

    public abstract HashResponseWithParent listHashWithParent(String path,
            String sortMode, String sortType);

    public abstract QuotaResponse getQuota();

    //delete single one file
    public abstract int deleteFile(String fileName);

    /**
     * Deletes several remote files in one call and returns a single status code for all of them.
     */
    public abstract int deleteFiles(List<String> deleteArray);

    /**
     * Asks the backend for a thumbnail of remoteFile at the given width and height.
     */
    public abstract ThumbnailResponse getThumbnail(String remoteFile, int width,
            int height);

    /**
     * Creates an album by the specified path.
     *
     * @param albumPath
     *            the path of the album
     * @return the response holding the fileInfo of the album
     */
    public abstract UploadFileResponse createAlbum(String albumPath);

    //rename one cloud file, path and dstPath are full paths
    public abstract UploadFileResponse rename(String path, String dstPath);

    /**
     * Get the prefix of the cloud path
     */
    public abstract String getRootPath();
}
