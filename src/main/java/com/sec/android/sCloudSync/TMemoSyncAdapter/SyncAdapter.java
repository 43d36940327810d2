/*
 * Acts as the framework's sync entry point for memos and delegates all work to a single
 * TMemoSyncAdapter created in the constructor. onPerformSync passes every argument through
 * unchanged. onSyncCanceled first runs the base cancellation and then asks the delegate to stop.
 */
package com.sec.android.sCloudSync.TMemoSyncAdapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.sec.android.sCloudSync.SyncAdapters.TMemoSyncAdapter;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * One delegate serves every sync run for this adapter instance, so any state it keeps carries
     * over between runs.
     */
    TMemoSyncAdapter tMemoSync =null;
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        tMemoSync= new TMemoSyncAdapter(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        tMemoSync.performSync(account, extras, authority, provider, syncResult);
    }
    
    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        tMemoSync.cancelSync();
    }
}
