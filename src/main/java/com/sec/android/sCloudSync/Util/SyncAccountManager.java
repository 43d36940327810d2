/*
 * Finds or creates the row that marks an account's root bookmark folder in a bookmarks provider,
 * querying and inserting through a URI that carries the sync-adapter parameter.
 */
package com.sec.android.sCloudSync.Util;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * The account's own rows in other apps' providers.
 */
public class SyncAccountManager {

    private static final String TAG = "SyncAccountManager";

    /**
     * Returns the id of the account's root bookmark folder (sync3 "bookmark_bar"), inserting it
     * when it is missing; 0 when it can be neither read nor made.
     */
    public static long addSamsungBookmark(Account account, Context context, Uri bookmarksUri) {
        // Both the lookup and the insert go through this URI.
        Uri uri = bookmarksUri.buildUpon()
                .appendQueryParameter(UtilConstants.CALLER_IS_SYNCADAPTER, "true").build();
        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[] { "_id" },
                    "account_name = ? AND account_type = ? AND sync3 = ?",
                    new String[] { account.name, account.type, UtilConstants.BOOKMARK_BAR }, null);
            if (cursor != null) {
                try {
                    // When several rows carry the marker, the first one returned is used.
                    if (cursor.moveToFirst()) {
                        return cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            // Reached when the cursor is null or empty. The new row is a folder at position 0
            // tagged with the same sync3 marker that the query looks for, so the next call finds
            // it instead of inserting again.
            ContentValues values = new ContentValues();
            values.put("title", UtilConstants.BOOK_MARK_TITLE);
            values.put("folder", 1);
            values.put("position", 0);
            values.put("account_name", account.name);
            values.put("account_type", account.type);
            values.put("sync3", UtilConstants.BOOKMARK_BAR);
            Uri row = context.getContentResolver().insert(uri, values);
            // A null insert result gives 0, the same value a failure gives, so a caller can't tell
            // the two apart.
            return row == null ? 0 : ContentUris.parseId(row);
        } catch (Exception e) {
            LOG.e(TAG, "addSamsungBookmark: " + e.getMessage());
            return 0;
        }
    }
}
