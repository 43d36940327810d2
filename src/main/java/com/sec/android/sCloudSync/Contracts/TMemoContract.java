/*
 * Content uri of the T Memo memo table, under the authority held in UtilConstants.TMEMO_AUTH.
 */
package com.sec.android.sCloudSync.Contracts;

import android.net.Uri;

import com.sec.android.sCloudSync.Util.UtilConstants;

/**
 * The T Memo app's memo rows.
 */
public class TMemoContract {
    public static final Uri MEMO_URI = Uri.parse("content://" + UtilConstants.TMEMO_AUTH + "/memo");
}
