/*
 * Builds two content uris of the browser app's provider from one authority string, so both always
 * reach the same provider.
 */
package com.sec.android.sCloudSync.Constants;

import android.net.Uri;

/**
 * The browser app's internet-sync settings (SYNC_KEY, SYNC_VALUE) and its sync-state row.
 */
public class SBrowserContract {
    public static final String AUTHORITY = "com.sec.android.app.sbrowser";

    public static final Uri SBrowser_INTERNETSYNC_URI = Uri.parse("content://" + AUTHORITY + "/internetsync");
    public static final Uri SBROWSER_SYNC_STATE_URI = Uri.parse("content://" + AUTHORITY + "/syncstate");
}
