/*
 * Connects the Android sync framework to an SMemoSyncAdapter helper. The helper gets the account
 * name, the extras, the authority and the result, but not the ContentProviderClient.
 */
package com.sec.android.sCloudSync.SMemoSyncAdapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.sec.android.sCloudSync.SyncAdapters.SMemoSyncAdapter;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
	
	SMemoSyncAdapter sMemoSync = null;
	
	
	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		// The helper is created once per adapter and shared by sync runs and cancels.
		this.sMemoSync = new SMemoSyncAdapter(context);
	}
	

	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
			SyncResult syncResult) {
		// Reading account.name throws if a null account is ever passed.
		sMemoSync.performSync(account.name, extras, authority, syncResult);
	}
	
	public void onSyncCanceled(){
		// The base call interrupts the sync thread first.
		super.onSyncCanceled();
		sMemoSync.cancelSync();
	}
}
