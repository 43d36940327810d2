/*
 * Runs the browser's individual sync adapters through a bound IDataSync binder, based on per-item
 * switches stored in the internet-sync settings provider. onCreate fills a static map from switch
 * key to adapter. performSync reads every key whose value is 1 into a static set. Only when the
 * master internet-data key is among them does it run the adapter mapped to each remaining key. It
 * then hands the shared SyncResult back inside the caller's DataSyncResult. cancelSync sets a flag
 * checked before each adapter starts and forwards the cancel to every mapped adapter.
 */
package com.sec.android.sCloudSync.Services;

import android.app.Service;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.sec.android.sCloudSync.Constants.SBrowserContract;
import com.sec.android.sCloudSync.IDataSync.DataSyncResult;
import com.sec.android.sCloudSync.IDataSync.IDataSync;
import com.sec.android.sCloudSync.SyncAdapters.AbstractSyncAdapter;
import com.sec.android.sCloudSync.SyncAdapters.BrowserSyncAdapter;
import com.sec.android.sCloudSync.SyncAdapters.SBrowserSavedPagesSyncAdapter;
import com.sec.android.sCloudSync.SyncAdapters.SBrowserTabSyncAdapter;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.UtilConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class SBrowserSyncService extends Service {

	private final static String TAG = "SBROWSER-SYNC";

	private static final String SYNC_BOOKMARKS = "sync_bookmarks";
	private static final String SYNC_TABS = "sync_open_pages";
	private static final String SYNC_SAVEDPAGES = "sync_saved_pages";
	private static final String SYNC_INTERNET_DATA = "sync_internet_data";

	/**
	 * Keys are the provider's SYNC_KEY strings; an enabled key with no entry here is skipped
	 * because get returns null.
	 */
	private static final Map<String,AbstractSyncAdapter> ADAPTER_MAP = new HashMap<String,AbstractSyncAdapter>();
	/**
	 * Static and shared across calls: cleared before each read and again after the adapters run.
	 */
	private static final HashSet<String> ENABLED_SYNC = new HashSet<String>();
	
	/**
	 * Reset at the start of each performSync and read before each adapter starts, so a cancel
	 * stops adapters that have not begun yet; a running adapter is stopped only through its own
	 * cancelSync.
	 */
	private boolean isCancel;
	
	private final IDataSync.Stub mBinder = new IDataSync.Stub() {

		@Override
		public DataSyncResult performSync(String accountName, String authority,
				DataSyncResult dataSyncresult) {
			
			isCancel = false;
			
			Bundle syncbundle = dataSyncresult.getBundle();
			SyncResult syncresult = dataSyncresult.getSyncResult();
			

			Uri internetDataUri = UriTool.
					addCallerIsSyncAdapterParameter(
							SBrowserContract.SBrowser_INTERNETSYNC_URI
							, UtilConstants.CALLER_IS_SYNCADAPTER);

			String[] projection = {"SYNC_KEY","SYNC_VALUE"};
			Cursor c = getContentResolver().
					query(internetDataUri,projection,null,null,null);
			// When the query returns null, no adapter runs and the result goes back with its sync
			// result unchanged.
			if (c!=null){
				ENABLED_SYNC.clear();
				while (c.moveToNext()){
					String key = c.getString(c.getColumnIndex("SYNC_KEY"));
					int value = c.getInt(c.getColumnIndex("SYNC_VALUE"));
					// Any SYNC_VALUE other than 1 leaves the key out.
					if (value == 1){
						ENABLED_SYNC.add(key);
					}
				}
				c.close();
				// Individual items are synced only when internet data sync itself is enabled
				if (ENABLED_SYNC.contains(SYNC_INTERNET_DATA)){
					// Removed so only item switches remain; for example, rows
					// {sync_internet_data:1, sync_bookmarks:1, sync_open_pages:0} run the bookmark
					// adapter alone.
					ENABLED_SYNC.remove(SYNC_INTERNET_DATA);
					for (String enableSync : ENABLED_SYNC){
						if (!isCancel){
							AbstractSyncAdapter adapter = ADAPTER_MAP.get(enableSync);
							if (adapter != null){
								adapter.performSync(accountName, syncbundle, authority, syncresult);
							}
						}
					}
					ENABLED_SYNC.clear();
				}
			}

			dataSyncresult.setSyncResult(syncresult);
			return dataSyncresult;
		}

		@Override
		public void cancelSync() {
			isCancel = true;
			
			for (String key : ADAPTER_MAP.keySet()){
				AbstractSyncAdapter adapter = ADAPTER_MAP.get(key);
				adapter.cancelSync();
			}
		}
	};


	@Override
	public void onCreate() {
		super.onCreate();
		ADAPTER_MAP.put(SYNC_SAVEDPAGES, new SBrowserSavedPagesSyncAdapter(this.getApplicationContext()));
		ADAPTER_MAP.put(SYNC_TABS, new SBrowserTabSyncAdapter(this.getApplicationContext()));
		ADAPTER_MAP.put(SYNC_BOOKMARKS, new BrowserSyncAdapter(this.getApplicationContext()));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		LOG.f(TAG, "SYNC SERVICE END");
		super.onDestroy();
	}

}
