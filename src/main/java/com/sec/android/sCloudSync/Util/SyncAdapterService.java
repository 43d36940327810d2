/*
 * Gives each sync service one adapter for its whole lifetime: the subclass creates it in
 * createSyncAdapter, called once from onCreate with the application context, and every bind
 * returns that adapter's binder.
 */
package com.sec.android.sCloudSync.Util;

import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * A sync service as the framework's SyncManager binds it: it creates its wrapper once and hands
 * out the wrapper's binder.
 */
public abstract class SyncAdapterService extends Service {
    private AbstractThreadedSyncAdapter mSyncAdapter = null;

    protected abstract AbstractThreadedSyncAdapter createSyncAdapter(Context context);

    @Override
    public void onCreate() {
        super.onCreate();
        mSyncAdapter = createSyncAdapter(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Depends on onCreate having run first, which the framework does before onBind; before
        // that mSyncAdapter is null.
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
