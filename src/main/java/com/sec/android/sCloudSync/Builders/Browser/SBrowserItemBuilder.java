/*
 * Converts rows of the browser's tab or saved-page table to and from record JSON, using only the
 * title and url columns. parse and toValues each set the shared parser's column list and clear it
 * in finally, so a failed call leaves no columns set for the next call. Rows are written one at a
 * time through the provider on a uri marked as a sync adapter's, so doApplyBatch has nothing
 * queued.
 */
package com.sec.android.sCloudSync.Builders.Browser;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.UtilConstants;

import org.json.JSONException;

/**
 * A row of the browser app's open tabs or saved pages: its title and url travel as the record,
 * sync1 holds the key and sync5 the server's timestamp.
 */
public class SBrowserItemBuilder extends AbstractBuilder {

    private static final String TAG = "SBrowserItemBuilder";
    /**
     * These are the only columns that travel in a record. sync1, sync5 and the account columns are
     * set locally.
     */
    private static final String[] COLUMNS = { "title", "url" };

    /**
     * contentUri with the caller-is-sync-adapter query parameter added, so the provider can tell
     * these writes from the user's.
     */
    private final Uri mItemUri;

    public SBrowserItemBuilder(ContentProviderClient provider, Account account, Context context, Uri contentUri) {
        super(provider, account, context);
        mItemUri = UriTool.addCallerIsSyncAdapterParameter(contentUri, UtilConstants.CALLER_IS_SYNCADAPTER);
    }

    @Override
    public String parse(Cursor cursor, long rowId, String syncKey) {
        mJsonParser.setColumsList(COLUMNS);
        try {
            return mJsonParser.toJSON(cursor).toString();
        } catch (JSONException e) {
            LOG.f(TAG, "parse(): " + e.getMessage());
            return null;
        } finally {
            mJsonParser.setColumsList(null);
        }
    }

    /**
     * Shared by insert and update: the record's title and url, plus the server timestamp in sync5.
     * A malformed value throws JSONException to the caller.
     */
    private ContentValues toValues(String value, long timeStamp) throws JSONException {
        mJsonParser.setColumsList(COLUMNS);
        try {
            ContentValues values = mJsonParser.fromJSONString(value);
            values.put("sync5", timeStamp);
            return values;
        } finally {
            mJsonParser.setColumsList(null);
        }
    }

    @Override
    public boolean insert(String value, String syncKey, long timeStamp) {
        try {
            ContentValues values = toValues(value, timeStamp);
            // Only a new row gets its key and account; update leaves the stored ones as they are.
            values.put("sync1", syncKey);
            values.put("account_name", mAccount.name);
            values.put("account_type", mAccount.type);
            // The provider returns the new row's Uri, so null means nothing was inserted.
            return mProvider.insert(mItemUri, values) != null;
        } catch (JSONException e) {
            LOG.f(TAG, "insert(): " + e.getMessage());
        } catch (RemoteException e) {
            LOG.f(TAG, "insert(): " + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean update(String value, long timeStamp, long rowId, String syncKey) {
        try {
            // Matches the row by _id alone, for example rowId 7 gives "_id = 7". The result is
            // true when at least one row changed.
            return mProvider.update(mItemUri, toValues(value, timeStamp), "_id = " + rowId, null) > 0;
        } catch (JSONException e) {
            LOG.f(TAG, "update(): " + e.getMessage());
        } catch (RemoteException e) {
            LOG.f(TAG, "update(): " + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean doApplyBatch() {
        // Always false, because insert and update write at once and queue nothing.
        return false;
    }
}
