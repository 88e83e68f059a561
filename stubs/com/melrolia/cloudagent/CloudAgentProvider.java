package com.melrolia.cloudagent;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stands in for the cloud agent's provider (authority com.melrolia.cloudagent.provider.cloudagent):
 * /account gives the signed-in accounts, /content/Baidu and /content/SugarSync the rows of each
 * server's listings. Only the agent writes them.
 */
public class CloudAgentProvider extends ContentProvider {
    private static final int ACCOUNT = 1, CONTENT = 2;
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(CloudAgent.AUTHORITY, "account", ACCOUNT);
        sMatcher.addURI(CloudAgent.AUTHORITY, "content/" + CloudAgent.BAIDU, CONTENT);
        sMatcher.addURI(CloudAgent.AUTHORITY, "content/" + CloudAgent.SUGARSYNC, CONTENT);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table;
        switch (sMatcher.match(uri)) {
        case ACCOUNT:
            table = CloudAgent.TABLE_ACCOUNT;
            break;
        case CONTENT:
            table = CloudAgent.contentTable(uri.getLastPathSegment());
            break;
        default:
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return CloudAgent.get().db().query(table, projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
