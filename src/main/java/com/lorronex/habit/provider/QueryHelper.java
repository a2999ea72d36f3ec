package com.lorronex.habit.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

final class QueryHelper {

    /**
     * One column holding the row count, for the count URIs.
     */
    static final String[] PROJECTION = new String[]{"_count"};

    /**
     * Returns the int in column of the first row, or null when there is no cursor or no row. The
     * cursor is always closed.
     */
    static Integer getInteger(ContentResolver resolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, int column) {
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getInt(column) : null;
        } finally {
            cursor.close();
        }
    }
}
