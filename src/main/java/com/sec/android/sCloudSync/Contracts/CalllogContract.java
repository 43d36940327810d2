/*
 * Content uris of the call_log provider. All are built from one base, so every table resolves
 * under the same authority.
 */
package com.sec.android.sCloudSync.Contracts;

import android.net.Uri;

/**
 * The call log provider's calls, with the backup status and backup progress tables of the same provider.
 */
public class CalllogContract {
    private static final String BASE = "content://call_log/";

    public static final Uri CONTENT_URI_CALL_LOG = Uri.parse(BASE + "calls");
    public static final Uri CONTENT_URI_BACKUP = Uri.parse(BASE + "backup");
    public static final Uri CONTENT_URI_BACKUP_PROG = Uri.parse(BASE + "backup_progress");
}
