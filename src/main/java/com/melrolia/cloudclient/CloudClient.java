/*
 * Reads cloud file and folder records from content-provider tables and returns them as FolderInfo
 * lists or as raw Cursors. Each server has its own table, reached through CloudServer.getDBUri(),
 * and the server list comes from CloudManager.getInstance().getAvailableServer(). The
 * list-building methods walk the cursor once, copy the columns into FolderInfo, and close the
 * cursor themselves. Methods that return a Cursor leave closing it to the caller. isExistDCIMdir
 * and getDBUsernamePasswordToken return nothing and instead write their results into the
 * CloudServer objects they are given.
 */
package com.melrolia.cloudclient;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.melrolia.gallery.cloudalbum.CloudManager;

import java.util.ArrayList;
import java.util.List;

public class CloudClient {
	public static final String CLOUDSERVER_BAIDU = "Baidu";
	public static final String CLOUDSERVER_SUGARSYNC = "SugarSync";
	public static final int FOLDER_TYPE_FOLDER = 1;
	public static final int FOLDER_TYPE_FILE = 2;
	public static final int FOLDER_TYPE_USERINFO = 3;
	public static final int FILTER_IMAGE = 1;
	public static final int FILTER_VIDEO = 2;
	public static final int FILTER_MUSIC = 3;
	public static final int FILTER_APK = 4;
	private static final String TAG = "CloudClient";

