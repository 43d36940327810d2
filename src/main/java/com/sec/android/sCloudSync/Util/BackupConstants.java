/*
 * Shared keys and codes for backup work: an intent action, bundle keys for the operation,
 * transaction, device id, details and auto-backup, sync state strings, a progress maximum, and two
 * sets of integer codes.
 */
package com.sec.android.sCloudSync.Util;

public class BackupConstants {
    public static final String INTENT_SYNC_BACKUP = "com.sec.android.sCloudSync.Backup";
    public static final String BUNDLE_OPERATION_TYPE_KEY = "Operation";
    public static final String BUNDLE_TRANSACTION_ID_KEY = "TransasctionID";
    public static final String BUNDLE_BACKUP_DEVICE_ID_KEY = "DeviceId";
    public static final String BUNDLE_GET_BACKUP_DETAILS_KEY = "GetbackupDetails";
    public static final String BUNDLE_AUTOBACKUP_KEY = "AutoBackup";
    public static final String SYNC_STATE_KEY = "SyncState";
    public static final String SYNC_FAILED = "SyncFailed";
    public static final String RESTORE_READY = "RestoreReady";
    /**
     * Not final, so other code can change this maximum at runtime.
     */
    public static int MAXPROGRESS = 100;
    
    /**
     * STATUS and Type reuse the same numbers (1 is FAILED in one set and BACKUP in the other), so
     * the set must be known from context.
     */
    public interface STATUS {
        int NONE = 0;
        int FAILED = 1;
        int SUCCESS = 2;
        int START = 3;
        int PROGRESS = 4;
        int QUOTA_FAILED = 5;
    }

    public interface Type {
        int NONE = 0;
        int BACKUP = 1;
        int RESTORE = 2;
        int UPLOAD = 3;
        int DELETE = 4;
        int DOWNLOAD = 5;
        int AUTO_BACKUP = 6;
    }
}
