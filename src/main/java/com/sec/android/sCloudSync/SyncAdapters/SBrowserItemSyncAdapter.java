/*
 * Supplies AbstractSyncAdapter with the content URI, column names and sync-state location of one
 * browser-provider item table, so a subclass passes only a table name and its identifiers. The
 * constructor fixes the per-table values, and the getters return them or the constants that every
 * table shares.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.content.Context;
import android.net.Uri;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Builders.Browser.SBrowserItemBuilder;
import com.sec.android.sCloudSync.Constants.SBrowserContract;
import com.sec.android.sCloudSync.ServiceManagers.SCloudServiceManager;
import com.sec.android.sCloudSync.Util.UtilConstants;

/**
 * Syncs one of the browser app's item tables as BrowserSyncAdapter syncs its bookmarks: sync1
 * holds the key, sync5 the timestamp, and the sync time is kept in the browser's sync-state row.
 */
abstract class SBrowserItemSyncAdapter extends AbstractSyncAdapter {

    private final Uri mContentUri;
    private final String mSyncAdapterName;
    private final String mCid;
    private final String mCtidKey;

    /**
     * table is the path under the browser authority; cid is used both for the service manager and
     * for getCid.
     */
    SBrowserItemSyncAdapter(Context context, String table, String syncAdapterName, String cid, String ctidKey) {
        // The service manager gets the same cid that getCid reports; the false flag is passed on
        // unchanged.
        super(context, new SCloudServiceManager(context, cid, false));
        mContentUri = Uri.withAppendedPath(Uri.parse("content://" + SBrowserContract.AUTHORITY), table);
        mSyncAdapterName = syncAdapterName;
        mCid = cid;
        mCtidKey = ctidKey;
    }

    @Override
    public String getTag() {
        return getClass().getSimpleName();
    }

    @Override
    public String getCid() {
        return mCid;
    }

    @Override
    public String getSyncAdapterName() {
        return mSyncAdapterName;
    }

    @Override
    protected String getCtidKey() {
        return mCtidKey;
    }

    @Override
    public Uri getContentUri() {
        return mContentUri;
    }

    /**
     * Every subclass returns this one sync-state URI and the same data column.
     */
    @Override
    protected Uri getSyncStateURI() {
        return SBrowserContract.SBROWSER_SYNC_STATE_URI;
    }

    @Override
    protected String getSyncStateDataColumn() {
        return "data";
    }

    /**
     * Returns the column name, not the account itself; getAccountType does the same for the
     * account type.
     */
    @Override
    public String getAccountName() {
        return "account_name";
    }

    @Override
    public String getAccountType() {
        return "account_type";
    }

    @Override
    public String getDeletedColumnName() {
        return "deleted";
    }

    @Override
    public String getCallerSyncAdapter() {
        return UtilConstants.CALLER_IS_SYNCADAPTER;
    }

    @Override
    public String getKeyColumnName() {
        return "sync1";
    }

    @Override
    public String getIdColumnName() {
        return "_id";
    }

    @Override
    public String getTimeStampColumnName() {
        return "sync5";
    }

    @Override
    public String getDirtyColumnName() {
        return "dirty";
    }

    /**
     * A new builder on each call, over the current provider and account, writing to this adapter's
     * own table URI.
     */
    @Override
    public AbstractBuilder getBuilder() {
        return new SBrowserItemBuilder(getProvider(), getAccount(), getContext(), mContentUri);
    }
}
