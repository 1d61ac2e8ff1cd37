/*
 * Acts as the media store provider. insert records a copy of the values and pairs it with a file
 * in the cache dir. It returns the given URI with the row's one-based number appended as its id.
 * openFile and update find that file or row by parsing the id back and subtracting one. With
 * refuse set, insert returns null and records nothing. query and getType return null, and delete
 * returns zero.
 */
package com.zalnerex.graffitimaker;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store, which Robolectric has none of: it keeps each inserted image's
 * values and the file written to it. A refusing one inserts nothing.
 */
public class MediaStoreHost extends ContentProvider {
    /**
     * rows and files run in step: index i holds the values and the file for the id i + 1.
     */
    final List<ContentValues> rows = new ArrayList<>();
    final List<File> files = new ArrayList<>();
    boolean refuse;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (refuse) {
            return null;
        }
        rows.add(new ContentValues(values));
        // Example: the first insert records row 1 with media1.png in the cache dir and returns the
        // URI with /1 appended.
        files.add(new File(getContext().getCacheDir(), "media" + rows.size() + ".png"));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // An id that insert never returned falls outside the list, and the ArrayList throws
        // IndexOutOfBoundsException; id 0 gives index -1.
        return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Merges the new values into the stored row and reports one row changed, whatever the
        // selection.
        rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
        return 1;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
