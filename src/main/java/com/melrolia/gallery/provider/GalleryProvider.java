package com.melrolia.gallery.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The face count table of the social tags: one row per face id handed out, with the number of
 * images it was recognised in.
 */
public class GalleryProvider {
    private static final String DATABASE_NAME = "socialface.db";
    private static final String TABLE_FACE_COUNT = "facecount";
    public static final String FACE_ID = "faceid";
    public static final String FACE_COUNT = "count";

    private static DatabaseHelper sHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_FACE_COUNT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + FACE_ID + " TEXT UNIQUE, " + FACE_COUNT + " INTEGER NOT NULL DEFAULT 1)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static synchronized SQLiteDatabase getDatabase(Context context) {
        if (sHelper == null) {
            sHelper = new DatabaseHelper(context.getApplicationContext());
        }
        return sHelper.getWritableDatabase();
    }

    public static void insertFaceCountData(Context context, String faceId) {
        ContentValues values = new ContentValues();
        values.put(FACE_ID, faceId);
        values.put(FACE_COUNT, 1);
        getDatabase(context).insertWithOnConflict(TABLE_FACE_COUNT, null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** One more image holds this face. */
    public static void updateFaceCountData(Context context, String faceId) {
        getDatabase(context).execSQL("UPDATE " + TABLE_FACE_COUNT + " SET " + FACE_COUNT + " = "
                + FACE_COUNT + " + 1 WHERE " + FACE_ID + " = ?", new Object[] {faceId});
    }

    /** All face ids in the order they were handed out. The caller closes the cursor. */
    public static Cursor queryFaceCountData(Context context) {
        return getDatabase(context).query(TABLE_FACE_COUNT, new String[] {"_id", FACE_ID, FACE_COUNT},
                null, null, null, null, "_id");
    }
}
