/*
 * Content uris of the sms provider, built from one base.
 */
package com.sec.android.sCloudSync.Contracts;

import android.net.Uri;

/**
 * The SMS provider's messages, with the backup status and backup progress tables of the same provider.
 */
public class SmsContract {
    private static final String BASE = "content://sms/";

    public static final Uri CONTENT_URI_SMS = Uri.parse(BASE + "sms");
    public static final Uri CONTENT_URI_BACKUP = Uri.parse(BASE + "backup");
    public static final Uri CONTENT_URI_BACKUP_PROG = Uri.parse(BASE + "backup_progress");
}
