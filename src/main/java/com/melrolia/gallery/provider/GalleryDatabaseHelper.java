/*
 * Creates and opens the gallery's SQLite database with a single streaminginfo table; the caller
 * supplies the name and version.
 */
package com.melrolia.gallery.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The gallery's own database; streaminginfo holds whether a live stream is playing. */
public class GalleryDatabaseHelper extends SQLiteOpenHelper {

    public GalleryDatabaseHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS streaminginfo ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, isplaying INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF NOT EXISTS makes this keep an existing table and its rows, so an upgrade changes no
        // columns.
        onCreate(db);
    }
}
