package com.melrolia.gallery.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Stands in for the phone's contacts provider (ContactsContract, authority
 * "com.android.contacts"): contacts (_id, lookup, display_name) by id and by lookup uri (lookup key and id), and the
 * data rows (contact_id, mimetype, data1) that hold phone numbers and e-mail addresses.
 * install() registers it (empty) with Robolectric; rows go in by insert on contacts and data.
 */
public class ContactsStandIn extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int CONTACT_ID = 2;
    private static final int CONTACT_LOOKUP_ID = 3;
    private static final int DATA = 4;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        sMatcher.addURI(a, "contacts", CONTACTS);
        sMatcher.addURI(a, "contacts/#", CONTACT_ID);
        sMatcher.addURI(a, "contacts/lookup/*/#", CONTACT_LOOKUP_ID);
        sMatcher.addURI(a, "data", DATA);
    }

    private SQLiteOpenHelper mHelper;

    public static void install() {
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " lookup TEXT, display_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, mimetype TEXT, data1 TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        String table = "contacts";
        String where = null;
        String[] args = null;
        switch (sMatcher.match(uri)) {
            case CONTACTS:
                break;
            case CONTACT_ID:
                where = "_id = ?";
                args = new String[] { uri.getLastPathSegment() };
                break;
            // Unlike the real contacts provider, which still finds a contact by its lookup key
            // when the id has changed, this stub matches only when both the key and the id agree.
            case CONTACT_LOOKUP_ID:
                where = "lookup = ? AND _id = ?";
                args = new String[] { uri.getPathSegments().get(2), uri.getLastPathSegment() };
                break;
            case DATA:
                table = "data";
                break;
            default:
                return null;
        }
        if (where != null) {
            selection = selection == null ? where : "(" + where + ") AND (" + selection + ")";
            selectionArgs = concat(args, selectionArgs);
        }
        return mHelper.getReadableDatabase().query(table, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    private static String[] concat(String[] a, String[] b) {
        if (b == null) {
            return a;
        }
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** A contact without a lookup key gets one made from its id. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        switch (sMatcher.match(uri)) {
            // The real provider refuses inserts into contacts, which it builds from raw contacts,
            // but this stub inserts them directly.
            case CONTACTS: {
                long id = db.insert("contacts", null, values);
                if (!values.containsKey("lookup")) {
                    ContentValues key = new ContentValues();
                    key.put("lookup", "lookup" + id);
                    db.update("contacts", key, "_id = ?", new String[] { String.valueOf(id) });
                }
                return ContentUris.withAppendedId(uri, id);
            }
            case DATA:
                return ContentUris.withAppendedId(uri, db.insert("data", null, values));
            default:
                return null;
        }
    }

    /**
     * Update and delete ignore their arguments, change nothing and return 0, while the real
     * provider applies them.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * The real provider returns MIME types here, but this stub gives null.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
