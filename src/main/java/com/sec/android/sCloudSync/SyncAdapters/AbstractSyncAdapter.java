/*
 * Runs a two-way sync between a local content provider and a cloud key-value record service for
 * one account, with subclasses supplying the URIs, column names and record builder. performSync
 * acquires the provider, loads the last sync time, gets auth and calls serviceStart. handleSync
 * then collects the server's changed keys, either incrementally since the last time or by a full
 * key scan, and filters them against local rows. It uploads dirty local rows in chunks and applies
 * the server's acknowledgements locally, downloads and applies the remaining server changes, and
 * stores the new sync time. mServerChangedRecords, mLocalChangedRecords, mLastSyncTime and
 * mBuilder carry state between these steps, and the volatile cancel flag set by cancelSync is
 * checked inside every transfer loop.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.SyncStats;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.sec.android.sCloudSync.Auth.AuthControlForNewDataRelay;
import com.sec.android.sCloudSync.Auth.AuthManager;
import com.sec.android.sCloudSync.Auth.IAuthControl;
import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.R;
import com.sec.android.sCloudSync.Records.KVSItem;
import com.sec.android.sCloudSync.Records.KVSResponse;
import com.sec.android.sCloudSync.Records.RecordBase;
import com.sec.android.sCloudSync.Records.RecordItem;
import com.sec.android.sCloudSync.Records.RecordItemResponse;
import com.sec.android.sCloudSync.Records.RecordKey;
import com.sec.android.sCloudSync.Records.RecordSetItem;
import com.sec.android.sCloudSync.ServiceManagers.ICloudServiceManager;
import com.sec.android.sCloudSync.Tools.AppTool;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.ServerCommonConstants;
import com.sec.android.sCloudSync.Util.SyncException;
import com.sec.android.sCloudSync.Util.TimeManager;
import com.sec.android.sCloudSync.Util.UtilConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

public abstract class AbstractSyncAdapter
{
	/**
	 * Running-size threshold used by updateLocalDb: keys are grouped until their summed server
	 * sizes exceed 1024*1024 = 1,048,576, and the key that crosses the limit is included in that
	 * group.
	 */
	private static final long MAX_DOWNLOAD = 1024 * 1024;
	/**
	 * Default upload threshold for checkUploadLimit; getLocalUpdates measures it as the summed
	 * length of parsed values in characters, not bytes.
	 */
	private static final long MAX_UPLOAD = 1024 * 1024;
	
	/**
	 * Page size requested from both getUpdates and getKeys while scanning server keys.
	 */
	private static final int GET_KEYS_SIZE = 250;
	
    /**
     * SharedPreferences file that holds per-adapter sync times when the subclass gives no sync
     * state URI or column.
     */
    protected static final String SYNC_META_DATA = "SyncMetaData";
	
    /**
     * Number of keys per getItems, setItems or deleteItems request; for example 60 keys go out as
     * requests of 25, 25 and 10.
     */
    private static final int SIZE = 25;
    
	/**
	 * getUpdates response codes that make handleError fall back to a full key scan through
	 * getAllkeys.
	 */
	private static final int TOO_OLD_TIME_STAMP = 20002;
	private static final int TOO_YOUNG_TIME_STAMP = 29006;
	
	/**
	 * Operation type passed to handleResponse: this one queues a local update clearing the dirty
	 * flag, while DELETE_FROM_SERVER queues a local row delete.
	 */
	private static final int UPDATE_TO_SERVER = 0;
	private static final int DELETE_FROM_SERVER = 1;

	/**
	 * Default key header; generated keys look like DATASYNC_<adapter>_<deviceId>_<uuid>, and a
	 * local row whose key lacks the header is treated as never uploaded.
	 */
	private static final String SYNC_BASE_KEY		= "DATASYNC";

	/**
	 * Separates per-adapter segments in the sync state column, which reads like
	 * "<adapterA><timeA>__<adapterB><timeB>__".
	 */
	private static final String DELIMITER			= "__";

	/**
	 * Built lazily by getBuilder wherever it is needed and set back to null at the end of
	 * performSync, so each sync starts with a new builder.
	 */
	protected AbstractBuilder	mBuilder 					= null;
	
	/**
	 * Maps a record key to its local row id for rows sent in the current upload; handleResponse
	 * uses it to find the row each server acknowledgement refers to.
	 */
	protected Map<String, Long> 	mLocalChangedRecords 	= null;
	/**
	 * Server key to KVSItem for changes still to download; an item's id stays -1 until
	 * removePreSyncedRecords links it to an existing local row.
	 */
	protected Map<String, KVSItem> 	mServerChangedRecords 	= null;
	/**
	 * Volatile because cancelSync sets it from another thread; the loops poll it and throw
	 * SyncException(9) when it is set.
	 */
	protected volatile boolean mbSyncCanceled = false;
	
	/**
	 * Loaded at the start of performSync, advanced to each key page's max timestamp and persisted
	 * at the end of handleSync; null selects a full key scan.
	 */
	private String					  mLastSyncTime;
    /**
     * Static, so it is read once by the first adapter constructed in the process and shared by all
     * later ones.
     */
    private static String             mClientDeviceId               = null;
	
	private Context                   mContext;
	private Account                   mAccount;
	/**
	 * Acquired in performSync and released both on its early return and in its finally block.
	 */
	private ContentProviderClient     mProvider                  = null;
    private IAuthControl              mAuthControl               = null;
    private TimeManager               mTimeManager               = null;
	
    private ICloudServiceManager      mServiceManager           = null;
    
    public AbstractSyncAdapter(Context context, ICloudServiceManager serviceManager)
	{
	    mContext    = context;
	    
	    if(mClientDeviceId == null)
	    {
	        mClientDeviceId = AppTool.getClientDeviceId(mContext);
	    }
	    
	    mAuthControl        = new AuthControlForNewDataRelay();
	    mTimeManager        = TimeManager.create(context);
	    mServiceManager     = serviceManager;
	}
	
	protected final Context getContext()
	{
		return mContext;
	}
	
	protected final ContentProviderClient getProvider()
	{
		return mProvider;
	}
	
	protected final void resetLastSyncTime()
	{
		mLastSyncTime = null;
	}
	
	protected final Account getAccount()
	{
		return mAccount;
	}
	
	/**
	 * Hook run after a successful cloud start; returning false skips handleSync and reports "e" to
	 * serviceEnd.
	 */
	protected boolean prepareSync() throws SyncException
	{
	    return true;
	}
	
	/**
	 * Chunk size for removePreSyncedRecords, so each IN clause built there holds at most 100 keys.
	 */
	private int getSplitServerChangeSize()
	{
		return 100;
	}
	
	protected String getLocalUpdatesSelection()
	{
		return getDirtyColumnName() + " = 1";
	}
	/**
	 * Descending on the deleted column puts deleted rows (1) ahead of live rows (0) in the upload
	 * scan.
	 */
	private String getLocalUpdatesSortOrder()
	{
		return getDeletedColumnName() + " DESC";
	}
	
	/**
	 * Applies a server change to a row that already exists locally by deleting that row and,
	 * unless the server copy is deleted, inserting the server value with its key and timestamp
	 * through the builder. A failed provider delete is only logged and the insert still runs; the
	 * result is false when the value is null or empty or the insert fails.
	 */
	protected boolean doUpdateDelete( KVSItem kvsItem, RecordItem item, SyncStats stats )
	{
		final long itemId = kvsItem.getID();
		Uri uri = ContentUris.withAppendedId(getContentUri(), itemId);
		uri = UriTool.addCallerIsSyncAdapterParameter(uri, getCallerSyncAdapter()).buildUpon()
		 			.appendQueryParameter(getAccountName(), mAccount.name)
		 			.appendQueryParameter(getAccountType(), mAccount.type)
		 		.build();

		boolean result = false;
		try
		{
			mProvider.delete(uri, null, null);
		}
		catch (RemoteException e1)
		{
			e1.printStackTrace();
			LOG.f(getTag(), "COULDN'T DELETE LOCAL RECORD");
		}
		
		if (item.isDeleted() == false)
		{
			String data = item.getValue();
			if (data != null && data.equals("") == false)
			{
				if(mBuilder == null)
				{
					mBuilder = getBuilder();
				}
				result = mBuilder.insert(data, item.getKEY(), item.getTimeStamp());
				if (result == false)
				{
					LOG.i(getTag(), "UpdateLocalDb: Error occured during Update (insertion)");		
				}
				else
				{
					stats.numUpdates++;
				}	
			}
		}
		else
		{
			// A server deletion is complete once the local row is removed, so it counts as
			// success.
			result = true;
			stats.numDeletes++;
		}
		
		return result;
	}
	
	/**
	 * Creates a local row from a server record that has no local counterpart; an empty or null
	 * value yields false and no insert.
	 */
	protected boolean doInsert( KVSItem kvsItem, RecordItem item, SyncStats stats ) throws SyncException
	{
		boolean result = false;
		
		String data = item.getValue();
		if( ( null != data ) && ( false == data.equals("") ) )
		{
			if(mBuilder == null)
			{
				mBuilder = getBuilder();
			}
			
			result = mBuilder.insert(data, item.getKEY(), item.getTimeStamp());
			
			if (result == false)
			{
				LOG.i(getTag(), "Unable to insert the contact with key ");
			}
			else
			{
				stats.numInserts++;
			}
		}
		return result;
	}
	/**
	 * Splits the pending server keys into download groups by size. Example with sizes 600K, 500K
	 * and 100K: after the second key the total 1.1M exceeds the limit, so the first two are
	 * fetched together and the third is fetched by the trailing call.
	 */
	protected void updateLocalDb(SyncStats stats) throws SyncException
	{		
		long downloadSize = 0;
		if(mBuilder == null)
		{
			mBuilder = getBuilder();
		}
		final List<String> keyList = new ArrayList<String>();
		for (final Map.Entry<String, KVSItem> entry : mServerChangedRecords.entrySet())
		{
			keyList.add(entry.getKey());
			final long size = entry.getValue().getSize();
			downloadSize += size;
			if (downloadSize > MAX_DOWNLOAD)
			{
				getItemsFromKeys(keyList, stats);								
				keyList.clear();
				downloadSize = 0;
			}
		}
		if (keyList.size() > 0)
		{			
			getItemsFromKeys(keyList, stats);	
		}
	}
	
	/**
	 * Fetches full records in slices of SIZE keys and applies each to the local database: an
	 * update or delete when the key is linked to a local row, nothing for a deletion of a record
	 * absent locally, and an insert otherwise.
	 */
	private void getItemsFromKeys( List<String> keyList, SyncStats stats ) throws SyncException
	{
		List<RecordItem> recordItems;
		ICloudServiceManager recordServiceManager;
		KVSResponse itemResponse;
		int ret_code;
		
		int count = keyList.size();
		
		int prev = 0;
		
		while( count > prev )
		{
			int next = prev + SIZE;
			
			// Checked before each request so a cancel stops between slices.
			if( true == mbSyncCanceled )
			{
				throw new SyncException(9);
			}
			
			if( count < next )
			{
				next = count;
			}
			
			try
			{
			    recordServiceManager = getCloudServiceManager();
			    itemResponse		 = recordServiceManager.getRecordServiceManager().getItems(keyList.subList(prev, next));
			}
			catch (SyncException e)
			{
				e.printStackTrace();
				LOG.e(getTag(), "UpdateLocalDb: Sync exception recieved :- " + e.getMessage());
				throw e;
			}			
			// Advanced before the response is examined, so a failed slice is not retried.
			prev = next;
			
			ret_code = itemResponse.getResponseCode();
			if (ret_code == 0)
			{
				recordItems = itemResponse.getItemDetailsList();
				if (recordItems == null || recordItems.isEmpty() == true)
				{
					LOG.i(getTag(), "UpdateLocalDb: No records for KEY List ");
					// An empty result stops the remaining slices of this group, not only the
					// current one.
					break;
				}
				
				for( RecordItem item : recordItems )
				{
					// Items are matched back by key to learn whether removePreSyncedRecords linked
					// them to a local row.
					KVSItem kvsItem = mServerChangedRecords.get(item.getKEY());
					boolean result;
					if (kvsItem == null)
					{
						LOG.e(getTag(), "GetItems retured a key which is not found in list of serverkeys. Key = " + item.getKEY());
						continue;
					}
					if( true == mbSyncCanceled )
					{
						throw new SyncException(9);
					}
					if (kvsItem.getID() > 0) // record in server is already in local
					{
						result = doUpdateDelete(kvsItem, item, stats);
					}
					else if (item.isDeleted() == true)
					{
						result = true;
					}
					else
					{
						result = doInsert( kvsItem, item, stats );
					}					
					// A cancel seen after a successful write stops before the next item is
					// applied.
					if( result && true == mbSyncCanceled )
					{
						throw new SyncException(9);
					}
				}
				
				recordItems.clear();
				
			}
			else
			{
				// The sync time is kept, so the next sync asks for these changes again.
				LOG.i(getTag(), "UpdateLocalDb: GetItems returned " + ret_code);
				resetLastSyncTime();
			}
		}
	}
	
	/**
	 * Applies the operations in chunks of the builder's batch size; a failing chunk is logged and
	 * skipped, and later chunks are still applied. Example: 250 operations with batch size 100 go
	 * as 100, 100 and 50.
	 */
	private void doApplyBatch(List<ContentProviderOperation> operations)
	{
		if (operations == null)
		{
			return;
		}
		if(mBuilder == null)
		{
			mBuilder = getBuilder();
		}
		int count = operations.size();
		int batchSize = mBuilder.getBatchSize();
		int prev = 0;
		ArrayList<ContentProviderOperation> subOps = new ArrayList<ContentProviderOperation>(batchSize);
		while(count > prev)
		{
			int next = prev + batchSize;
			if(count < next)
			{
				next = count;
			}
			subOps.clear();
			subOps.addAll(operations.subList(prev, next));
			try
			{
				mProvider.applyBatch(subOps);
			}
			catch(Exception e)
			{
				LOG.e(getTag(), "doApplyBatch: Exception is" + e.getMessage());
			}
			prev = next;
		}
	}
	protected Map<String, KVSItem> getServerUpdates() throws SyncException
	{
		Map<String, KVSItem> serverChanges = new HashMap<String, KVSItem>();
		// A fresh map per call, so keys from an earlier sync never leak into this one.
		return getServerUpdate(serverChanges);
	}
	
    /**
     * With a stored sync time, pages through getUpdates from that time, following each page's next
     * key and advancing mLastSyncTime to the page's max timestamp, then filters the collected keys
     * in chunks before returning them. Without a stored time it runs the full scan in getAllkeys
     * instead.
     */
    private Map<String, KVSItem> getServerUpdate(Map<String, KVSItem> serverChanges) throws SyncException
    {
        Map<String, KVSItem> keyMap = null;
        String startKey = null;
        LOG.f(getTag(), "Last Sync Time : " + mLastSyncTime);
              
        if (mLastSyncTime != null)
        {
            KVSResponse response;
            while (mbSyncCanceled == false)
            {
                ICloudServiceManager recordServiceManager = getCloudServiceManager();
                response = recordServiceManager.getRecordServiceManager().getUpdates(mLastSyncTime, startKey,
                        GET_KEYS_SIZE);

                // The next key is read before the response code is checked.
                startKey = response.getNextKey();

                int ret_code = response.getResponseCode();

                if (ret_code == 0)
                {
                    // A page with no keys ends the scan. On the first page that gives null and no
                    // server changes; a later one keeps the keys gathered from earlier pages.
                    if (addToDownloadKeyList(response, serverChanges) == false)
                    {
                        if (serverChanges.isEmpty())
                        {
                            return null;
                        }
                        // Clearing the start key makes the check below finish the scan with the
                        // keys already gathered.
                        startKey = null;
                    }
                    else
                    {
                        mLastSyncTime = response.getMaxTimeStamp();
                    }

                    // Filters the collected keys in chunks of getSplitServerChangeSize(); for
                    // example 250 keys are checked as 100, 100, then the remaining 50 after the
                    // loop.
                    if (startKey == null || startKey.length() == 0)
                    {
                        Map<String, KVSItem> tempKeyMap = new HashMap<String, KVSItem>();
                        keyMap = new HashMap<String, KVSItem>();
                        int tempCount = 0;
                        for (Map.Entry<String, KVSItem> entry : serverChanges.entrySet())
                        {
                            tempCount++;
                            tempKeyMap.put(entry.getKey(), entry.getValue());

                            if (tempCount == getSplitServerChangeSize())
                            {
                                removePreSyncedRecords(tempKeyMap);
                                keyMap.putAll(tempKeyMap);
                                tempKeyMap.clear();
                                tempCount = 0;
                            }

                        }

                        // Handles the leftover chunk; when the count is an exact multiple the map
                        // is empty and removePreSyncedRecords returns at once.
                        removePreSyncedRecords(tempKeyMap);
                        keyMap.putAll(tempKeyMap);

                        return keyMap;
                    }
                }
                else
                {
                    LOG.i(getTag(), "getServerUpdate:GetUpdates returned" + ret_code);

                    // Any non-zero code ends the scan here; handleError decides whether a full
                    // scan replaces it.
                    keyMap = handleError(ret_code, serverChanges);
                    return keyMap;
                }
            }
            // Only reached when the loop ends because the sync was cancelled.
            throw new SyncException(9);
        }
        else
        {
            keyMap = getAllkeys(serverChanges);

            return keyMap;
        }
    }    
	/**
	 * Returns the full-scan result for the two timestamp codes and null for any other code, which
	 * handleSync treats as having no server changes.
	 */
	private Map<String, KVSItem> handleError( int responseCode, Map<String, KVSItem> serverChanges ) throws SyncException
	{
		Map<String, KVSItem> keyMap = null;
		switch(responseCode)
		{
		case TOO_OLD_TIME_STAMP :
		case TOO_YOUNG_TIME_STAMP :
			keyMap = getAllkeys(serverChanges);
			break;
		default:
			LOG.i(getTag(), "handleError:GetUpdates returned unHandled response code" + responseCode);
			break;
		}
		return keyMap;
	}
	/**
	 * Pages through every server key from an empty start key, advancing mLastSyncTime to each
	 * page's max timestamp, and finally filters the keys in chunks as getServerUpdate does. On a
	 * non-zero response code the start key is left unchanged.
	 */
	private Map<String, KVSItem> getAllkeys( Map<String, KVSItem> serverChanges ) throws SyncException
	{
		KVSResponse response;

		String startKey = "";

		while( mbSyncCanceled == false )
		{
		    ICloudServiceManager recordServiceManager;
			try
			{
			    recordServiceManager = getCloudServiceManager();
				response = recordServiceManager.getRecordServiceManager().getKeys(startKey, GET_KEYS_SIZE);
			}
			catch (SyncException e)
			{
				e.printStackTrace();
				LOG.e(getTag(), "getAllkeys:Sync exception recieved :- " + e.getMessage());
				throw e;
			}

			int ret_code = response.getResponseCode();
			if (ret_code == 0)
			{
				// Any page with no keys returns null here, so keys gathered from earlier pages are
				// not returned.
				if (addToDownloadKeyList(response, serverChanges) == false)
				{
					return null;
				}
				startKey = response.getNextKey();
				mLastSyncTime = response.getMaxTimeStamp();
			}
			else
			{
				LOG.i(getTag(), "getAllkeys: GetKeys returned" + response.getResponseCode());
			}
			// Uses the response's next key even after a non-zero code, so such a response ends the
			// scan only if it has no next key.
			if (response.getNextKey() == null || response.getNextKey().length() == 0)
			{
				Map<String, KVSItem> tempKeyMap = new HashMap<String, KVSItem>();
				Map<String, KVSItem> resultKeyMap = new HashMap<String, KVSItem>();
				int tempCount = 0;
				for (Map.Entry<String, KVSItem> entry : serverChanges.entrySet())
				{
					tempCount++;
					tempKeyMap.put(entry.getKey(), entry.getValue());

					if (tempCount == getSplitServerChangeSize())
					{
						removePreSyncedRecords(tempKeyMap);
						resultKeyMap.putAll(tempKeyMap);
						tempKeyMap.clear();
						tempCount = 0;
					}
				}

				removePreSyncedRecords(tempKeyMap);
				resultKeyMap.putAll(tempKeyMap);

				return resultKeyMap;
			}
		}

		throw new SyncException(9);
	}
	/**
	 * Adds a page's keys that contain this adapter's name to serverChanges and returns true
	 * whenever the page has at least one key, even if none of them match.
	 */
	private boolean addToDownloadKeyList( KVSResponse response, Map<String, KVSItem> serverChanges )
	{
		boolean result = false;
		List<RecordKey> keyList = response.getKeyDetailList();
		if (keyList != null && keyList.isEmpty() == false)
		{
			KVSItem kvsItem = null;
			result = true;
			for (RecordKey record : keyList)
			{
				if (record.getKEY().contains(getSyncAdapterName()))
				{
					// An id of -1 marks the item as not yet linked to a local row, and the value
					// is left null until getItems fetches it.
					kvsItem = new KVSItem(-1L, record.isDeleted(), record.getTimeStamp().longValue(), null, record.getSize());
					serverChanges.put(record.getKEY(), kvsItem);
				}
			}
		}
		return result;
	}
	
	/**
	 * Turns an exception code into SyncResult counters. Code 7 also requests fresh auth
	 * information (with the refresh flag true) and installs it on the service manager; 9 only
	 * logs; 5 and 15 set databaseError. Codes 6, 12 and 13 passed by performSync fall to the
	 * default and count as auth exceptions.
	 */
	private void handleException( SyncResult syncResult, int code, Bundle extras )
	{
		LOG.f(getTag(), "Sync Exception: code =  " + code);
		switch (code)
		{
		case 1:
			syncResult.stats.numAuthExceptions++;
			break;
		case 2:
			syncResult.stats.numParseExceptions++;
			break;
		case 3:
			syncResult.stats.numAuthExceptions++;
			break;
		case 4:
			syncResult.stats.numAuthExceptions++;
			break;
		case 5:
			syncResult.databaseError = true;
			break;
		case 7:
		    syncResult.stats.numAuthExceptions++;
			try
            {
                AuthManager  authManager = mAuthControl.getAuthInformation( mContext, mServiceManager.getCtid(), true );
                mServiceManager.setAuthManager(authManager);
            } 
			catch (SyncException e)
            {                
			    e.printStackTrace();
			    LOG.f(getTag(), "TOKEN REFRESH FAILED");
            }
			catch (IllegalArgumentException e)
			{
			    LOG.f(getTag(), "TOKEN REFRESH FAILED" + e.getMessage());
			}
			break;
		case 8:
			syncResult.stats.numParseExceptions++;
			break;
		case 9:
            LOG.e(getTag(), "Sync Cancelled Exception received");
            break;
		case 15:
			syncResult.databaseError = true;
			break;
		default:
			syncResult.stats.numAuthExceptions++;
		}
	}
	
	/**
	 * Sets the cancel flag before cancelling auth and closing the record service manager, so the
	 * loops see the flag when the current request returns.
	 */
	public void cancelSync()
	{
		LOG.f(getTag(), "USER CANCELLED!!!");
		mbSyncCanceled = true;
		mAuthControl.cancel();
		ICloudServiceManager recordServiceManager = getCloudServiceManager();
        recordServiceManager.getRecordServiceManager().close();
	}
		
	/**
	 * Runs one sync for the named account: it chooses a trigger, gets auth, starts the cloud
	 * session, runs handleSync and always ends the session in finally. When the provider requested
	 * an upload and there are no dirty rows, it releases the provider and returns without
	 * contacting the server.
	 */
	public SyncResult performSync( final String account, final Bundle extras, final String authority, final SyncResult syncResult )
	{
		LOG.f(getTag(), "PERFORM SYNC : 3.3.5");

		mAccount = new Account(account, UtilConstants.ACCOUNT_TYPE);
		mProvider = mContext.getContentResolver().acquireContentProviderClient(authority);
		// Cleared here too, so a cancel from a previous run does not abort this one.
		mbSyncCanceled = false;  
		
		// bRaw false returns only this adapter's segment of the stored value.
		mLastSyncTime = getLastSyncTime(getSyncAdapterName(), false);
		
		LOG.f(getTag(), "LastSyncTime : " + mLastSyncTime);
		String trigger = "sync_self";
		// The "upload" extra only matters for a non-push request that already has a stored sync
		// time.
		boolean isLocalChange = extras.getBoolean("upload");

		if( "sync_push".equals(extras.getString("trigger")) )
		{
			LOG.f(getTag(), "SYNC REQUEST FROM PUSH MESSAGE..");
			trigger = "sync_push";
		}
		else if( mLastSyncTime == null )
		{
			LOG.f(getTag(), "FIRST SYNC REQUEST..");
		}
		else if ( isLocalChange )
		{
			LOG.f(getTag(), "SYNC REQUEST FROM PROVIDER..");
			if( !isChangeForSync() )
			{
				LOG.f(getTag(), "There are no changes for samsung account sync..");
				mProvider.release();
				return syncResult;
			}
		}
		else
		{
			LOG.f(getTag(), "MANUAL SYNC REQUEST..");
		}
				
		boolean cloudStartResult = false;
		boolean isSuccess = true;
		String sErrorMessage = "sync result";
		try
		{			
			try
			{
			    // A new CTID is made for every sync from the subclass prefix and
			    // AppTool.generateCTID(8); bad arguments while getting auth become
			    // SyncException(3).
			    mServiceManager.setCtid(getCtidKey() + AppTool.generateCTID(8));
                AuthManager  authManager = mAuthControl.getAuthInformation( mContext, mServiceManager.getCtid(), false );
                mServiceManager.setAuthManager(authManager);			    
			} catch( IllegalArgumentException e )
			{
				LOG.f(getTag(), "Exception =" + e.getMessage());
				throw new SyncException( 3 );
			}
			
            if( mbSyncCanceled == true )
            {
                throw new SyncException(9);
            }
			
			LOG.f(getTag(), "PERFORM SYNC : START");

			if ( null != mServiceManager.getAuthManager() )
			{
				KVSResponse response = mServiceManager.serviceStart( trigger );			
				// When the cloud start is refused, handleSync is skipped without an exception, so
				// serviceEnd still gets success with the message "sync result".
				cloudStartResult = handleCloudStart(response);
			}
			else
			{
				LOG.f(getTag(), "No Auth Info.. Can not call cloud-start");
			}
				
			if (cloudStartResult)
			{			
				if (prepareSync())
				{
					handleSync(syncResult, extras);
					sErrorMessage = "0";
				}
				else
				{
					LOG.f(getTag(), "syncPrepare failed..");
					sErrorMessage = "e";
				}
			}			
		}
		catch (SyncException e)
		{
			isSuccess = false;	
			
			int exceptionCode = e.getmExceptionCode();
			
			// The exception code is reported to serviceEnd as a decimal string.
			sErrorMessage = "" + exceptionCode;
			handleException( syncResult, exceptionCode, extras );
		}
		catch (TimeoutException e)
		{
			isSuccess = false;	
			sErrorMessage = e.getMessage();
			e.printStackTrace();
			handleException( syncResult, 6, extras );
		}
		catch (RemoteException e)
		{
			isSuccess = false;	
			sErrorMessage = e.getMessage();
			e.printStackTrace();
			handleException( syncResult, 13, extras );
		}
		catch (IOException e)
		{
			isSuccess = false;	
			sErrorMessage = e.getMessage();
			e.printStackTrace();
			handleException( syncResult, 4, extras );
		}
		catch (OutOfMemoryError e)
		{
			isSuccess = false;
			e.printStackTrace();
			sErrorMessage = e.getMessage();
			handleException( syncResult, 12, extras );
		}
		finally
		{	
		    // serviceEnd runs whenever an auth manager exists, whatever the outcome, so the cloud
		    // session opened by serviceStart is closed.
		    try
		    {
    			if ( null != mServiceManager.getAuthManager() )
    			{
    				mServiceManager.serviceEnd( isSuccess, sErrorMessage );
    			}
    			else
    			{
    				LOG.f(getTag(), "No Auth Info.. Can not call cloud-end");
    			}		
			} catch (SyncException e)
			{
				LOG.f(getTag(), "error in call cloud-end");
				syncResult.stats.numAuthExceptions++;
			} catch (IllegalStateException e)
			{
				e.printStackTrace();
			}

			if (mServerChangedRecords != null)
			{
				mServerChangedRecords.clear();
			}

            if (mBuilder != null)
            {
                mBuilder = null;
            }

			// Resets the cancel flag and releases the provider so the adapter can be reused for
			// the next performSync.
			mbSyncCanceled = false;
			mProvider.release();
			
			LOG.f(getTag(), "PERFORM SYNC : END");
		}	

		return syncResult;
	}
	/**
	 * Reads this adapter's stored time. From a provider sync-state row, "Cal123__Con456__" with
	 * adapter name "Con" splits into "Cal123" and "Con456", and the segment starting with "Con"
	 * gives "456". bRaw returns the first row's whole string, and without a sync-state URI or
	 * column the value comes from SharedPreferences.
	 */
	private String getLastSyncTime(String syncAdapterName, boolean bRaw)
	{
		String time = null; 
		
		if (getSyncStateURI() != null && getSyncStateDataColumn() != null)
		{
			Uri syncUri = getSyncStateURI();
			syncUri = UriTool.addCallerIsSyncAdapterParameter(syncUri, getCallerSyncAdapter());

			String adapterName = getSyncAdapterName();
			String[] projection = new String[] { getSyncStateDataColumn() };
			// Rows are selected by account type only, not by account name.
			String whereClause = getAccountType() + "= '" + mAccount.type + "'";
			Cursor cursor = null;
           
			try
	        {
	             cursor = mProvider.query(syncUri, projection, whereClause, null, null);
	             
	        } 
	        catch (RemoteException e)
	        {
	            LOG.f(getTag(),"Exception while reading TimeStamp" + e.getMessage());
	        }
	        catch (IllegalArgumentException e)
	        {
	            LOG.f(getTag(),"Exception while reading TimeStamp" + e.getMessage());
	        }
	        catch (IllegalStateException e)
	        {
                LOG.f(getTag(),"Exception while reading TimeStamp" + e.getMessage());	            
	        }
	        catch (UnsupportedOperationException e)
            {
                LOG.f(getTag(),"Exception while reading TimeStamp" + e.getMessage());                
            }

			// A failed query leaves the cursor null, so the method returns null and the sync runs
			// as a first sync.
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
				    time = cursor.getString(0);
					if (bRaw)
					{
						cursor.close();
						return time;
					}

					if (time != null && time.contains(adapterName))
					{
						String[] splitArray = time.split(DELIMITER);
						int len = splitArray.length;
						String temp = null;

						for (int i = 0; i < len; ++i)
						{
							String s = splitArray[i];
							if (s.startsWith(adapterName))
							{
								temp = s.substring(adapterName.length());
								time = temp;
								cursor.close();
								return time;
							}
						}
					}
				}
				cursor.close();
				// No segment for this adapter means no stored time and a full key scan.
				return null;
			}
		}
		else
		{
			SharedPreferences prefs = mContext.getSharedPreferences(SYNC_META_DATA, Context.MODE_PRIVATE);
			time = prefs.getString(getSyncAdapterName(), null);
		}

		return time;
	}
	/**
	 * Sends local deletions in slices of SIZE and lets handleResponse queue a local row delete for
	 * each key the server confirms.
	 */
	private void deleteFromServer( List<RecordBase> deleteList, List<ContentProviderOperation> operations ) throws SyncException
	{
		KVSResponse response;
		ICloudServiceManager recordServiceManager;
		// if deleteList is not empty, call delete API with it,
		// then handleResponse with result
		int count = deleteList.size();
		int prev = 0;
		while (count > prev)
		{
			if (mbSyncCanceled)
			{
				throw new SyncException(9);
			}
			int next = prev + SIZE;
			if (count < next)
			{
				next = count;
			}
			recordServiceManager = getCloudServiceManager();
			response = recordServiceManager.getRecordServiceManager().deleteItems(deleteList.subList(prev, next));
			handleResponse(response, operations, DELETE_FROM_SERVER, (next - prev));
			prev = next;
		}
	}
	/**
	 * Sends local sets in slices of SIZE and lets handleResponse queue an update clearing the
	 * dirty flag for each key the server confirms.
	 */
	private void uploadToServer( List<RecordSetItem> setList, List<ContentProviderOperation> operations ) throws SyncException
	{
		KVSResponse response;
		ICloudServiceManager recordServiceManager;
		// if setList is not empty, call set API with it,
		// then handleResponse with result
		int count = setList.size();
		int prev = 0;
		while (count > prev)
		{
			if (mbSyncCanceled)
			{
				throw new SyncException(9);
			}
			int next = prev + SIZE;
			if (count < next)
			{
				next = count;
			}

			recordServiceManager = getCloudServiceManager();
			response = recordServiceManager.getRecordServiceManager().setItems(setList.subList(prev, next));
			handleResponse(response, operations, UPDATE_TO_SERVER, (next - prev));
			prev = next;
		}
	}
	/**
	 * Applies the acknowledgement operations in batches; unlike doApplyBatch, a failing batch
	 * raises SyncException(11) and the remaining batches are not applied.
	 */
	private void updateLocal( List<ContentProviderOperation> operations ) throws SyncException
	{
		int batchSize = mBuilder.getBatchSize();
		int count = operations.size();
		
		if( mBuilder == null )
		{
			mBuilder = getBuilder();
		}
		
		int prev = 0;
		ArrayList<ContentProviderOperation> subOps = new ArrayList<ContentProviderOperation>(batchSize);
		while (count > prev)
		{
			int next = prev + batchSize;
			if (count < next)
			{
				next = count;
			}
			subOps.clear();
			subOps.addAll(operations.subList(prev, next));
			try
			{
				mProvider.applyBatch(subOps);
				prev = next;
			}
			catch (Exception e)
			{
				LOG.f(getTag(), "SYNC EXCEPTION : failed - updateLocal with applyBatch.");
				throw new SyncException(11);
			}
		}
	}
	
	/**
	 * Deletes are sent before sets, and the operations from both go into one list. That list is
	 * applied locally only when handleDeleteList returns false.
	 */
	protected void updatetoServer( List<RecordSetItem> setList, List<RecordBase> deleteList ) throws SyncException, RemoteException
	{
		// 1. Local -> Server
		List<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		deleteFromServer(deleteList, operations);
		uploadToServer(setList, operations);

		if (handleDeleteList(deleteList, setList) == false)
		{
			// 2. Local update after set(dirty value = 0)
			updateLocal(operations);
		}
		operations.clear();
	}
	
	/**
	 * Subclass hook; returning true tells updatetoServer that the acknowledgements were handled
	 * elsewhere and the queued operations must not be applied.
	 */
	protected boolean handleDeleteList( List<RecordBase> deleteList, List<RecordSetItem> setList ) throws SyncException, RemoteException
	{
		return false;
	}
	
	private String getSyncUnitKeyHeader()
	{
		return getBaseKeyHeader() + "_" + getSyncAdapterName();
	}
	/**
	 * A device id that is null, empty or "0" raises SyncException(10), so no key can be generated
	 * and getLocalUpdates rethrows it.
	 */
	private String getSyncUnitDeviceKeyHeader() throws SyncException
	{
	    if( mClientDeviceId == null || mClientDeviceId.isEmpty() || mClientDeviceId.equals("0"))
	    {
	        throw new SyncException(10);
	    }
	    
		return getSyncUnitKeyHeader() + "_" + mClientDeviceId;
	}
	/**
	 * Builds keys like DATASYNC_<adapter>_<deviceId>_<random uuid>, so they carry the base header
	 * that later scans use to recognise uploaded rows.
	 */
	protected String generateKey( Long itemId, Cursor cur ) throws SyncException
	{
		String uuid = UUID.randomUUID().toString();
		return getSyncUnitDeviceKeyHeader() + "_" + uuid;
	}
	
	/**
	 * Clearing the dirty flag keeps the row out of the next upload scan, and storing the server
	 * timestamp gives removePreSyncedRecords the server's time to compare against.
	 */
	protected void handleUpdateToServerRecord( ContentValues values, RecordItemResponse record )
	{
		values.put(getDirtyColumnName(), 0);
		values.put(getTimeStampColumnName(), record.getTimeStamp());
	}
	
	/**
	 * A failed response whose code means storage is full triggers notifyServerStoragefull, which
	 * throws SyncException(5); other failed responses are ignored. For each record acknowledged
	 * with code 0 whose key is in mLocalChangedRecords, it queues a local operation on that row.
	 */
	private void handleResponse( KVSResponse response, List<ContentProviderOperation> operations, int type,
			long subTotal ) throws SyncException
	{
		if (response == null || response.getResponseCode() != 0)
		{
		    if(response != null && (response.getResponseCode() == ServerCommonConstants.KVS_SERVER_STORAGE_FULL
		            || response.getResponseCode() == ServerCommonConstants.ORS_SERVER_STORAGE_FULL) )
            {
                notifyServerStoragefull();
            }		    
			return;
		}

		List<RecordItemResponse> recordList = response.getItemResponseList();

		int ret_code;
		Long id;
		ContentValues v = new ContentValues();
		Uri contentUri;

		if (recordList == null || recordList.isEmpty() == true)
		{
			return;
		}

		for (RecordItemResponse record : recordList)
		{
			if( mbSyncCanceled )
			{
				throw new SyncException(9);
			}
			ret_code = record.getRcode();

			if (ret_code == 0)
			{				
				id = mLocalChangedRecords.get(record.getKEY());
				
				if (id == null)
				{
					continue;
				}

				contentUri = ContentUris.withAppendedId(getContentUri(), id);
				contentUri = UriTool.addCallerIsSyncAdapterParameter(contentUri, getCallerSyncAdapter()).buildUpon()
						.appendQueryParameter(getAccountName(), mAccount.name)
						.appendQueryParameter(getAccountType(), mAccount.type).build();

				if (type == UPDATE_TO_SERVER)
				{
					v.clear();
					handleUpdateToServerRecord(v, record);
					operations.add(ContentProviderOperation.newUpdate(contentUri).withValues(v).build());
					
				}
				else
				{
					operations.add(ContentProviderOperation.newDelete(contentUri).build());
				}
			}
			else if( ret_code == ServerCommonConstants.KVS_SERVER_STORAGE_FULL
			        || ret_code == ServerCommonConstants.ORS_SERVER_STORAGE_FULL ) // upload failed - quota exceeded
			{
			    // notifyServerStoragefull throws here, which ends the loop and leaves
			    // updatetoServer before updateLocal runs; handleSync keeps this code 5 and
			    // rethrows it after the download.
			    notifyServerStoragefull();
			}		
		}
	}
	
	protected Uri getLocalupdatesUri()
	{
	    // Adds the caller parameter as "true" directly rather than through UriTool.
	    return getContentUri().buildUpon().appendQueryParameter( getCallerSyncAdapter(), "true") 
		   		   .appendQueryParameter(getAccountName(), mAccount.name).appendQueryParameter(getAccountType(), mAccount.type).build();
	}
	
	/**
	 * Walks dirty rows, deleted ones first. Live rows not also changed on the server get a key if
	 * needed and are queued for set. Deleted rows with a header key are queued for server delete,
	 * and deleted rows never uploaded are removed locally. The batch is flushed to the server
	 * whenever checkUploadLimit says so and once more at the end.
	 */
	private void getLocalUpdates() throws RemoteException, SyncException
	{
		final Uri uri = getLocalupdatesUri();
		
		long uploadsize = 0;
		List<RecordBase> recordsToDeleteList = new ArrayList<RecordBase>();
		List<RecordSetItem> recordstoSetList = new ArrayList<RecordSetItem>();
		mLocalChangedRecords = new HashMap<String, Long>();
		ArrayList<ContentProviderOperation> updateKeyOperation = new ArrayList<ContentProviderOperation>();
		ContentValues v = new ContentValues();	
		int deleted, recordCount;
		String syncKey, value;
		long rowId, timeStamp, modifiedRecordCount=0;
		Cursor cursor = mProvider.query(uri, null, getLocalUpdatesSelection(), null, getLocalUpdatesSortOrder());
		
		if (cursor != null)
		{			
			try
			{
				recordCount = cursor.getCount();
				// The original row count is captured here and passed to checkUploadLimit
				// unchanged.
				final long totalSize = recordCount;
				
				if (recordCount < 1)
				{
					cursor.close();
					return;
				}
				
				final int deletedIndex = cursor.getColumnIndex(getDeletedColumnName());
				final int keyIndex = cursor.getColumnIndex(getKeyColumnName());
				final int idIndex = cursor.getColumnIndex(getIdColumnName());
				final int timestampIndex = cursor.getColumnIndex(getTimeStampColumnName());
				
				if(mBuilder==null)
				{
					mBuilder = getBuilder();
				}
				
				while (cursor.moveToNext())
				{
					deleted = cursor.getInt(deletedIndex);
					syncKey = cursor.getString(keyIndex);
					
					rowId = cursor.getLong(idIndex);
					
					timeStamp = cursor.getLong(timestampIndex);
					// A zero timestamp is replaced by the current time so the server never
					// receives zero.
					if(0 == timeStamp)
					{
						LOG.i(getTag(), "TimeStamp is NULL....cannot be NULL");
						timeStamp = TimeManager.getCurrentTime(mContext);
					}
					if(0 == deleted)
					{
						// records also changed on the server are skipped here
						if (mServerChangedRecords == null || !mServerChangedRecords.containsKey(syncKey))
						{
							// A missing key, or one without the base header, means the row was
							// never uploaded, so it gets a new key and the key write is queued.
							if (syncKey == null || (syncKey.contains(getBaseKeyHeader())) == false)
							{
								try
								{
								    syncKey = generateKey(rowId, cursor);
								}
								catch (SyncException e)
								{
									cursor.close();
									throw e;
								}
								
								v.clear();// insert into Local DB
								v.put(getKeyColumnName(), syncKey);
								addToOperations(updateKeyOperation, uri, v, rowId);
							}

							// A null parse result leaves the row out of the upload and out of
							// mLocalChangedRecords.
							value = mBuilder.parse(cursor, rowId, syncKey);

							if (value != null)
							{
								uploadsize += value.length();
								recordstoSetList.add(new RecordSetItem(syncKey, timeStamp, value));
								
								mLocalChangedRecords.put(syncKey, rowId);
							}
						}
					}
					else if(1 == deleted && (syncKey != null && syncKey.contains(getBaseKeyHeader())))
					{
						// Rows whose keys also changed on the server are not uploaded; the server
						// version is applied later in updateLocalDb.
						if (mServerChangedRecords == null || !mServerChangedRecords.containsKey(syncKey))
						{
							recordsToDeleteList.add(new RecordBase(syncKey, timeStamp));
							mLocalChangedRecords.put(syncKey, rowId);
						}
					}
					else if (1  == deleted)
					{
						try
						{
							// A row deleted before it ever had a header key has nothing on the
							// server, so it is removed locally only.
							mBuilder.delete(uri, rowId, getIdColumnName() + " = " + rowId	, null);
							recordCount--;
						}
						catch (RemoteException e)
						{
							cursor.close();
							throw e;
						}
					}

					// Upload the collected changes once the upload limit is reached
					modifiedRecordCount++;					
					
                    if (checkUploadLimit(uploadsize, totalSize, modifiedRecordCount))
					{
						// Key writes are applied before the upload, so rows already hold their
						// keys when the server acknowledgements are turned into local operations.
						doApplyBatch(updateKeyOperation);
						
						try
						{
							updatetoServer(recordstoSetList, recordsToDeleteList);
						}
						catch (RemoteException e)
						{
							cursor.close();
							throw e;
						}
						catch (SyncException e)
						{
							cursor.close();
							throw e;
						}

						recordstoSetList.clear();
						recordsToDeleteList.clear();
						uploadsize = 0;
						updateKeyOperation.clear();
					}
				}
				cursor.close();
			}
			catch (IllegalStateException e)
			{
				cursor.close();
				LOG.f(getTag(), "Illegal State Exception from Provider");
				throw new SyncException(15);

			}

			// Final flush for whatever is left below the limit; with empty lists the upload loops
			// do nothing.
			doApplyBatch(updateKeyOperation);
			updatetoServer(recordstoSetList, recordsToDeleteList);

			mLocalChangedRecords.clear();
			recordstoSetList.clear();
			recordsToDeleteList.clear();
			updateKeyOperation.clear();
		}
	}
	/**
	 * Default limit uses only the accumulated size; totalSize and currentCount are there for
	 * subclasses that limit by row counts.
	 */
	protected boolean checkUploadLimit(long uploadsize, long totalSize, long currentCount)
	{
		return uploadsize > MAX_UPLOAD;
	}
	
	protected void addToOperations( List<ContentProviderOperation> updateKeyOperation, Uri uri,
	        ContentValues v, long rowId)
	{
	    // Each key write targets one row through an "_id =" selection on the list URI.
	    updateKeyOperation.add(ContentProviderOperation.newUpdate(uri).withValues(v).withSelection("_id =" + rowId, null).build());
	}
	
	/**
	 * Codes -1 and 0 allow the sync. Code 5 shows a maintenance notification, and code 9 marks
	 * every local row dirty; both return false, so this run transfers nothing.
	 */
	private boolean handleCloudStart( KVSResponse response )
	{
		boolean result = false;
		int responseCode = response.getResponseCode();
		switch( responseCode )
		{
			case -1:
			case 0:
				result = true;
				break;
			case 5: // server maintenance
				String timeStr = response.getResultMessage();
				notifyServerMaintenance(timeStr);
				break;
			case 9:
			    readyToFullSync();
				break;
			default :
				break;
		}
		return result;
	}
	
    /**
     * True when at least one row has the dirty column set to 1; a RemoteException or null cursor
     * gives false, and performSync then skips the sync.
     */
    private boolean isChangeForSync()
    {
        boolean bResult = false;
        Uri uri = getContentUri();
        uri = UriTool.addCallerIsSyncAdapterParameter(uri, getCallerSyncAdapter()).buildUpon()
                .appendQueryParameter(getAccountName(), mAccount.name)
                .appendQueryParameter(getAccountType(), mAccount.type).build();

        String[] selectionArg = new String[] { "1" };
        Cursor cr = null;
        try
        {
            cr = mProvider.query(uri, getProjection(), getDirtyColumnName() + "= ?", selectionArg, null);
            LOG.f(getTag(), "Sync Object count : " + (cr == null ? "null" : cr.getCount()));
            if (cr != null && cr.getCount() > 0)
            {
                bResult = true;
            }
        } catch (RemoteException e)
        {
            e.printStackTrace();
        } finally
        {
            if (cr != null)
            {
                cr.close();
            }
        }
        return bResult;
    }    
    /**
     * Sets the dirty flag on every row of the account (no selection), so the next upload scan
     * sends all of them.
     */
    private void readyToFullSync()
    {
        int result = 0;
        Uri uri = getContentUri();
        uri = UriTool.addCallerIsSyncAdapterParameter(uri, getCallerSyncAdapter()).buildUpon()
                .appendQueryParameter(getAccountName(), mAccount.name)
                .appendQueryParameter(getAccountType(), mAccount.type).build();

        ContentValues v = new ContentValues();
        v.put(getDirtyColumnName(), 1);

        try
        {
            result = mProvider.update(uri, v, null, null);
        } catch (RemoteException e)
        {
            e.printStackTrace();
            LOG.f(getTag(), "COULDN'T UPDATE DIRTY = 1");
        }

        LOG.f(getTag(), "Ready FullSync : " + result + " records are updated to dirty = 1 ");
    }
    /**
     * Expects "start,end" as millisecond epoch values; any parse failure, missing part or null
     * string is caught and no notification is shown. It uses notification id 0, the same id as the
     * storage-full notice, so one replaces the other.
     */
    private void notifyServerMaintenance( String timeStr )
	{
		try
		{
			String[] arr = timeStr.split(",");
			Date startTime = new Date(Long.parseLong(arr[0]));
			Date endTime = new Date(Long.parseLong(arr[1]));

			NotificationManager notificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Notification.Builder builder = new Notification.Builder(mContext);
			builder.setSmallIcon(R.drawable.icon).setTicker("Server Maintence")
					.setContentTitle("Server Maintence").setContentText(startTime + " ~ " + endTime);

			Notification notification = builder.getNotification();
			notificationManager.notify(0, notification);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
    
	/**
	 * Fetches server changes before the local scan so that getLocalUpdates can skip keys changed
	 * on both sides and the server version wins. Only code 5 from the upload is held back, so the
	 * download and the time save still run before it is rethrown.
	 */
	private void handleSync( SyncResult result, Bundle extras ) throws TimeoutException, SyncException,
			RemoteException, IOException
	{
		mTimeManager.updateSettingsUsingServer(mServiceManager.getRecordServiceManager().getServerTimeStamp());
		SyncException syncExceptionStorageFull = null;
		
		// A null map means there is nothing to download.
		mServerChangedRecords = getServerUpdates();// get updates from server
		try
		{
			getLocalUpdates(); // get updates from local			
		}
		catch(SyncException e)
		{
			if(e.getmExceptionCode() != 5)
			{
				throw e;
			}
			syncExceptionStorageFull = e;
		}
		if (mServerChangedRecords != null && mServerChangedRecords.isEmpty() == false)
		{
			updateLocalDb(result.stats);		// apply the server changes to the local DB
		}
		
		// A failed getItems clears the time in getItemsFromKeys, so the stored time stays
		// unchanged and the next sync asks again.
		if( mLastSyncTime != null )
		{
			setLastSyncTime(mLastSyncTime);
		}
		if( syncExceptionStorageFull != null )
		{
			throw syncExceptionStorageFull;
		}
	}
	/**
	 * Rewrites only this adapter's segment and keeps the others. Example: stored
	 * "Cal123__Con456__" with adapter "Con" and new time "789" becomes "Cal123__Con789__", while
	 * stored "Con456" becomes "Con789__". Without an existing value it writes "Con789" with no
	 * delimiter. It updates rows matching the account type and inserts when none match.
	 */
	private void setLastSyncTime( String lastSyncTime )
	{
		if( lastSyncTime == null || lastSyncTime.isEmpty() )
		{
			return;
		}
		if (getSyncStateURI() != null && getSyncStateDataColumn() != null)
		{		
			Uri syncUri = getSyncStateURI();
			syncUri = UriTool.addCallerIsSyncAdapterParameter(syncUri, getCallerSyncAdapter());
			String whereClause = getAccountType() + "= '" + mAccount.type + "'";

			ContentValues cv = new ContentValues();
			cv.put(getAccountName(), mAccount.name);
			cv.put(getAccountType(), mAccount.type);

			final String oldLastTime = getLastSyncTime(getSyncAdapterName(), true);

			if (oldLastTime == null)
			{
				cv.put(getSyncStateDataColumn(), getSyncAdapterName() + lastSyncTime);
			}
			else
			{
				final String[] segments = oldLastTime.split(DELIMITER);
				boolean bAdded = false;
				String data = "";
				if (segments != null)
				{
					final int segmentCount = segments.length;
					for (int i = 0; i < segmentCount; ++i)
					{
						final String s = segments[i];
						if (s.startsWith(getSyncAdapterName()))
						{
							bAdded = true;
							data += getSyncAdapterName() + lastSyncTime + DELIMITER;
						}
						else
						{
							data += s + DELIMITER;
						}
					}
					if (bAdded == false)
					{
						data += getSyncAdapterName() + lastSyncTime + DELIMITER;
					}
					cv.put(getSyncStateDataColumn(), data);
				}
				else
				{
					cv.put(getSyncStateDataColumn(), getSyncAdapterName() + lastSyncTime);
				}	
			}
			try
	        {
	            int result = mProvider.update(syncUri, cv, whereClause, null);
	          
	            // No row was updated, so a new sync-state row is inserted with the account name
	            // and type.
	            if (result < 1) {
	                syncUri = mProvider.insert(syncUri, cv);
	                LOG.d(getTag(),"timestanp updated" + syncUri);
	            }
	        }
			catch (RemoteException e)
	        {
	            LOG.f(getTag(),"Exception while setting timestamp" + e.getMessage());
	        } 
			catch (IllegalStateException e)
            {
                LOG.f(getTag(),"Exception while setting timestamp" + e.getMessage());                
            }
			catch (IllegalArgumentException e)
            {
                LOG.f(getTag(),"Exception while setting timestamp" + e.getMessage());                
            }
			catch (UnsupportedOperationException e)
            {
                LOG.f(getTag(),"Exception while setting timestamp" + e.getMessage());                
            }
		}
		else
		{		
			SharedPreferences prefs = mContext.getSharedPreferences(SYNC_META_DATA, Context.MODE_PRIVATE);
			// SharedPreferences storage keys the time by adapter name alone.
			prefs.edit().putString(getSyncAdapterName(), mLastSyncTime).commit();
			LOG.f(getTag(), "Save Last Sync Time : " + mLastSyncTime);
		}
	}
	/*
	 * Removes server changes whose local copy is at least as new, and remembers the local row id of
	 * the server changes that are newer than the local copy.
	 */
	protected boolean removePreSyncedRecords( Map<String, KVSItem> uServerRecords )
	{
		boolean result = false;
		if (uServerRecords == null || uServerRecords.isEmpty())
		{
			return result;
		}

		List<String> localKeys = new ArrayList<String>();

		long modifiedTimeUploadedtoServer;
		String key = null;
		int deletedField;
		StringBuilder whereClause = null;
		Set<String> keyset = null;
		ContentValues v = new ContentValues();
		Cursor preCursor = null;
		Cursor getIdCursor = null;

		KVSItem serverItem = null;

		keyset = uServerRecords.keySet();
		// Query Local records with the keys from server records.
		whereClause = new StringBuilder((keyset.size() + 1) * 260);
		whereClause.append(getKeyColumnName()).append(" IN (");
		AppTool.appendIds(whereClause, keyset);
		whereClause.append(')');

		Uri checkUri = getContentUri();
		checkUri = UriTool.addCallerIsSyncAdapterParameter(checkUri, getCallerSyncAdapter()).buildUpon()
				.appendQueryParameter(getAccountName(), mAccount.name)
				.appendQueryParameter(getAccountType(), mAccount.type).build();

		try
		{
			preCursor = mProvider.query(checkUri, getProjection(), whereClause.toString(), null, null);
		} 
		catch (RemoteException e)
		{
			LOG.e(getTag(), "RemovePreSyncedRecords: Exception in calling query " + e.getMessage());
			return result;
		}

		// When the query fails or returns null, the map is left untouched and false is returned.
		if (preCursor == null)
		{
			LOG.i(getTag(), "RemovePreSyncedRecords: (ERROR)Cursor is null");
			return result;
		}
		else
		{
			// No local row has any of these keys, so every server change stays for download; the
			// pass that drops deletions below still runs.
			if (preCursor.moveToFirst() == false)
			{
			    preCursor.close();
				LOG.i(getTag(), "RemovePreSyncedRecords: there is nothing to be removed.");
			}
			else
			{
				int id_index = preCursor.getColumnIndex(getIdColumnName());
				int key_index = preCursor.getColumnIndex(getKeyColumnName());
				int time_index = preCursor.getColumnIndex(getTimeStampColumnName());
				int deletedIndex = preCursor.getColumnIndex(getDeletedColumnName());

				do
				{

					modifiedTimeUploadedtoServer = preCursor.getLong(time_index);
					key = preCursor.getString(key_index);
					deletedField = preCursor.getInt(deletedIndex);
					localKeys.add(key);

					serverItem = uServerRecords.get(key);

					if (serverItem != null)
					{
						// if the server record is not newer than the local one, remove it
						if (modifiedTimeUploadedtoServer >= serverItem.getTimeStamp())
						{
							// The server deleted a record whose local copy is live and at least as
							// new, so the row is marked dirty; since its key leaves the server
							// changes, getLocalUpdates in this same sync uploads it again.
							if (deletedField != 1 && serverItem.isDeleted())
							{
								v.clear();
								v.put(getDirtyColumnName(), 1);
								try
								{
									getIdCursor = mProvider.query(checkUri, new String[] { getIdColumnName() }, getKeyColumnName() + "=?", new String[] { key }, null);
									if (getIdCursor != null)
									{
										if (getIdCursor.moveToNext())
										{
											int id_ = getIdCursor.getInt(0);
											Uri uri_ = ContentUris.withAppendedId(checkUri, id_);
											int count = mProvider.update(uri_, v, null, null);
											LOG.f(getTag(), "UPDATE DIRTY, Key : " + key + ", count : " + count);
										}
										getIdCursor.close();
									}
								}
								catch (RemoteException e)
								{
									e.printStackTrace();
									LOG.f(getTag(), "COULDN'T UPDATE DIRTY = 1");
									if (getIdCursor != null)
									{
										getIdCursor.close();
									}
								}
							}
							// Dropping the key means it is neither downloaded nor skipped by the
							// upload scan.
							uServerRecords.remove(key);
						}
						else
						{
							// The server record is newer: keep it and remember the local row id.
							uServerRecords.get(key).setID(preCursor.getLong(id_index));
						}
						
					}
					else
					{
						// Reached when an earlier row with the same key already removed it from
						// the map.
						LOG.i(getTag(), "Sync Broken : There is a duplicated record on Local.");
					}

				}
				while (preCursor.moveToNext());
				
				preCursor.close();
			}

			// Drop server deletions of records that no longer exist locally.
			int cnt = 0;
			// Copied from the live key set after the removals above, so removing entries in the
			// loop does not disturb the iteration.
			List<String> keyList = new ArrayList<String>(keyset);
			for( String theKey : keyList)
			{
				// A server deletion for a key with no local row has nothing to delete, so it is
				// dropped.
				if (uServerRecords.get(theKey).isDeleted() && !localKeys.contains(theKey))
				{
					uServerRecords.remove(theKey);
					cnt++;
				}
			}

			if (cnt > 0)
			{
				LOG.i(getTag(), "RemovePreSyncedRecords: remove from serverChanges that already deleted in local : " + cnt);
			}
			result = true;
		}
		return result;
	}
	
	/**
	 * Broadcasts a quota-full intent when the quota package named below is installed, and
	 * otherwise shows a storage-full notification. Either way it ends by throwing
	 * SyncException(5).
	 */
	protected void notifyServerStoragefull() throws SyncException
	{
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService( Context.NOTIFICATION_SERVICE );
	    boolean bShowNotification = false;

	    PackageManager packageManager = mContext.getPackageManager();
        
	    try {
            packageManager.getPackageInfo("com.sec.android.scloud.quota", PackageManager.GET_META_DATA);
            Intent serverQuotaIntent = new Intent("com.sec.android.sCloudQuotaApp.QUOTA_FULL");
            mContext.sendBroadcast( serverQuotaIntent );
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            bShowNotification = true;
        }
	    
		if( true == bShowNotification )
		{
		    Notification.Builder builder = new Notification.Builder( mContext );
	        builder.setSmallIcon( R.drawable.icon )
	        	   .setTicker( mContext.getString(R.string.server_full_notification_ticker_text) )
	        	   .setContentTitle( mContext.getString(R.string.server_full_notification_title) )
	        	   .setContentText( mContext.getString(R.string.server_full_notification_content) );
	        	   Notification notification = builder.getNotification();
	        	   notificationManager.notify(0, notification);
		}
		
		throw new SyncException( 5 );
	}
	protected abstract Uri getContentUri();	
	/**
	 * Providing both this URI and the data column keeps sync times in a provider row; if either is
	 * null, SharedPreferences is used.
	 */
	protected abstract Uri getSyncStateURI();
	protected abstract String getSyncStateDataColumn();
	protected abstract String getTag();
	protected abstract String getCid();
	
	/**
	 * Columns are resolved by name with getColumnIndex, so their order here is not relied on.
	 */
	protected String[] getProjection()
	{
	    return new String[] { getIdColumnName(), getKeyColumnName(), getTimeStampColumnName(), getDeletedColumnName() };
	}
	protected abstract String getAccountName();
	protected abstract String getAccountType();	
	protected abstract String getDeletedColumnName();
	protected abstract String getCallerSyncAdapter();
	protected abstract String getKeyColumnName();
	protected abstract String getIdColumnName();
	protected abstract String getTimeStampColumnName();
	protected abstract String getDirtyColumnName();
	
	protected abstract String getCtidKey();
	
	/**
	 * Changing this header makes existing keys look never uploaded, so those rows get new keys on
	 * the next upload scan.
	 */
	protected String getBaseKeyHeader()
	{
	    return SYNC_BASE_KEY;
	}
	
	protected abstract AbstractBuilder getBuilder();
	protected abstract String getSyncAdapterName();
	protected final ICloudServiceManager getCloudServiceManager()
	{
	    return mServiceManager;
	}
}
