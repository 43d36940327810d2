/*
 * Adapts the shared cloud sync flow to memos stored at TMemoContract.MEMO_URI. Unlike the calendar
 * adapter, it names the memo table's columns with string literals: sync1 holds the server key,
 * sync2 the timestamp, and deleted, dirty and _id carry state and row identity. A MemoBuilder does
 * the row work. The caller-is-sync-adapter query parameter name is borrowed from CalendarContract.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.content.Context;
import android.net.Uri;

import com.sec.android.sCloudSync.Contracts.TMemoContract;
import com.sec.android.sCloudSync.Util.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Util.Builders.MemoBuilder;

public class TMemoSyncAdapter extends AbstractCloudSyncAdapter {
    private static final String TAG = "TMemoSyncAdapter";
    public static final String SYNC_NAME = "TMEMO";
    /**
     * Static but not final, so any assignment here changes the CID for every instance.
     */
    private static String CID = "TMEMO_CID_PLACEHOLDER"; // TMemo CID
    
    public TMemoSyncAdapter(Context context) {
        super(context);
    }

    /*
     * getTag
     * 
     * @return tag name
     */
    @Override
    public String getTag() {
        // Returns the class's simple name, not the TAG constant, although here both read the same.
        return TMemoSyncAdapter.class.getSimpleName();
    }
    
    /*
     * Specifies which feature is synced; uniquely identifies the
     * syncable feature of the account.
     */
    @Override
    public String getSyncAdapterName() {
        return SYNC_NAME;
    }
    
    @Override
    public String getCallerSyncAdapter() {
        // Reuses the calendar provider's parameter name, so the memo provider must honour that
        // same query parameter.
        return  android.provider.CalendarContract.CALLER_IS_SYNCADAPTER;
    }

    @Override
    public Uri getContentUri() {
        return TMemoContract.MEMO_URI;
    }

    @Override
    public String getDeletedColumnName() {
        return "deleted";
    }

    @Override
    public String getKeyColumnName() {
        // The server key is kept in the generic sync1 column and the timestamp in sync2.
        return "sync1";
    }

    @Override
    public String getTimeStampColumnName() {
        return "sync2";
    }

    @Override
    public String getIdColumnName() {
        return "_id";
    }

    @Override
    public String getDirtyColumnName() {
        return "dirty";
    }

    @Override
    public AbstractBuilder getBuilder() {
        return new MemoBuilder(mProvider,mAccount,mContext);
    }

    @Override
    public String getAccountName() {
        // Returns the name of the column holding the account name, not an account name itself;
        // getAccountType likewise returns a column name.
        return "account_name";
    }

    @Override
    public String getAccountType() {
        return "account_type";
    }
    
    /*
     * getCid
     * 
     * @return Cid
     */
    @Override
    public String getCid() {
        return CID;
    }
}
