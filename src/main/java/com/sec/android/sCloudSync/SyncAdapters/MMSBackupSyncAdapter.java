/*
 * Plugs MMS records into the shared backup flow of AbstractBackupSyncAdapter. It names the feature
 * MMS and supplies the MMS URI and the backup and backup-progress URIs from MmsContract. It also
 * supplies an MmsBuilder created from the inherited provider, account and context.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.content.Context;
import android.net.Uri;

import com.sec.android.sCloudSync.Contracts.MmsContract;
import com.sec.android.sCloudSync.Util.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Util.Builders.MmsBuilder;

public class MMSBackupSyncAdapter extends AbstractBackupSyncAdapter {
    /**
     * The log tag differs from the class name and is what getTag returns.
     */
    private static final String TAG = "MMSSyncAdapter";
    public static final String SYNC_NAME = "MMS";

    public MMSBackupSyncAdapter(Context context) {
        super(context);
    }
    
    @Override
    public String getSyncAdapterName() {
        return SYNC_NAME;
    }

    @Override
    public Uri getContentUri() {
        return MmsContract.CONTENT_URI_MMS;
    }

    @Override
    public AbstractBuilder getBuilder() {
        // A new builder is created on each call, bound to the current mProvider and mAccount.
        return new MmsBuilder(mProvider, mAccount, mContext);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public Uri getBackupProgressContentUri() {
        return MmsContract.CONTENT_URI_BACKUP_PROG;
    }
    
    @Override
    public Uri getBackupTableContentUri() {
        return MmsContract.CONTENT_URI_BACKUP;
    }

}
