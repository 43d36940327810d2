/*
 * Plugs system settings into the shared backup flow of AbstractBackupSyncAdapter. It names the
 * feature SETTINGS and supplies the system settings URI and the backup and backup-progress URIs
 * from SettingsContract. It also supplies a SystemsettingsBuilder created from the inherited
 * provider, account and context.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.content.Context;
import android.net.Uri;

import com.sec.android.sCloudSync.Contracts.SettingsContract;
import com.sec.android.sCloudSync.Util.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Util.Builders.SystemsettingsBuilder;

public class SettingsBackupSyncAdapter extends AbstractBackupSyncAdapter {
    /**
     * The log tag differs from the class name and is what getTag returns.
     */
    private static final String TAG = "SettingsSyncAdapter";
    public static final String SYNC_NAME = "SETTINGS";

    public SettingsBackupSyncAdapter(Context context) {
        super(context);
    }
      
    @Override
    public String getSyncAdapterName() {
        return SYNC_NAME;
    }

    @Override
    public Uri getContentUri() {
        return SettingsContract.CONTENT_URI_SYSTEM;
    }

    @Override
    public AbstractBuilder getBuilder() {
        // A new builder is created on each call, bound to the current mProvider and mAccount.
        return new SystemsettingsBuilder(mProvider, mAccount, mContext);
    }

    @Override
    public String getTag() {
        return TAG;
    }
    
    @Override
    public Uri getBackupProgressContentUri() {
        return SettingsContract.CONTENT_URI_BACKUP_PROG;
    }

    @Override
    public Uri getBackupTableContentUri() {
        return SettingsContract.CONTENT_URI_BACKUP;
    }
}
