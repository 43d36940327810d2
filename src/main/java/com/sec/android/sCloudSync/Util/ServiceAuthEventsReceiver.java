/*
 * Handles account changes and backup/restore broadcasts for the providers in authorityList. On an
 * account change it checks whether an account of UtilConstants.ACCOUNT_TYPE exists, turns on
 * automatic sync for installed providers when one is added, and starts AccountsChangeService with
 * the kind of change. Flags in the UtilConstants.SYNC_META preferences make an already recorded
 * add or removal return early. A backup/restore request starts or cancels sync for those providers
 * on the first matching account.
 */
package com.sec.android.sCloudSync.Util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.sec.android.sCloudSync.Contracts.BrowserContract;

import java.util.ArrayList;

/**
 * Broadcast receiver for Samsung account changes and backup/restore sync requests
 */
public class ServiceAuthEventsReceiver extends BroadcastReceiver {

	private static final String TAG = "ServiceAuthEventsReceiver";

	/**
	 * Sync authorities handled, filled once at class load; authorities whose provider is not
	 * installed are skipped where resolveContentProvider is checked.
	 */
	private static ArrayList<String> authorityList = new ArrayList<String>();
	
	static {
		authorityList.add(CalendarContract.AUTHORITY);
		authorityList.add(ContactsContract.AUTHORITY);
		authorityList.add(BrowserContract.AUTHORITY);
		authorityList.add(UtilConstants.SMEMO_AUTH);
		authorityList.add(UtilConstants.TMEMO_AUTH);
	}
	
    public ServiceAuthEventsReceiver() {
    }
    
    /* Receives broadcasted intents */
    @Override
    public void onReceive(Context context, Intent intent) {
        
        String action = intent.getAction();
       
        SharedPreferences syncMeta = context.getSharedPreferences(UtilConstants.SYNC_META.NAME, Context.MODE_PRIVATE);
        
        if (action.equals(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION)) {
        	
        	//this intent should start the AccountsChangeService to perform things in background.
        	Intent serviceIntent = new Intent(context, AccountsChangeService.class);
        	
    		AccountManager accountManager = AccountManager.get(context);
    		Account[] acc = accountManager.getAccountsByType(UtilConstants.ACCOUNT_TYPE);
    		// No account left: return if the removed flag is already set. This receiver only reads
    		// the flag and never sets it.
    		if (acc.length == 0) {
    			//check pref if account was already removed before
    			if(syncMeta.getBoolean(UtilConstants.SYNC_META.KEY.ACCOUNT_REMOVED, false)) return;
    			
    			serviceIntent.putExtra(UtilConstants.INTENT.KEY.ACCOUNT_UPDATED, UtilConstants.INTENT.VALUE.ACCOUNT_REMOVED);
    			
    			LOG.i(TAG, "Samsung Account has been removed");
    		} else {
    			//check pref if account was already added before
    			if(syncMeta.getBoolean(UtilConstants.SYNC_META.KEY.ACCOUNT_ADDED, false)) return;
    			
    			//enable automatic sync for every installed provider
    			for (String authority: authorityList) {
    				PackageManager pm =context.getPackageManager();
    				ProviderInfo pi = pm.resolveContentProvider(authority, 0);
    				// Only acc[0] is used, even when several accounts of this type exist.
    				if (pi!=null) ContentResolver.setSyncAutomatically(acc[0], authority, true);
    			}
    			
    			serviceIntent.putExtra(UtilConstants.INTENT.KEY.ACCOUNT_UPDATED, UtilConstants.INTENT.VALUE.ACCOUNT_ADDED);
    			serviceIntent.putExtra(UtilConstants.INTENT.KEY.ACCOUNT_NAME, acc[0].name);
    			
    			LOG.i(TAG, "Samsung Account has been added");
    		}
        	
        	LOG.i(TAG, "Samsung Account changed. Recieved Intent:" + action);
            context.startService(serviceIntent);
            
        } else if (action.equals(UtilConstants.INTENT.ACTION.BACKUP_RESTORE_REQUEST)) {
			// A missing extra counts as true, so a broadcast without it starts sync.
			boolean isRequested = intent.getBooleanExtra(UtilConstants.INTENT.KEY.REQUEST, true);
			
			LOG.i(TAG, "BACKUP_RESTORE_REQUEST : " + isRequested);
			
			AccountManager accountManager = AccountManager.get(context);
    		Account[] acc = accountManager.getAccountsByType(UtilConstants.ACCOUNT_TYPE);
    		if (acc.length == 0) {
    			return;
    		}
			
			if (isRequested) {
				Bundle extras = new Bundle();
				
				for (String authority: authorityList) {
    				PackageManager pm =context.getPackageManager();
    				ProviderInfo pi = pm.resolveContentProvider(authority, 0);
    				if (pi!=null) ContentResolver.requestSync(acc[0], authority, extras);
    			}
				
			} else {
				for (String authority: authorityList) {
					// Cancels only when a sync is running or queued for that authority; unlike the
					// start branch, provider installation is not checked here.
					boolean cancelSync = ContentResolver.isSyncActive(acc[0], authority);
					cancelSync = cancelSync || ContentResolver.isSyncPending(acc[0], authority);
					
					if (cancelSync) ContentResolver.cancelSync(acc[0], authority);
				}	
			}
        } else {
        	LOG.i(TAG, "Unknown intent received: " + action);
        }
    }
}
