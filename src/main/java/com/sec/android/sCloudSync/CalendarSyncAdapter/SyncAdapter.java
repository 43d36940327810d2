/*
 * Runs calendar syncs for Android's sync framework. The framework calls onPerformSync on its own
 * sync thread and onSyncCanceled when it stops that sync. Both go to the one CalendarSyncAdapter
 * built in the constructor, so a cancel reaches the same instance that is doing the work.
 */
package com.sec.android.sCloudSync.CalendarSyncAdapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.sec.android.sCloudSync.SyncAdapters.CalendarSyncAdapter;

/**
 * Framework entry point that hands each sync and cancel to one CalendarSyncAdapter, created once and
 * reused for every sync.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    CalendarSyncAdapter calendarSync = null;
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        calendarSync = new CalendarSyncAdapter(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        // syncResult is passed on for the helper to fill.
        calendarSync.performSync(account, extras, authority, provider, syncResult);
    }
    
    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        // The cancel is passed on after the base class has handled it.
        calendarSync.cancelSync();
    }
}
