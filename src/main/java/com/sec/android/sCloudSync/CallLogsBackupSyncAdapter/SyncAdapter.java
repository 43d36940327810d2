/*
 * Runs call log backup syncs for Android's sync framework. onPerformSync runs on the framework's
 * sync thread and hands its arguments, unchanged, to the CallLogsBackupSyncAdapter built in the
 * constructor.
 */
package com.sec.android.sCloudSync.CallLogsBackupSyncAdapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.sec.android.sCloudSync.SyncAdapters.CallLogsBackupSyncAdapter;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

	CallLogsBackupSyncAdapter calllogssync = null;

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		// Built once here, so performSync and cancelSync always reach the same helper.
		this.calllogssync = new CallLogsBackupSyncAdapter(context);
	}

	/**
	 * Called on the framework's sync thread. The sync ends for the framework when this method
	 * returns, so it lasts exactly as long as the helper's performSync.
	 */
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
			SyncResult syncResult) {
		calllogssync.performSync(account, extras, authority, provider, syncResult);
	}

	@Override
	public void onSyncCanceled(){
		// The base call interrupts the sync thread first; the helper is then cancelled from the
		// caller's thread.
		super.onSyncCanceled();
		calllogssync.cancelSync();
	}

}
