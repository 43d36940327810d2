/*
 * Points the generic browser item adapter at the tabs table, with adapter name TABS and ctid key
 * TB.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.content.Context;

/**
 * Syncs the browser app's open tabs.
 */
public class SBrowserTabSyncAdapter extends SBrowserItemSyncAdapter {
    public SBrowserTabSyncAdapter(Context context) {
        super(context, "tabs", "TABS", "TABS_CID_PLACEHOLDER", "TB");
    }
}
