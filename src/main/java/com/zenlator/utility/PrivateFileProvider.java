/*
 * Implements only openFile: the last path segment of a content URI names a file in the app's files
 * folder, and that file is opened read-only whatever mode the caller asks for. query, insert,
 * update, delete and getType return null or 0.
 */
package com.zenlator.utility;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves, read-only, a file of the app's files folder (where ShareLib.copyAssetToFile writes) to
 * the app that a share is sent to: content://AUTHORITY/<file name>.
 */
public class PrivateFileProvider extends ContentProvider {

    public static final String AUTHORITY = "com.zenlator.utility.privatefileprovider";

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded; it holds no state to set up.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getFilesDir(), new File(uri.getLastPathSegment()).getName());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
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
