/*
 * Content uris of the settings provider. All are built from one base, so all three tables resolve
 * under the same authority.
 */
package com.sec.android.sCloudSync.Contracts;

import android.net.Uri;

/**
 * The settings provider's system settings, with the backup status and backup progress tables of the same provider.
 */
public class SettingsContract {
    private static final String BASE = "content://settings/";

    public static final Uri CONTENT_URI_SYSTEM = Uri.parse(BASE + "system");
    public static final Uri CONTENT_URI_BACKUP = Uri.parse(BASE + "backup");
    public static final Uri CONTENT_URI_BACKUP_PROG = Uri.parse(BASE + "backup_progress");
}
