/*
 * Points the generic browser item adapter at the savedpages table, with adapter name SAVEDPAGES
 * and ctid key SP.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.content.Context;

/**
 * Syncs the browser app's saved pages.
 */
public class SBrowserSavedPagesSyncAdapter extends SBrowserItemSyncAdapter {
    public SBrowserSavedPagesSyncAdapter(Context context) {
        super(context, "savedpages", "SAVEDPAGES", "SAVEDPAGES_CID_PLACEHOLDER", "SP");
    }
}
