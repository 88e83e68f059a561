/*
 * Public-field holder for one local file or folder: its paths, thumbnail paths, times, size, id
 * and directory flags, with no logic of its own.
 */
package com.melrolia.gallery.cloudalbum.data;

public class FileInfo {
    public String mLocalKey;
    public String mLocalMicroThumbPath;
    public String mLocalThumbPath;
    public String mLocalFullImgPath;
    public long mCreateTime;
    public long mModifyTime;
    public int mLocalID;
    public long mSize;
    public boolean mHaveSubFolder;
    public String mPath;
    public boolean mIsDir;
}
