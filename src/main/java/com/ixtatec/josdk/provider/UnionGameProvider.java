/*
 * Exposes an empty content provider whose only use is being found at a known URI. call returns an
 * empty Bundle; query, getType and insert return null; delete and update report 0 rows.
 */
package com.ixtatec.josdk.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Registered in the game's manifest under the authority "<package name>.UnionGameProvider".
 * GameSdk.init calls it once to check that the game registered it.
 */
public class UnionGameProvider extends ContentProvider {

    public static Uri getProviderUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".UnionGameProvider");
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return new Bundle();
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded; there is nothing to set up.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
