/*
 * Gives the SyncAdapterService base this package's SyncAdapter, built through createSyncAdapter
 * with autoInitialize set to true.
 */
package com.sec.android.sCloudSync.SMemoSyncAdapter;

import android.content.AbstractThreadedSyncAdapter;
import android.content.Context;

import com.sec.android.sCloudSync.Util.SyncAdapterService;

public class SyncService extends SyncAdapterService {
    @Override
    protected AbstractThreadedSyncAdapter createSyncAdapter(Context context) {
        return new SyncAdapter(context, true);
    }
}
