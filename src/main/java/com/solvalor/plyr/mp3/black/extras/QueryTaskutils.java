/*
 * Holds the fixed arguments of one content provider query and runs that query on demand against
 * whatever ContentResolver is supplied, so the same query can be repeated.
 */
package com.solvalor.plyr.mp3.black.extras;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class QueryTaskutils {
    private final Uri uri;
    public int type;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;

    public QueryTaskutils(Uri uri, String[] projection,
                          String selection, String[] selectionArgs, String sortOrder) {
        super();
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    /**
     * Passes the stored arguments straight through; the returned Cursor may be null and belongs to
     * the caller, who must close it.
     */
    public Cursor runQuery(ContentResolver resolver) {
        return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
