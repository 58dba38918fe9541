/*
 * Resolves a Uri to a file path in three ways: file Uris directly, external-storage documents by
 * their id, and other content Uris by querying the media data column. getExtension then works on
 * the resulting path.
 */
package com.dordario.eew.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a Uri picked from a file chooser into a file path.
 */
public class UriPathResolver {

    /**
     * Returns null when the Uri names no file on this device.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // The document id reads "<volume>:<path>", e.g. "primary:Download/sounds.zip".
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            // Only the primary volume maps to a path; a document on another volume gives null.
            if ("primary".equalsIgnoreCase(split[0]) && split.length > 1)
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            // The query can give null, which skips straight to returning null.
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst())
                        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                } finally {
                    // Closed on both paths, including the early return above.
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * The extension with its leading dot, e.g. ".zip"; an empty string when the name has none.
     */
    public static String getExtension(String path) {
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a folder: "/a.b/file" gives "", while "/a/x.zip"
        // gives ".zip".
        if (dot < 0 || dot < path.lastIndexOf('/'))
            return "";
        return path.substring(dot);
    }
}
