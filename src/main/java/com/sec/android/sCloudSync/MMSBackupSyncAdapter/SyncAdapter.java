/*
 * Connects the Android sync framework to an MMSBackupSyncAdapter helper. The framework runs
 * onPerformSync on its own background thread, and that method passes every argument to the helper
 * unchanged.
 */
package com.sec.android.sCloudSync.MMSBackupSyncAdapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.sec.android.sCloudSync.SyncAdapters.MMSBackupSyncAdapter;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

	MMSBackupSyncAdapter mmssync = null;

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		// The helper is built once per adapter, so every sync run and every cancel reach the same
		// instance.
		this.mmssync = new MMSBackupSyncAdapter(context);
	}

	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
			SyncResult syncResult) {
		mmssync.performSync(account, extras, authority, provider, syncResult);
	}

	@Override
	public void onSyncCanceled(){
		// The base call interrupts the running sync thread before the helper is told to stop.
		super.onSyncCanceled();
		mmssync.cancelSync();
	}
}
