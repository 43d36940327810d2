/*
 * Content uris of the mms provider, built from one base that ends in a slash, so each table name
 * is appended directly.
 */
package com.sec.android.sCloudSync.Contracts;

import android.net.Uri;

/**
 * The MMS provider's messages (pdu) with their addresses, parts and pending rows, with the backup
 * status and backup progress tables of the same provider. CONTENT_URI opens a part's file named
 * by its filename parameter.
 */
public class MmsContract {
    private static final String BASE = "content://mms/";

    public static final Uri CONTENT_URI_MMS = Uri.parse(BASE + "pdu");
    /**
     * Built without BASE, so it has no trailing slash and no table segment, unlike the other uris
     * here.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://mms");
    public static final Uri CONTENT_URI_ADDR = Uri.parse(BASE + "addr");
    public static final Uri CONTENT_URI_PART = Uri.parse(BASE + "part");
    public static final Uri CONTENT_URI_PENDING = Uri.parse(BASE + "pending");
    public static final Uri CONTENT_URI_BACKUP = Uri.parse(BASE + "backup");
    public static final Uri CONTENT_URI_BACKUP_PROG = Uri.parse(BASE + "backup_progress");
}
