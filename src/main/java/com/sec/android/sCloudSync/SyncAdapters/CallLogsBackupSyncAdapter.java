/*
 * Plugs call-log records into the shared backup flow of AbstractBackupSyncAdapter. It names the
 * feature CALLLOGS and supplies the call-log URI, the backup and backup-progress URIs from
 * CalllogContract, and a CalllogBuilder. That builder is created from the inherited provider,
 * account and context.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.content.Context;
import android.net.Uri;

import com.sec.android.sCloudSync.Contracts.CalllogContract;
import com.sec.android.sCloudSync.Util.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Util.Builders.CalllogBuilder;

public class CallLogsBackupSyncAdapter extends AbstractBackupSyncAdapter {
    /**
     * The log tag differs from the class name and is what getTag returns.
     */
    private static final String TAG = "CallLogsSyncAdapter";
    public static final String SYNC_NAME = "CALLLOGS";

    public CallLogsBackupSyncAdapter(Context context) {
        super(context);
    }

    @Override
    public String getSyncAdapterName() {
        return SYNC_NAME;
    }
    
    @Override
    public Uri getContentUri() {
        return CalllogContract.CONTENT_URI_CALL_LOG;
    }

    @Override
    public AbstractBuilder getBuilder() {
        // A new builder is created on each call, bound to whatever mProvider and mAccount hold at
        // that moment.
        return new CalllogBuilder(mProvider, mAccount, mContext);
    }
    
    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public Uri getBackupProgressContentUri() {
        return CalllogContract.CONTENT_URI_BACKUP_PROG;
    }

    @Override
    public Uri getBackupTableContentUri() {
        return CalllogContract.CONTENT_URI_BACKUP;
    }
}
