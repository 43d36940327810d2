/*
 * Content uris of the S Memo provider, each a table name appended to a base whose authority comes
 * from UtilConstants.SMEMO_AUTH. Changing that constant moves all three uris.
 */
package com.sec.android.sCloudSync.Contracts;

import android.net.Uri;

import com.sec.android.sCloudSync.Util.UtilConstants;

/**
 * The S Memo app's memo rows, their extra data and the tracker of the files they name.
 */
public class SMemoContract {
    private static final String BASE = "content://" + UtilConstants.SMEMO_AUTH + "/";

    public static final Uri SMEMO_URI = Uri.parse(BASE + "PenMemo");
    public static final Uri SMEMO_EXTDATA_URI = Uri.parse(BASE + "ExtData");
    public static final Uri FILETRACKER_URI = Uri.parse(BASE + "FileTracker");
}
