/*
 * Backs MediaStore.AUTHORITY in tests with an in-memory map from row id to file. Only insert and
 * delete act; query and getType return null and update returns 0.
 */
package com.beltenia.photobender;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's media store, for tests: a row per inserted file, placed from its folder and name as
 * Android 10 and later do; deleting the row deletes the file.
 */
public class MediaStoreStandIn extends ContentProvider {
    final Map<Long, File> rows = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Ids start at 1 and follow the number of rows held.
        long id = rows.size() + 1;
        // the shared storage root, where the Pictures folder is
        rows.put(id, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile(),
                values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
        // The returned uri is the table uri with the id appended, which delete parses back into
        // the row key.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        File file = rows.remove(ContentUris.parseId(uri));
        // Returns 1 only when the row existed and its file was deleted; an unknown id returns 0.
        return file != null && file.delete() ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues v, String s, String[] a) {
        return 0;
    }
}
