/*
 * Exposes five SQLite tables of a cloud album through one content provider, mapping each table
 * name under the contract authority to a match code that every CRUD method switches on to pick its
 * table. One helper, built in onCreate, supplies the database to every operation, so onCreate must
 * run before any of them. Observers are notified only on insert into the cloud image table and on
 * insert, update and delete in the all-images table. Inserting into the all-images table first
 * queries by sync key and becomes an update when that key is already stored.
 */
package com.melrolia.gallery.cloudalbum.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CloudAlbumProvider extends ContentProvider{

	private static final String TAG = "CloudAlbumProvider";
	
	/**
	 * Match codes only need to be distinct from each other and from UriMatcher.NO_MATCH, which
	 * unmatched URIs return and which sends every switch to its default branch.
	 */
	private static final int MATCHED_CLOUD_IMAGE_TABLE = 0;
	private static final int MATCHED_CLOUD_ALL_IMAGE_TABLE = 1;
	private static final int MATCHED_UPLOAD_TABLE = 2;
	private static final int MATCHED_DOWNLOAD_TABLE = 3;
	private static final int MATCHED_GEO_TABLE = 4;
	
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	static{
		sUriMatcher.addURI(CloudAlbumContract.authorities,
				CloudAlbumContract.CloudImages.TABLE_NAME, MATCHED_CLOUD_IMAGE_TABLE);
		sUriMatcher.addURI(CloudAlbumContract.authorities,
				CloudAlbumContract.CloudAllImages.TABLE_NAME, MATCHED_CLOUD_ALL_IMAGE_TABLE);
		sUriMatcher.addURI(CloudAlbumContract.authorities,
				CloudAlbumContract.UploadTable.TABLE_NAME, MATCHED_UPLOAD_TABLE);
		sUriMatcher.addURI(CloudAlbumContract.authorities,
				CloudAlbumContract.DownloadTable.TABLE_NAME, MATCHED_DOWNLOAD_TABLE);
		sUriMatcher.addURI(CloudAlbumContract.authorities,
				CloudAlbumContract.GeoTable.TABLE_NAME, MATCHED_GEO_TABLE);
	}
	
	/**
	 * Stays null until onCreate, so each CRUD method relies on onCreate having run first.
	 */
	private CloudAlbumHelper mDb = null;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDb.getWritableDatabase();
		int updateRet;
		switch(sUriMatcher.match(uri)){
		case MATCHED_CLOUD_IMAGE_TABLE:
			updateRet = db.delete(CloudAlbumContract.CloudImages.TABLE_NAME,
					selection, selectionArgs);
			break;
		case MATCHED_CLOUD_ALL_IMAGE_TABLE:
			updateRet = db.delete(CloudAlbumContract.CloudAllImages.TABLE_NAME,
					selection, selectionArgs);
			// Observers of the all-images base URI hear only about deletes that really removed
			// rows.
			if(updateRet > 0){
				getContext().getContentResolver().notifyChange(CloudAlbumContract.URI_ALL_BASE, null);
			}
			break;
		case MATCHED_UPLOAD_TABLE:
			updateRet = db.delete(CloudAlbumContract.UploadTable.TABLE_NAME, selection, selectionArgs);
			break;
		case MATCHED_DOWNLOAD_TABLE:
			updateRet = db.delete(CloudAlbumContract.DownloadTable.TABLE_NAME, selection, selectionArgs);
			break;
		case MATCHED_GEO_TABLE:
			updateRet = db.delete(CloudAlbumContract.GeoTable.TABLE_NAME, selection, selectionArgs);
			break;
		default:
			updateRet = -1;
		}
		return updateRet;
	}
	@Override
	public String getType(Uri uri) {
		return null;
	}
	
	/**
	 * Only the row count of this projection is read, so the chosen columns just keep the existence
	 * check small.
	 */
	private String[] ALL_IMAGE_PROJECTION = {
			CloudAlbumContract.CloudAllImages.COLUMN_SYNC_KEY,
			CloudAlbumContract.CloudAllImages.COLUMN_IS_FOLDER,
			CloudAlbumContract.CloudAllImages.COLUMN_SIZE,
			CloudAlbumContract.CloudAllImages.COLUMN_CLOUD_CREATE_DATE,
			CloudAlbumContract.CloudAllImages.COLUMN_CLOUD_MODIFY_DATE
	};

	private String ALL_IMAGE_SELECTION = CloudAlbumContract.CloudAllImages.COLUMN_SYNC_KEY + " = ?";

	/**
	 * Goes through this provider's own query, so uri must match the all-images table for the sync
	 * key selection to name a real column; the cursor is closed on both the found and not-found
	 * paths.
	 */
	private boolean haveSyncKey(Uri uri, String syncKey) {
		Cursor cur = query(uri, ALL_IMAGE_PROJECTION, ALL_IMAGE_SELECTION,
				new String[] {
					syncKey
				}, null);
		if (cur != null && cur.getCount() > 0) {
			cur.close();
			return true;
		}
		if (cur != null) {
			cur.close();
		}
		return false;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mDb.getWritableDatabase();
		long rowId;
		Uri tmpUri;
		switch(sUriMatcher.match(uri)){
		case MATCHED_CLOUD_IMAGE_TABLE:
			// SQLiteDatabase.insert returns -1 on failure, so the rowId > 0 test lets a failed
			// insert fall through to the SQLException below.
			rowId = db.insert(CloudAlbumContract.CloudImages.TABLE_NAME, null, values);
			if(rowId > 0){
				tmpUri = Uri.withAppendedPath(CloudAlbumContract.URI_BASE, Long.toString(rowId));
				getContext().getContentResolver().notifyChange(tmpUri, null);
				return tmpUri;
			}
			break;
		// On the update path the returned URI carries the id of the updated row.
		case MATCHED_CLOUD_ALL_IMAGE_TABLE:
			// Rows with an already known sync key are updated instead of inserted again
			String cloudSyncKey =  (String) values.get(CloudAlbumContract.CloudAllImages.COLUMN_SYNC_KEY);
			// Example: key "k" stored at id 7, update changes 1 row, longForQuery reads id 7 and
			// the result is URI_ALL_BASE/7; if update changes 0 rows, rowId is 0 and the exception
			// is thrown.
			if (haveSyncKey(uri, cloudSyncKey)) {
				rowId = update(uri, values, ALL_IMAGE_SELECTION,new String[] {
					cloudSyncKey 
				}) > 0 ? DatabaseUtils.longForQuery(db, "SELECT " + CloudAlbumContract.CloudAllImages.COLUMN_ID
						+ " FROM " + CloudAlbumContract.CloudAllImages.TABLE_NAME + " WHERE " + ALL_IMAGE_SELECTION,
						new String[] { cloudSyncKey }) : 0;
			} else {
				rowId = db.insert(CloudAlbumContract.CloudAllImages.TABLE_NAME, null, values);
			}
			if(rowId > 0){
				tmpUri = Uri.withAppendedPath(CloudAlbumContract.URI_ALL_BASE, Long.toString(rowId));
				// The base URI is notified instead of the row URI, and on the update path update
				// has already notified it once.
				getContext().getContentResolver().notifyChange(CloudAlbumContract.URI_ALL_BASE, null);
				return tmpUri;
			}
			break;
		case MATCHED_UPLOAD_TABLE:
			// Upload, download and geo inserts return the row URI without notifying any observer.
			rowId = db.insert(CloudAlbumContract.UploadTable.TABLE_NAME, null, values);
			if(rowId > 0){
				tmpUri = Uri.withAppendedPath(CloudAlbumContract.URI_UPLOAD_BASE, Long.toString(rowId));
				return tmpUri;
			}
			break;
		case MATCHED_DOWNLOAD_TABLE:
			rowId = db.insert(CloudAlbumContract.DownloadTable.TABLE_NAME, null, values);
			if(rowId > 0){
				tmpUri = Uri.withAppendedPath(CloudAlbumContract.URI_DOWNLOAD_BASE, Long.toString(rowId));
				return tmpUri;
			}
			break;
		case MATCHED_GEO_TABLE:
			rowId = db.insert(CloudAlbumContract.GeoTable.TABLE_NAME, null, values);
			if(rowId > 0){
				tmpUri = Uri.withAppendedPath(CloudAlbumContract.URI_GEO_BASE, Long.toString(rowId));
				return tmpUri;
			}
			break;
		default:
		}
		// Reached by an unmatched URI and by any matched insert or update path that yields no
		// positive row id.
		throw new SQLException("Failed to insert row into " );
	}
	@Override
	public boolean onCreate() {
		if(mDb == null){
			// The database name and version come from the contract; the helper is created only
			// once even if onCreate were called again.
			mDb = new CloudAlbumHelper(getContext(), CloudAlbumContract.DB_NAME, null, CloudAlbumContract.DB_VERSION);
		}
		return true;
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		// Reads also request the writable database from the helper.
		SQLiteDatabase db = mDb.getWritableDatabase(); 
		switch(sUriMatcher.match(uri)){
		case MATCHED_CLOUD_IMAGE_TABLE:
			cursor = db.query(CloudAlbumContract.CloudImages.TABLE_NAME, projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
		case MATCHED_CLOUD_ALL_IMAGE_TABLE:
			cursor =  db.query(CloudAlbumContract.CloudAllImages.TABLE_NAME,
					projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case MATCHED_UPLOAD_TABLE:
			cursor = db.query(CloudAlbumContract.UploadTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case MATCHED_DOWNLOAD_TABLE:
			cursor = db.query(CloudAlbumContract.DownloadTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case MATCHED_GEO_TABLE:
			cursor = db.query(CloudAlbumContract.GeoTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		// An unmatched URI yields a null cursor, which haveSyncKey checks before reading the
		// count.
		default:
		}
		return cursor;
	}
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = mDb.getWritableDatabase();
		int updateRet;
		switch(sUriMatcher.match(uri)){
		case MATCHED_CLOUD_IMAGE_TABLE:
			updateRet = db.update(CloudAlbumContract.CloudImages.TABLE_NAME,
					values, selection, selectionArgs);
			break;
		case MATCHED_CLOUD_ALL_IMAGE_TABLE:
			updateRet = db.update(CloudAlbumContract.CloudAllImages.TABLE_NAME,
					values, selection, selectionArgs);
			// Only changes to the all-images table that touched at least one row notify observers,
			// which also covers the update path taken by insert.
			if(updateRet > 0){
				getContext().getContentResolver().notifyChange(CloudAlbumContract.URI_ALL_BASE, null);
			}
			break;
		case MATCHED_UPLOAD_TABLE:
			updateRet = db.update(CloudAlbumContract.UploadTable.TABLE_NAME, values, selection, selectionArgs);
			break;
		case MATCHED_DOWNLOAD_TABLE:
			updateRet = db.update(CloudAlbumContract.DownloadTable.TABLE_NAME, values, selection, selectionArgs);
			break;
		case MATCHED_GEO_TABLE:
			updateRet = db.update(CloudAlbumContract.GeoTable.TABLE_NAME, values, selection, selectionArgs);
			break;
		default:
			updateRet = -1;
		}
		return updateRet;
	}

}
