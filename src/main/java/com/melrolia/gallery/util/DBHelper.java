/*
 * Gathers static helpers over Android content providers: contact lookups, MediaStore image paths
 * and ids, bitmap decoding bounded by the screen size, and an isfavorite flag on image and video
 * rows. Most lookups go through query(), which turns a missing resolver or any exception into a
 * null cursor; the callers then read only the first row and close the cursor. Single-item favorite
 * writes depend on FAVORITE_FEATURE_ON, which initializeFavoriteFeature sets by probing the
 * column, so that probe must run first. The SQLiteOpenHelper part only opens the named database
 * and defines no schema.
 */
package com.melrolia.gallery.util;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.melrolia.gallery.data.LocalImage;
import com.melrolia.gallery.data.LocalMediaItem;
import com.melrolia.gallery.data.LocalVideo;
import com.melrolia.gallery.data.MediaItem;
import com.melrolia.gallery.data.MediaSet;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper{
    private static final String TAG = "DBHelper";

    private static final String NULLSTR = "";
    private static final String LOOKUP = "lookup";
    private static final String IMAGEID = "_id";

    public static final String COLUMN_ISFAVORITE = "isfavorite";
    public static final int FAVORITE_FALSE = 0;
    public static final int FAVORITE_TRUE = 1;
    /**
     * Static and mutable, and false until initializeFavoriteFeature succeeds; modifyFavorite
     * returns without writing while it is false.
     */
    public static boolean FAVORITE_FEATURE_ON = false;

    /**
     * Folder updates are sent in batches of this many operations, so 120 items become batches of
     * 50, 50 and 20.
     */
    private static final int MAX_OPERATIONS_PER_PATCH = 50;

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		// Opens or creates the database file at construction time; onCreate and onUpgrade are
		// empty, so no tables are created.
		getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

    /**
     * The caller owns the returned cursor and must close it. It is null when the resolver is
     * missing or the query throws.
     */
    public static Cursor query(Context c, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder,
            int limit) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = c.getContentResolver();
            if (null == resolver) {
                return cursor;
            }
            if (limit > 0) {
                // A positive limit is passed as a "limit" query parameter on the URI, not in the
                // SQL; zero or a negative value leaves the URI unchanged.
                uri = uri.buildUpon().appendQueryParameter("limit", "" + limit)
                        .build();
            }
            cursor = resolver.query(uri, projection, selection, selectionArgs,
                    sortOrder);
        } catch (Exception e) {
            Log.e(TAG, "query error:" + e);
            cursor = null;
            return cursor;
        }
        return cursor;
    }

	/**
	 * The id is concatenated into the selection, which is safe here because it is an int. The
	 * cursor holds only the lookup column, and the caller must close it.
	 */
	public static Cursor getContactDatabase(int id, Context contex){
		String where = "_id" + " = " + id;
		Cursor cursor = query(contex, ContactsContract.Contacts.CONTENT_URI, new String[]{LOOKUP}, where, null, null, 0);
		return cursor;
	}
	
	/**
	 * Returns the lookup key from the first matching contact row, or null when the cursor is null
	 * or empty.
	 */
	public static String getContactUri(int id, Context context){
		Cursor cursor = getContactDatabase(id, context);
		String str = null;
		if(cursor != null){
			if(cursor.moveToFirst()){
				 str = cursor.getString(cursor.getColumnIndex(LOOKUP));
			}
			cursor.close();
		}
		return str;
	}

	public static String getContactDisplayName(int contactid, Context context){
		String uriString = getContactUri(contactid, context);
		// The lookup key is null when getContactUri found nothing, and so is the name.
		Uri uri = ContactsContract.Contacts.getLookupUri(contactid, uriString);
		String nameString = null;
		if(uri == null){
			return nameString;
		}
		ContentResolver contentResolver = context.getContentResolver();
		// This queries the resolver directly rather than through query(), so exceptions from the
		// provider reach the caller.
		Cursor cursor = contentResolver.query(uri, new String[]{Contacts.DISPLAY_NAME}, null, null, null);
		if(cursor != null){
			if(cursor.moveToFirst()){
				nameString = cursor.getString(0);
			}
			cursor.close();
		}
		return nameString;
	}

	/**
	 * Returns the _id of the first profile row, or 0 when there is no profile row or the query
	 * failed.
	 */
	public static long getUserid(Context context){
		Cursor cursor = query(context, ContactsContract.Profile.CONTENT_URI, new String[]{IMAGEID}, null, null, null, 0);
		long  userId = 0;
		if(cursor != null){
			if(cursor.moveToFirst()){
				userId = cursor.getLong(0);
			}
			cursor.close();
		}
		return userId;
	}

	/**
	 * Looks up the DATA column of the external image row with this _id; returns null when no row
	 * matches.
	 */
	public static String getPhotoPath(long photoId, Context context){
		String str = null;
		String where = "_id" + " = " + photoId;
		Cursor cursor = query(context, Media.EXTERNAL_CONTENT_URI, new String[]{Media.DATA}, where, null, null, 0);
		if(cursor != null){
			if(cursor.moveToFirst()){
				str = cursor.getString(0);
			}
			cursor.close();
		}
		return str;
	}

	public static String getPhotoPath(Uri uri, Context context){
		String str = null;
		Cursor cursor = null;

		try{
			cursor = query(context, uri, new String[]{Media.DATA}, null, null, null, 0);
		} catch (Exception e) {
			Log.e(TAG, "getPhotoPath error:" + e);
		}     
		if(cursor != null){
			if(cursor.moveToFirst()){
				str = cursor.getString(0);
			}
			cursor.close();
		}
		return str;
	}

	/**
	 * The id is read with getInt and widened to long; 0 means no row was found.
	 */
	public static long getPhotoId(Uri uri, Context context) {
		long photoId = 0;
		Cursor cursor = query(context, uri, new String[] { IMAGEID }, null, null,
				null, 0);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				photoId = cursor.getInt(0);
			}
			cursor.close();
		}
		return photoId;
	}

    /**
     * The file path is passed as a bound argument, so characters in the path are not parsed as
     * SQL.
     */
    public static long getPhotoIdFromFileManager(String filepath,
            Context context) {
        long id = 0;
        Cursor cursor = query(context, Media.EXTERNAL_CONTENT_URI, new String[] {
                IMAGEID }, Media.DATA + "=?", new String[] { filepath }, null, 0);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
            cursor.close();
        }
        return id;
    }

	/**
	 * Resolves the file path first and decodes only when a row exists; otherwise it returns null.
	 */
	public static Bitmap getPhoto(long imageId, Context context){
		Bitmap bitmap = null;
		String str = getPhotoPath(imageId, context);
		if(str != null){
			bitmap = decodeBitmap(str, context);
		}
		return bitmap;
	}
	
	/**
	 * The context must be an Activity, because the cast is used to reach the display size. The
	 * image is sampled only when it exceeds the display on both axes. For example, 4000x3000 on a
	 * 1080x1920 display gives width ratio 4 and height ratio 2, so the sample size is 4. A
	 * 2000x1000 image gives height ratio 1, so it is decoded at full size.
	 */
	public static Bitmap decodeBitmap(String path, Context context){
		Bitmap bitmap = null;
		
		WindowManager windowManager = ((Activity)context).getWindowManager();
		Display display = windowManager.getDefaultDisplay();		
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		//first decode, but no need to allocate memory
		bitmap = BitmapFactory.decodeFile(path, op);
		//calculate sample size
		int wRatio = (int) Math.ceil(op.outWidth / (float) display.getWidth()); 
		int hRatio = (int) Math.ceil(op.outHeight / (float) display.getHeight());
		// Compute sampleSize
		if ((wRatio > 1) && (hRatio > 1)) {
			if (wRatio > hRatio) {
				op.inSampleSize = wRatio;
			} else {
				op.inSampleSize = hRatio;
			}
		}
		op.inJustDecodeBounds = false;
		if(bitmap != null){
			bitmap.recycle();
		}

        bitmap = BitmapFactory.decodeFile(path, op);

		return bitmap;
	}

	/**
	 * Samples by the largest of four ratios: image against display, and image against the
	 * requested bounds. A bound of zero or less falls back to the display size. For example, a
	 * 4000x3000 image, a 1080x1920 display and a 500x500 bound give ratios 4, 2, 8 and 6, so the
	 * sample size is 8.
	 */
	public static Bitmap decodeBitmap(String path, Context context, int maxWidth, int maxHeight){
		Bitmap bitmap = null;
		Log.i(TAG, "decodeBitmap maxWidth:" + maxWidth + " maxHeight:" + maxHeight);
		WindowManager windowManager = ((Activity)context).getWindowManager();
		Display display = windowManager.getDefaultDisplay();		
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		//first decode, but no need to allocate memory
		bitmap = BitmapFactory.decodeFile(path, op);
		//calculate sample size
		int wRatio = (int) Math.ceil(op.outWidth / (float) display.getWidth()); 
		int hRatio = (int) Math.ceil(op.outHeight / (float) display.getHeight());

		int requestWidth = maxWidth <= 0 ? display.getWidth() : maxWidth;
		int requestHeight = maxHeight <= 0 ? display.getHeight() : maxHeight;
		int maxWidthRatio = (int) Math.ceil(op.outWidth / (float) requestWidth); 
		int maxHeightRatio = (int) Math.ceil(op.outHeight / (float) requestHeight);
		
		int ratio = 1;
		// Compute sampleSize
		if ((wRatio > 1) || (hRatio > 1) || (maxWidthRatio > 1) || (maxHeightRatio > 1)) {
		    ratio = max(max(wRatio, hRatio), max(maxWidthRatio, maxHeightRatio));
		}
		
		if (ratio > 1) {
            op.inSampleSize = ratio;
		}
		
		op.inJustDecodeBounds = false;
		if(bitmap != null){
			bitmap.recycle();
		}

		bitmap = BitmapFactory.decodeFile(path, op);
		
		return bitmap;
	}
	private static int max(int arg1, int arg2) {
		return arg1 > arg2 ? arg1 : arg2;
	}
	

	/**
	 * Index 1 is DISPLAY_NAME because of the projection order; the result is null when the URI
	 * matches no row.
	 */
	public static String getContactName(Uri uri, Context context) {
		String str = null;
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(uri, new String[]{Contacts._ID, Contacts.DISPLAY_NAME}, null, null, null);
		if(cursor != null){
			if(cursor.moveToFirst()){
				str = cursor.getString(1);
			}
		}
	    if( cursor != null) {
	    	cursor.close();
	    }
		return str;
	}

	/**
	 * Returns the _id of the first row, or 0; exceptions from the resolver are not caught here.
	 */
	public static long getContactId(Uri uri, Context context) {
		long id = 0;
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(uri, new String[]{Contacts._ID}, null, null, null);
		if(cursor != null){
			if(cursor.moveToFirst()){
				id = cursor.getLong(0);
			}
		}
	    if( cursor != null) {
	    	cursor.close();
	    }

	    return id;
	}

	/**
	 * Returns NULLSTR rather than null when the contact has no phone row; with several numbers,
	 * only the first row's number is returned.
	 */
	public static String getPhoneNumber(long aContactId, Context context){
		ContentResolver contentResolver = context.getContentResolver();
		String number = NULLSTR;
		Cursor phones = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, 
				Phone.CONTACT_ID + " = ? AND " + Phone.MIMETYPE + " = ?", 
				new String[]{String.valueOf(aContactId), Phone.CONTENT_ITEM_TYPE}, null);
		if(phones != null){
			if(phones.moveToFirst()){
				number = phones.getString(phones.getColumnIndex(Phone.NUMBER));
			}
			phones.close();
			phones = null;
		}
		
		return number;
	}
	/**
	 * Selects all columns of the phone data rows for the contact; the caller owns the cursor,
	 * which may be null, and must close it.
	 */
	public static Cursor getPhoneNumberCursor(long aContactId, Context context) {
	    ContentResolver contentResolver = context.getContentResolver();
	    Cursor phones = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
	            Phone.CONTACT_ID + " = ? AND " + Phone.MIMETYPE + " = ?",
	            new String[] { String.valueOf(aContactId),
	                    Phone.CONTENT_ITEM_TYPE }, null);
	    return phones;
	}

	/**
	 * Same as getPhoneNumberCursor but for email rows; the caller must close the cursor.
	 */
	public static Cursor getEmailNumberCursor(long aContactId, Context context) {
		ContentResolver contentResolver = context.getContentResolver();
	    Cursor emails = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, Email.CONTACT_ID
	            + " = ? AND " + Email.MIMETYPE + " = ?", new String[] {
	            String.valueOf(aContactId), Email.CONTENT_ITEM_TYPE }, null);
	    return emails;
	}

	/**
	 * Probes both image and video tables with an isfavorite selection. If either query throws
	 * SQLiteException, the feature is switched off. Any other exception propagates and leaves the
	 * flag unchanged.
	 */
	public static void initializeFavoriteFeature(Context context) {
		Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { COLUMN_ISFAVORITE };
		String selection = COLUMN_ISFAVORITE + "=" + FAVORITE_TRUE;
		boolean onOff = true;

		try {
			Cursor cursor = context.getContentResolver().query(imageUri, projection, selection, null, null);
			if (cursor != null) {
				cursor.close();
			}
			cursor = context.getContentResolver().query(videoUri, projection, selection, null, null);
			if (cursor != null) {
				cursor.close();
			}
		} catch (SQLiteException e) { // 'SQLiteException' extends 'RuntimeException'
			Log.e(TAG, "initializeFavoriteFeature: " + e);
			onOff = false;
		}

		FAVORITE_FEATURE_ON = onOff;
	}
	/**
	 * First confirms that the URI has a row when queried with the image projection, then retries
	 * with the video projection; whichever finds a row updates isfavorite on that same URI. It
	 * does nothing when the feature is off or neither query returns a row.
	 */
	private static void modifyFavorite(Context context, Uri uri, int isfavorite) {
		assert(context != null);
		assert(uri != null);

		if (!FAVORITE_FEATURE_ON) {
			return;
		}

		String[] projection = { MediaStore.Images.Media._ID, COLUMN_ISFAVORITE };
		Cursor cursor = context.getContentResolver().query(uri, projection, null,
				null, null);
		if ((cursor != null) && cursor.moveToFirst()) {
			cursor.close();
			ContentValues values = new ContentValues();
			values.put(COLUMN_ISFAVORITE, isfavorite);
			context.getContentResolver().update(uri, values, null, null);
			return;
		}
		if (cursor != null) {
			cursor.close();
		}

		String[] projectionVideo = { MediaStore.Video.Media._ID, COLUMN_ISFAVORITE };
		Cursor cursorVideo = context.getContentResolver().query(uri,
				projectionVideo, null, null, null);
		if ((cursorVideo != null) && cursorVideo.moveToFirst()) {
			cursorVideo.close();
			ContentValues values = new ContentValues();
			values.put(COLUMN_ISFAVORITE, isfavorite);
			context.getContentResolver().update(uri, values, null, null);
			return;
		}
		if (cursorVideo != null) {
			cursorVideo.close();
		}
	}
	/**
	 * Loads every item of the folder and queues one isfavorite update per item, without checking
	 * FAVORITE_FEATURE_ON. It applies the queue on the MediaStore authority each time it reaches
	 * the batch size, then applies the remainder.
	 */
	private static void modifyFavoriteFolder(Context context,
			MediaSet folderMediaSet, int isfavorite) {
        assert (context != null);
        assert (folderMediaSet != null);

		String authority = MediaStore.AUTHORITY;
		ArrayList<ContentProviderOperation> operations = 
				new ArrayList<ContentProviderOperation>();
		ContentResolver cr = context.getContentResolver();
		
		ArrayList<MediaItem> itemList = folderMediaSet.getMediaItem(0,
				folderMediaSet.getMediaItemCount());

		int opCount = 0;
		for (int i = 0; i < itemList.size(); i++) {
			Uri uri = itemList.get(i).getContentUri();
			ContentValues values = new ContentValues();
			values.put(COLUMN_ISFAVORITE, isfavorite);

			operations.add(ContentProviderOperation.newUpdate(uri)
					.withValues(values).build());

			opCount++;
			if (opCount == MAX_OPERATIONS_PER_PATCH) {
				try {
					cr.applyBatch(authority, operations);
				} catch (Exception e) {
					Log.e(TAG, "modifyFavoriteFolder applyBatch error:" + e);
					e.printStackTrace();
				} finally {
					// The queue is cleared even when applyBatch fails, so a failed batch is logged
					// and skipped while later batches still run.
					operations.clear();
				}
				opCount = 0;
			}
		}
		if (operations.size() > 0) {
			try {
				cr.applyBatch(authority, operations);
			} catch (Exception e) {
				Log.e(TAG, "modifyFavoriteFolder applyBatch error:" + e);
			} finally {
				operations.clear();
			}
		}
	}
	
	public static void addFavoritePhoto(Context context, Uri uri) {
		assert(context != null);
		assert(uri != null);
		
		modifyFavorite(context, uri, FAVORITE_TRUE);
	}

	public static void removeFavoritePhoto(Context context, Uri uri) {
		assert(context != null);
		assert(uri != null);
		
		modifyFavorite(context, uri, FAVORITE_FALSE);
	}
	
	public static void addFavoriteFolder(Context context, MediaSet folderMediaSet) {
        assert (context != null);
        assert (folderMediaSet != null);

		modifyFavoriteFolder(context, folderMediaSet, FAVORITE_TRUE);
	}

	public static void removeFavoriteFolder(Context context, MediaSet folderMediaSet) {
        assert (context != null);
        assert (folderMediaSet != null);

		modifyFavoriteFolder(context, folderMediaSet, FAVORITE_FALSE);
	}
	
	/**
	 * Only LocalImage and LocalVideo items are checked; any other item type counts as not
	 * favorite.
	 */
	public static boolean isFavorite(MediaItem mediaItem) {
		boolean isFavorite = false;
		if ((mediaItem instanceof LocalImage) || (mediaItem instanceof LocalVideo)) {
			LocalMediaItem lcImageItem = (LocalMediaItem) mediaItem;
			if (lcImageItem.isFavorite() == DBHelper.FAVORITE_TRUE) {
				isFavorite = true;
			}
		}
		return isFavorite;
	}

	/**
	 * True as soon as one local image or video is a favorite; an empty folder gives false.
	 */
	public static boolean isFavoriteFolder(Context context, MediaSet folderMediaSet) {
        assert (context != null);
        assert (folderMediaSet != null);

		boolean isFavoriteFolder = false;

		ArrayList<MediaItem> itemList = folderMediaSet.getMediaItem(0,
				folderMediaSet.getMediaItemCount());
		for (int i = 0; i < itemList.size(); i++) {
			MediaItem mediaItem = itemList.get(i);
			if ((mediaItem instanceof LocalImage) || (mediaItem instanceof LocalVideo)) {
				if (DBHelper.isFavorite(mediaItem)) {
					isFavoriteFolder = true;
					break;
				}
			}
		}

		return isFavoriteFolder;
	}

	/**
	 * Items that are not local images or videos are ignored, so an empty folder, or one holding
	 * only such items, gives true.
	 */
	public static boolean isAllFavoriteFolder(Context context,
			MediaSet folderMediaSet) {
        assert (context != null);
        assert (folderMediaSet != null);

		boolean isAllFavoriteFolder = true;

		ArrayList<MediaItem> itemList = folderMediaSet.getMediaItem(0,
				folderMediaSet.getMediaItemCount());
		for (int i = 0; i < itemList.size(); i++) {
			MediaItem mediaItem = itemList.get(i);
			if ((mediaItem instanceof LocalImage) || (mediaItem instanceof LocalVideo)) {
				if (!DBHelper.isFavorite(mediaItem)) {
					isAllFavoriteFolder = false;
					break;
				}
			}
		}

		return isAllFavoriteFolder;
	}

	/**
	 * The URI is built as the external images URI plus "/" plus the id. An id of 0 is treated as
	 * not found and gives null.
	 */
	public static Uri getPhotoUriFromPath(String photoPath, Context context){
		Uri photoUri = null;
		int photoId = 0;
		Cursor cursor = query(context, Media.EXTERNAL_CONTENT_URI, new String[]{IMAGEID}, 
				Media.DATA + "=?", new String[]{photoPath}, null, 0);
		if(cursor != null){
			if(cursor.moveToFirst()){
				photoId = cursor.getInt(0);
			}
			cursor.close();
		}
		if(photoId != 0){
			photoUri = Uri.parse(Media.EXTERNAL_CONTENT_URI + "/" + Uri.encode(Integer.toString(photoId)));
		}
		return photoUri;
	}
	
	/**
	 * Treats a URI as valid when it can be opened for reading. A null URI, a null descriptor or
	 * any exception gives false.
	 */
	public static boolean isUriValid(Uri uri, ContentResolver cr){
		ParcelFileDescriptor pfd = null;
		boolean result = false;
		try{
			if(uri != null){
				pfd = cr.openFileDescriptor(uri, "r");
				if(pfd != null){
					pfd.close();
					pfd = null;
					result = true;
				}
			}
		}catch(Exception e){}
		return result;
	}
}
