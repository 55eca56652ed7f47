/*
 * Turns a file or content uri into a filesystem path, or null when neither scheme gives one.
 */
package com.elneria.pk_flutter_image_cropping;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * The file path behind a uri.
 */
public class FileUtils {

    /**
     * The path of a file uri; for a content uri, the path the content resolver gives in its
     * "_data" column; null otherwise.
     */
    public static String getPath(Context context, Uri uri) {
        // A file: uri already holds the path, so no lookup is needed.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // query may return null. The cursor is closed in finally, even when the column lookup
            // throws.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // getColumnIndexOrThrow throws IllegalArgumentException when the provider
                        // has no _data column.
                        return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        // A null cursor, an empty cursor and any other scheme all end here.
        return null;
    }
}
