/*
 * Abstract base for builders that turn content-provider rows into JSON strings and JSON strings
 * back into provider rows for a sync account. It holds the provider client, account and context
 * given at construction, plus a JsonParser created per instance. Subclasses supply insert, update,
 * parse and delete, and share the URI helper and batch size.
 */
package com.sec.android.sCloudSync.Util.Builders;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sec.android.sCloudSync.Util.JsonParser;

public abstract class AbstractBuilder {

    ContentProviderClient mProvider=null;
    Context mContext=null;
    Account mAccount;
    protected JsonParser mJsonParser=null;

    public AbstractBuilder(ContentProviderClient provider,Account account, Context context){

        this.mProvider = provider;
        this.mAccount=account;
        this.mContext = context;
        this.mJsonParser = new JsonParser();

    }

    /**
     * Fixed at 250 rows; the method is not final, so a subclass may override it.
     */
    public int getBatchSize() {
        return 250;
    }

    protected static Uri addCallerIsSyncAdapterParameter(Uri uri, String SyncAdapter) {
        return uri.buildUpon().appendQueryParameter(SyncAdapter, "true").build();
    }


    public abstract boolean insert(String jasonString,String serverID,long lastModifiedTime);
    public abstract boolean update(String jsonString,long jsonId,long cloudId,String serverId);
    public abstract String parse(Cursor cursor,Long jsonId);
    public abstract void delete(long cloudId,String serverId);

}
