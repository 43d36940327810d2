/*
 * Holds bookmark table uris. CONTENT_URI is built from AUTHORITY, while SBROWSER_CONTENT_URI
 * spells out its own authority and so does not follow AUTHORITY.
 */
package com.sec.android.sCloudSync.Contracts;

import android.net.Uri;

/**
 * The bookmarks tables of the stock browser and of the browser app before version 15.
 */
public class BrowserContract {
    public static final String AUTHORITY = "com.android.browser";

    public static final Uri SBROWSER_CONTENT_URI = Uri.parse("content://com.sec.android.app.sbrowser.browser/bookmarks");

    public static class Bookmarks {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/bookmarks");
    }
}
