/*
 * Marks a content URI as a sync-adapter call by adding the named query parameter with the value
 * true; the Uri passed in stays as it was.
 */
package com.sec.android.sCloudSync.Tools;

import android.net.Uri;

public class UriTool {

    /**
     * Appends the given parameter name with the value "true", so the provider treats the call as
     * coming from a sync adapter.
     */
    public static Uri addCallerIsSyncAdapterParameter(Uri uri, String paramName) {
        return uri.buildUpon().appendQueryParameter(paramName, "true").build();
    }
}
