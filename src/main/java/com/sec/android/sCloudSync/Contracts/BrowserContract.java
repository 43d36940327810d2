package com.sec.android.sCloudSync.Contracts;

import android.net.Uri;

/**
 * The browser's bookmarks table.
 */
public class BrowserContract {
    public static final String AUTHORITY = "com.android.browser";

    public static class Bookmarks {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/bookmarks");
    }
}
