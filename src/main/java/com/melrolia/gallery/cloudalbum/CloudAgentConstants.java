/*
 * Integer status codes for cloud operations: 0 means success, and the others name failures or
 * in-progress states such as uploading, cancelled transfers, login problems and a pending file
 * listing.
 */
package com.melrolia.gallery.cloudalbum;

public class CloudAgentConstants {
	public static final int FAIL = 1;
	public static final int SUCCESS = 0;
	public static final int FILENOTFOND = 2;
	public static final int CONNECTFAIL = 3;
	public static final int FILEISNOTSUPPORTTHUMNAIL = 4;
	public static final int THEFILEISNOTPRESENTONSERVER = 5;
	public static final int CLOUD_DOWNLOADING = 6;
	public static final int CLOUD_UPLOADING = 7;
	public static final int CLOUD_DOWNLOAD_CANCEL = 8;
	public static final int CLOUD_UPLOAD_CANCEL = 9;
	public static final int NOLOGINININFO = 10;
	public static final int LOGINFAIL = 11;
	public static final int WAITLISTFILES = 12;

}
