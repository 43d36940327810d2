/*
 * Plugs SMS records into the shared backup flow of AbstractBackupSyncAdapter. It names the feature
 * SMS and supplies the SMS URI and the backup and backup-progress URIs from SmsContract. It also
 * supplies an SmsBuilder created from the inherited provider, account and context.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.content.Context;
import android.net.Uri;

import com.sec.android.sCloudSync.Contracts.SmsContract;
import com.sec.android.sCloudSync.Util.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Util.Builders.SmsBuilder;

public class SMSBackupSyncAdapter extends AbstractBackupSyncAdapter {
    /**
     * The log tag differs from the class name and is what getTag returns.
     */
    private static final String TAG = "SMSSyncAdapter";
    public static final String SYNC_NAME = "SMS";

    public SMSBackupSyncAdapter(Context context) {
        super(context);
    }

    @Override
    public String getSyncAdapterName() {
        return SYNC_NAME;
    }

    @Override
    public Uri getContentUri() {
        return SmsContract.CONTENT_URI_SMS;
    }

    @Override
    public AbstractBuilder getBuilder() {
        // A new builder is created on each call, bound to the current mProvider and mAccount.
        return new SmsBuilder(mProvider, mAccount, mContext);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public Uri getBackupProgressContentUri() {
        return SmsContract.CONTENT_URI_BACKUP_PROG;
    }

    @Override
    public Uri getBackupTableContentUri() {
        return SmsContract.CONTENT_URI_BACKUP;
    }
}
