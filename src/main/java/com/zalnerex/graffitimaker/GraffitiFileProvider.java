/*
 * Read-only content provider that serves files from the app's internal files directory. All
 * methods other than openFile are stubs that return 0 or null, and onCreate reports false.
 * openFile maps the alias path to the cache image of the current wall mode, and maps any other
 * path to a file under the files directory. It rejects files whose canonical path lies outside
 * that directory.
 */
package com.zalnerex.graffitimaker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class GraffitiFileProvider extends ContentProvider {

    @Override
    public int delete(Uri uri, String s, String[] as) {
        return 0;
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
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String s, String[] as1, String s1) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String s, String[] as) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Relies on the static instance that GraffitiApplication sets in its onCreate.
        GraffitiApplication app = GraffitiApplication.getInstance();
        String internalPath = app.getFilesDir().getAbsolutePath();
        File file = null;

        // "/wall.png" maps to the cache image of the current wall mode
        if (uri.getPath().compareTo("/" + WallManager.ALIAS_WALLIMAGE) == 0) {
            String filename = app.getWallCacheImageName();
            file = new File(internalPath + "/" + filename);
        }
        else {
            file = new File(internalPath + uri.getPath());
        }

        // Only files inside the app's files directory may be served
        String canonicalPath;
        String canonicalRoot;
        try {
            // Canonical resolution collapses "..", so a path such as "/../other" resolves outside
            // the root and fails the check below.
            canonicalPath = file.getCanonicalPath();
            canonicalRoot = new File(internalPath).getCanonicalPath();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        // Adding the separator stops a sibling directory whose name starts with the root's name
        // from passing, and it also refuses the root directory itself.
        if (!canonicalPath.startsWith(canonicalRoot + File.separator)) {
            throw new FileNotFoundException(uri.getPath());
        }

        // Opened read-only whatever mode the caller asks for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