	/**
	 * Collects every folder-type row (type 1) from every available server, tagging each with that
	 * server's getIntID. Returns an empty list when no servers are available or none have folders.
	 */
	public static List<FolderInfo> ListRootFolderfromDB(Context context) {

		List<FolderInfo> data = new ArrayList<FolderInfo>();
		CloudStoreInfo.CloudServer tempSvr;
		int Rid, displaynameid, sizeid, filetypeid, mimetypeid, fullpathId;
		final List<CloudStoreInfo.CloudServer> tmpList = CloudManager.getInstance().getAvailableServer();
		for (int k = 0; k < tmpList.size(); k++) {
			tempSvr = tmpList.get(k);
			Log.d(TAG, " ListRootFolderfromDB " + tempSvr.getAppId());
			String selection = "(Folder_File_Type =?)";
			// Only SugarCloudServer tables get the extra filter, which gives "(Folder_File_Type
			// =?) AND (Parents_id!=0)" and drops rows whose parent id is 0.
			if (tempSvr instanceof CloudStoreInfo.SugarCloudServer) {
				selection += " AND (" + "Parents_id" + "!=" + 0 + ")";
			}
			Cursor cursor = context.getContentResolver().query(tempSvr.getDBUri(), CloudStoreInfo.Account_Context_Projection, selection,
					new String[] { Long.toString(FOLDER_TYPE_FOLDER) }, null);
			// A server whose query returns no cursor is skipped, and the others are still read.
			if (cursor == null) continue;
			if (cursor.getCount() > 0) {
				displaynameid = cursor.getColumnIndex(CloudStoreInfo.AccountContextInfoColumns.DISPLAYNAME);
				sizeid = cursor.getColumnIndex(CloudStoreInfo.AccountContextInfoColumns.SIZE);
				filetypeid = cursor.getColumnIndex(CloudStoreInfo.AccountContextInfoColumns.FOLDER_FILE_TYPE);
				mimetypeid = cursor.getColumnIndex(CloudStoreInfo.AccountContextInfoColumns.MEDIATYPE);
				Rid = cursor.getColumnIndex(CloudStoreInfo.ID);
				fullpathId = cursor.getColumnIndex(CloudStoreInfo.AccountContextInfoColumns.FULLPATH);
				Log.d(TAG, " ListRootFolderfromDB cursor.getCount()=" + cursor.getCount() + " Rid=" + Rid);
				// moveToFirst must come before the loop, which reads exactly getCount rows and
				// advances with moveToNext after each one.
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					FolderInfo info = new FolderInfo();
					info.recordid = cursor.getInt(Rid);
					info.name = cursor.getString(displaynameid);
					info.size = cursor.getInt(sizeid);
					info.type = cursor.getInt(filetypeid);
					info.mimetype = cursor.getString(mimetypeid);
					info.strFullPathName = cursor.getString(fullpathId);
					// ServerId is set only here; the other list methods leave it at 0.
					info.ServerId = tempSvr.getIntID();
					data.add(info);
					Log.d(TAG, " ListRootFolderfromDB cursor.getCount()=" + cursor.getCount() + " info=" + info);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return data;
	}

	/**
	 * Runs two queries. The first finds the _id of the row whose fullPath equals the folder name.
	 * The second lists the rows whose Parents_id equals that id, sorted by strSort.
	 */
	public static List<FolderInfo> ListFolderfromDB(Context context, Uri uri, String strFolderName, String strSort) {

		List<FolderInfo> data = new ArrayList<FolderInfo>();
		int Rid, displaynameid, sizeid, filetypeid, mimetypeid, fullnameid, time;
		int recordId = 0;
		Log.d(TAG, " 00 String=" + strFolderName);
		// Strips one trailing slash, so that "/Baidu/apps/" (length 12, last slash at index 11)
		// becomes "/Baidu/apps" and matches the stored fullPath.
		if (strFolderName.length() - 1 == strFolderName.lastIndexOf('/')) {
			strFolderName = strFolderName.substring(0, strFolderName.lastIndexOf('/'));
			Log.d(TAG, " 11 String=" + strFolderName);
		}
		Cursor cursor = context.getContentResolver().query(uri, CloudStoreInfo.Account_Context_Projection,
				"(fullPath =?) ", new String[] { strFolderName }, null);

		Rid = cursor.getColumnIndex(CloudStoreInfo.ID);
		Log.d(TAG, " 22 cursor.getCount()=" + cursor.getCount() + " Rid=" + Rid);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			// Only the first matching row's id is used. If nothing matches, recordId stays 0 and
			// the second query lists rows with Parents_id 0.
			recordId = cursor.getInt(Rid);
		}
		Log.d(TAG, " 22 cursor.getCount()=" + cursor.getCount() + " recordId=" + recordId);
		cursor.close();
		cursor = context.getContentResolver().query(uri, CloudStoreInfo.Account_Context_Projection, "(Parents_id =?)",
				new String[] { Long.toString(recordId) }, strSort);
		if (cursor.getCount() > 0) {
			displaynameid = cursor.getColumnIndex(CloudStoreInfo.AccountContextInfoColumns.DISPLAYNAME);
			sizeid = cursor.getColumnIndex(CloudStoreInfo.AccountContextInfoColumns.SIZE);
			filetypeid = cursor.getColumnIndex(CloudStoreInfo.AccountContextInfoColumns.FOLDER_FILE_TYPE);
			mimetypeid = cursor.getColumnIndex(CloudStoreInfo.AccountContextInfoColumns.MEDIATYPE);
			fullnameid = cursor.getColumnIndex(CloudStoreInfo.AccountContextInfoColumns.FULLPATH);
			time = cursor.getColumnIndex(CloudStoreInfo.AccountContextInfoColumns.LASTMODIFIED);
			Rid = cursor.getColumnIndex(CloudStoreInfo.ID);

			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				FolderInfo info = new FolderInfo();
				info.recordid = cursor.getInt(Rid);
				info.name = cursor.getString(displaynameid);
				info.size = cursor.getInt(sizeid);
				info.type = cursor.getInt(filetypeid);
				info.mimetype = cursor.getString(mimetypeid);
				info.strFullPathName = cursor.getString(fullnameid);
				info.strLastModifyTime = cursor.getString(time);
				data.add(info);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return data;
	}

	/**
	 * Returns image rows anywhere below the folder, closing nothing. For "/DCIM/" the name is
	 * trimmed to "/DCIM" and the pattern becomes "/DCIM/%", which also matches files in nested
	 * subfolders because % spans slashes.
	 */
	public static Cursor ListFileFromFolder(Context context, Uri uri, String strFolderName, String strSort) {

		Log.d(TAG, " 00 String=" + strFolderName);
		String fullname = strFolderName;
		if (strFolderName.length() - 1 == strFolderName.lastIndexOf('/')) {
			fullname = strFolderName.substring(0, strFolderName.lastIndexOf('/'));
			Log.d(TAG, " 11 String=" + fullname);
		}
		List<FolderInfo> data = new ArrayList<FolderInfo>();
		Cursor cursor = context.getContentResolver().query(uri, CloudStoreInfo.Account_Context_Projection,
				"(fullPath like ?) AND " + "MediaType" + " LIKE " + "'" + "image/%" + "'", new String[] { fullname + "/%" }, null);

		return cursor;
	}

	/**
	 * Queries the given server's table. It yields a row only when that record's MediaType starts
	 * with "image/".
	 */
	public static Cursor getDetailInfoById(Context context, Uri uri, String strID) {

		String selection = "(_id = ?)";
		// The returned cursor, possibly empty, belongs to the caller and must be closed there.
		Cursor cursor = context.getContentResolver().query(uri, CloudStoreInfo.Account_Context_Projection,
				(selection + " AND " + "MediaType" + " LIKE " + "'" + "image/%" + "'"), new String[] { strID }, null);

		return cursor;
	}

	/**
	 * Unlike the other methods, this one is an instance method. It fetches every file row (type 2)
	 * and filters in Java, comparing the lower-cased MIME type or name and the lower-cased
	 * root-path prefix. For example, fullPath "/Baidu/APPS/a.jpg" with MIME "image/jpeg" passes
	 * FILTER_IMAGE when the root is "/baidu/apps". Any other filter_type gives an empty list.
	 */
	public List<FolderInfo> ListMimeTypeFilterfromDB(Context context, Uri uri, int filter_type, String strCloudRootPath, String strSort) {

		List<FolderInfo> data = new ArrayList<FolderInfo>();
		int Rid, displaynameid, sizeid, filetypeid, mimetypeid, fullnameid, time;
		Cursor cursor = context.getContentResolver().query(uri, CloudStoreInfo.Account_Context_Projection,
				"(Folder_File_Type =?)", new String[] { Long.toString(FOLDER_TYPE_FILE) }, strSort);

		Log.d(TAG, " 22 cursor.getCount()=" + cursor.getCount());
		if (cursor.getCount() > 0) {
			displaynameid = cursor.getColumnIndex(CloudStoreInfo.AccountContextInfoColumns.DISPLAYNAME);
			sizeid = cursor.getColumnIndex(CloudStoreInfo.AccountContextInfoColumns.SIZE);
			filetypeid = cursor.getColumnIndex(CloudStoreInfo.AccountContextInfoColumns.FOLDER_FILE_TYPE);
			mimetypeid = cursor.getColumnIndex(CloudStoreInfo.AccountContextInfoColumns.MEDIATYPE);
			fullnameid = cursor.getColumnIndex(CloudStoreInfo.AccountContextInfoColumns.FULLPATH);
			time = cursor.getColumnIndex(CloudStoreInfo.AccountContextInfoColumns.LASTMODIFIED);
			Rid = cursor.getColumnIndex(CloudStoreInfo.ID);
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				FolderInfo info = new FolderInfo();
				info.recordid = cursor.getInt(Rid);
				info.name = cursor.getString(displaynameid);
				info.size = cursor.getInt(sizeid);
				info.type = cursor.getInt(filetypeid);
				info.mimetype = cursor.getString(mimetypeid);
				info.strFullPathName = cursor.getString(fullnameid);
				info.strLastModifyTime = cursor.getString(time);
				// 过滤MIME类型
				String mime = info.mimetype.toLowerCase();
				// 文件名也参与过滤：处理带后缀的文件。
				String disName = info.name.toLowerCase();
				String fullpath = info.strFullPathName.toLowerCase();

				switch (filter_type) {
				case FILTER_IMAGE:
					if (mime.startsWith("image/") && (fullpath.startsWith(strCloudRootPath.toLowerCase()))) {
						Log.d(TAG, " ListFolderfromDB cursor.getCount()=" + cursor.getCount() + " info=" + info);
						data.add(info);
					}
					break;
				case FILTER_VIDEO:
					if (mime.startsWith("video/") && (fullpath.startsWith(strCloudRootPath.toLowerCase()))) {
						Log.d(TAG, " ListFolderfromDB cursor.getCount()=" + cursor.getCount() + " info=" + info);
						data.add(info);
					}
					break;
				case FILTER_MUSIC:
					if (mime.startsWith("audio/") && (fullpath.startsWith(strCloudRootPath.toLowerCase()))) {
						Log.d(TAG, " ListFolderfromDB cursor.getCount()=" + cursor.getCount() + " info=" + info);
						data.add(info);
					}
					break;
				case FILTER_APK:
					// The APK case tests the display-name suffix, not the MIME type.
					if (disName.endsWith(".apk") && (fullpath.startsWith(strCloudRootPath.toLowerCase()))) {
						Log.d(TAG, " ListFolderfromDB cursor.getCount()=" + cursor.getCount() + " info=" + info);
						data.add(info);
					}
					break;
				default:
					break;
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
		return data;
	}

	/**
	 * Unlike the list version, this filters in the provider query and applies no root-path check.
	 * It returns null for a null context, uses the default projection when ColumnName is null, and
	 * leaves the selection empty for an unknown filter_type. The caller closes the cursor.
	 */
	public static Cursor ListMimeTypeFilterfromDBCursor(Context context, Uri uri, int filter_type, String strSort,
			String[] ColumnName) {
		if (context == null) {
			return null;
		}
		String selection = "";
		switch (filter_type) {
		case FILTER_IMAGE:
			selection = "MediaType LIKE 'image/%'";
			break;
		case FILTER_VIDEO:
			selection = "MediaType LIKE 'video/%'";
			break;
		case FILTER_MUSIC:
			selection = "MediaType LIKE 'audio/%'";
			break;
		case FILTER_APK:
			// The 2 here is the FOLDER_TYPE_FILE value, written as a literal, so folders named
			// like "*.apk" are excluded.
			selection = "Folder_File_Type = 2 AND DisplayName LIKE '%.apk'";
			break;
		default:
			break;
		}
		Cursor cursor = context.getContentResolver().query(uri,
				ColumnName == null ? CloudStoreInfo.Account_Context_Projection : ColumnName, selection, null, strSort);
		return cursor;
	}

	/**
	 * Sets existDCIMdir on each available server: true only when that server's table has a folder
	 * row whose DisplayName is exactly "DCIM" at any depth, and false when there is none or the
	 * query returns null.
	 */
	public static void isExistDCIMdir(Context context) {

		CloudStoreInfo.CloudServer tempSvr;
		final List<CloudStoreInfo.CloudServer> tmpList = CloudManager.getInstance().getAvailableServer();
		for (int k = 0; k < tmpList.size(); k++) {
			tempSvr = tmpList.get(k);
			Cursor cursor = context.getContentResolver().query(tempSvr.getDBUri(), CloudStoreInfo.Account_Context_Projection,
					"(Folder_File_Type =?) AND DisplayName = 'DCIM'", new String[] { Long.toString(FOLDER_TYPE_FOLDER) }, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					tempSvr.existDCIMdir = true;
				} else {
					tempSvr.existDCIMdir = false;
				}
				cursor.close();
			} else {
				tempSvr.existDCIMdir = false;
			}
		}
	}

	/**
	 * Finds the account row whose CloudServerName equals srv.getMark() and passes the UserName of
	 * its first row to setAccount. The other projected columns are not read. With a null context
	 * or no matching row, srv is left unchanged, and the finally block always closes any cursor
	 * opened.
	 */
	public static void getDBUsernamePasswordToken(Context context, CloudStoreInfo.CloudServer srv) {
		Cursor cursor = null;
		Uri uri = CloudStoreInfo.AccountInfoColumns.ACCOUNT_URI;
		try {
			if (context != null) {
				cursor = context.getContentResolver().query(uri, CloudStoreInfo.Account_Projection, "(CloudServerName =?)",
						new String[] { srv.getMark() }, null);
				if (cursor != null && cursor.getCount() > 0) {

					cursor.moveToFirst();
					int useid;
					useid = cursor.getColumnIndex(CloudStoreInfo.AccountInfoColumns.USERNAME);
					srv.setAccount(cursor.getString(useid));
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
}
