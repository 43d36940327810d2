/*
 * Base for per-type converters between a content provider's rows and the JSON values of cloud
 * records. The constructor stores the provider client, account and context and makes one
 * JsonParser, which subclasses use in parse, insert and update. delete is the only step done here,
 * and doApplyBatch lets a subclass apply whatever it queued.
 */
package com.sec.android.sCloudSync.Builders;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.sec.android.sCloudSync.Util.JsonParser;

/**
 * Turns a local row into the JSON value of its record and a record back into a row, for the sync
 * core in SyncAdapters.AbstractSyncAdapter.
 */
public abstract class AbstractBuilder {

    /**
     * Every local read and write of rows goes through this client.
     */
    protected ContentProviderClient mProvider = null;
    protected Context mContext = null;
    protected Account mAccount;
    /**
     * One parser per builder; subclasses change its column list for each call.
     */
    protected JsonParser mJsonParser = null;

    public AbstractBuilder(ContentProviderClient provider, Account account, Context context) {
        this.mProvider = provider;
        this.mAccount = account;
        this.mContext = context;
        this.mJsonParser = new JsonParser();
    }

    /**
     * Fixed at 250 rows per batch unless a subclass overrides it.
     */
    public int getBatchSize() {
        return 250;
    }

    /** A null result means the row is not uploaded. */
    public abstract String parse(Cursor cursor, long rowId, String syncKey);

    public abstract boolean insert(String value, String syncKey, long timeStamp);

    public abstract boolean update(String value, long timeStamp, long rowId, String syncKey);

    /** Deletes the rows of uri that selection names. */
    public void delete(Uri uri, long rowId, String selection, String syncKey) throws RemoteException {
        // selectionArgs is null, so selection must carry its values inline. rowId and syncKey are
        // not used here.
        mProvider.delete(uri, selection, null);
    }

    /** Applies what the builder queued; false when nothing was applied. */
    public abstract boolean doApplyBatch();
}
