/*
 * Runs one two-way sync pass between a local content provider table and a cloud key/value service,
 * with subclasses supplying column names, URIs, account parameters and the record builder.
 * performSync sets the provider and account, gets auth information and calls handleSync, which
 * lists changed server keys, uploads dirty local rows, downloads and applies the remaining server
 * changes, and saves the newest server timestamp. Uploads and downloads are split twice: into
 * payload groups of about 1 MB, and within each group into request chunks of getPostSize or
 * getGetItemsSize items. Local writes are queued as ContentProviderOperation lists and applied in
 * chunks of the builder's batch size. State is held in instance fields between steps: the server
 * change map, the key-to-row map for uploads, the last sync time and the cancel and server-full
 * flags, and performSync resets the map and flags when it ends.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.SyncStats;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.sec.android.sCloudSync.R;
import com.sec.android.sCloudSync.Util.AuthManager;
import com.sec.android.sCloudSync.Util.Exceptions;
import com.sec.android.sCloudSync.Util.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.Records.MetaResponse;
import com.sec.android.sCloudSync.Util.Records.RecordBase;
import com.sec.android.sCloudSync.Util.Records.RecordItem;
import com.sec.android.sCloudSync.Util.Records.RecordItemResponse;
import com.sec.android.sCloudSync.Util.Records.RecordKey;
import com.sec.android.sCloudSync.Util.Records.RecordSetItem;
import com.sec.android.sCloudSync.Util.Records.SyncItem;
import com.sec.android.sCloudSync.Util.ServerCommonConstants;
import com.sec.android.sCloudSync.Util.ServiceManager;
import com.sec.android.sCloudSync.Util.SyncException;
import com.sec.android.sCloudSync.Util.TimeManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class AbstractCloudSyncAdapter {

	/**
	 * Created lazily through getBuilder wherever it is first needed, and set back to null when
	 * performSync ends, so each sync pass gets a fresh builder.
	 */
	protected  AbstractBuilder mBuilder = null;

	// 1MB in bytes
	private final long MAX_UPLOAD_LIMIT = 1024 * 1024 ;

	/**
	 * Upper bound, in bytes of summed server item sizes, for one group of keys that updateLocalDb
	 * passes to getItemsFromKeys.
	 */
	private final long MAX_DOWNLOAD_LIMIT = 1024 * 1024 ;
	
	/**
	 * Set on every call to the public performSync; its name and type are appended as query
	 * parameters to every local URI.
	 */
	protected Account mAccount;
	
	/**
	 * Reset at the start of getLocalUpdates; mTotalSize becomes the number of dirty rows and drops
	 * by one for each row deleted only locally.
	 */
	protected double mTotalupdated;
	
	protected double mTotalSize;

	// Key : Sync key, Value : local row id
	protected HashMap<String,Long> mLocalChangedRecords = null;

	// Key : Sync key, Value: server item
	protected HashMap<String, SyncItem> mServerChangedRecords = null;

	/*********************** SYNC TIME *****************************/
	protected String m_LastSyncTime = null;
	
	/**
	 * Built in the constructor with the auth manager and this adapter's cid; every server request
	 * goes through it.
	 */
	protected ServiceManager mServiceManager = null ;

	protected TimeManager mTimeManager = null;
	/*********************** SYNC CONTEXT *****************************/
	private static final int TIME_OUT_LIMIT = 2*60*1000;
	/**
	 * Volatile so that a cancelSync call made on another thread is seen by the upload, download
	 * and paging loops that poll it between requests.
	 */
	protected volatile boolean mbSyncCanceled = false;
	/**
	 * Set when an upload reports storage full; handleSync still applies the server changes and
	 * throws STORAGE_FULL only at the end.
	 */
	protected boolean mServerFull = false;
	/*********************** AUTH MANAGER *****************************/
	private AuthManager mAuthManager = null;
	protected Context mContext;

	/**
	 * Static, so the first adapter created in the process fills it and every later adapter reuses
	 * the same value.
	 */
	protected static String mClientDeviceId = null;
	/*********************** SYNC INFO STORAGE *****************************/
	public static final int REQUEST_COUNT = 13;
	/**
	 * Name of the private preferences file that holds the last sync time per adapter name and the
	 * first-request flag per authority plus adapter name.
	 */
	protected static final String SYNC_META_DATA = "SyncMetaData";
	/**
	 * Prefix of every generated sync key; a local row whose key does not contain it is treated as
	 * never uploaded.
	 */
	protected static final String SYNC_BASE_KEY = "DATASYNC";

	/**
	 * Values of the cursor row currently being read by getLocalUpdates, filled by setSyncItems.
	 */
	protected long mTimeStamp;
	protected String mSyncKey;
	protected int mDeleted;
	/**
	 * Set by the public performSync and used for every local query, delete and applyBatch.
	 */
	protected ContentProviderClient mProvider;
	protected long mRowId;
	/**
	 * Column positions found once per cursor by setColumnIndexes so setSyncItems can read each row
	 * without looking them up again.
	 */
	protected int mIdIndex;
	protected int mDeletedIndex;
	protected int mKeyIndex;
	protected int mTimestampIndex;
	
	private static final int TOKEN_REQUEST_DELAY  = 10000;

	/**
	 * The device id is read only when the static field is still null, so it is fetched once per
	 * process; the service manager is built with getCid, so a subclass's getCid is called while
	 * this constructor runs.
	 */
	public AbstractCloudSyncAdapter(Context context){
		mContext = context;
		if(mClientDeviceId == null)
			mClientDeviceId = getClientDeviceId();
		
		mAuthManager = AuthManager.create();
		mServiceManager = new ServiceManager(context, mAuthManager, getCid());
		mTimeManager = TimeManager.create(context);
	}
	
	//Return the size of the batch we want to send data to server
	protected int getPostSize() { return 25;}
	
	// Return the size of the batch we want to get from server
	protected int getGetItemsSize() { return 25;}
	
	// Return the size of the batch we want to get Keys from server
	protected int getGetKeysSize() { return 250;}
	
	/**
	 * Column names used in the projection, the dirty-row query, the key IN clause and the values
	 * written back after upload; the deleted column is read as 0 for a live row and 1 for a
	 * deleted one.
	 */
	protected abstract String getIdColumnName();
	protected abstract String getKeyColumnName();
	protected abstract String getDirtyColumnName();
	protected abstract String getTimeStampColumnName();
	protected abstract Uri getContentUri();
	protected abstract String getTag();
	protected abstract String getCid();
	protected abstract String getSyncAdapterName();
	protected abstract AbstractBuilder getBuilder();
	protected abstract String getDeletedColumnName();
	protected abstract String getCallerSyncAdapter();
	protected abstract String getAccountName();
	protected abstract String getAccountType();
		
	/**
	 * Devices without a phone radio report PHONE_TYPE_NONE and use the hardware serial; all others
	 * use the telephony device id.
	 */
	protected String getClientDeviceId(){

		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		int phoneType = tm.getPhoneType();

		String device_id = null;

		if(phoneType == TelephonyManager.PHONE_TYPE_NONE) {
			device_id = Build.SERIAL;
		} else {
			device_id = tm.getDeviceId();
		}
		return device_id;
	}

	/**
	 * The order is id, key, timestamp, deleted; RemovePreSyncedRecords looks columns up by name,
	 * so callers do not rely on this order.
	 */
	protected String[] getProjection(){

		return new String[] { getIdColumnName(), getKeyColumnName(), getTimeStampColumnName(), getDeletedColumnName()};
	}
	/**
	 * Both strings are prepended to the dirty clause in getLocalUpdates with no separator, so an
	 * override has to end with its own AND for the query to stay valid.
	 */
	protected  String getAccountWhereCondition() {
		return "";
	}
	protected  String getAndCondition() {
		return "";
	}

	/**
	 * Handles a server record whose key already has a local row (id above zero, set by
	 * RemovePreSyncedRecords): the row delete is only queued, while any new version is written at
	 * once through the builder.
	 */
	protected boolean doUpdateDelete(SyncItem tempSyncItem,
			ArrayList<ContentProviderOperation> operations, RecordItem recordItem, SyncStats syncStats) {
		boolean returnValue = true;
		// The row id comes from the local row matched in RemovePreSyncedRecords; the
		// caller-is-sync-adapter and account parameters are added the same way as in
		// handleResponse.
		Uri tempUri = ContentUris.withAppendedId(getContentUri(), tempSyncItem.getID());
		operations.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(tempUri,getCallerSyncAdapter()).buildUpon()
				.appendQueryParameter(getAccountName(), mAccount.name)
				.appendQueryParameter(getAccountType(), mAccount.type)
				.build()).build());

		//After deletion, check if we need to insert again
		if( !recordItem.isDeleted() )
		{
			// A server record that is not deleted but has an empty or null value returns false
			// with no stat change; the queued delete of the old row still stays in operations.
			String valueToParse = recordItem.getValue();
			if(valueToParse != null && !valueToParse.equals("")){
			
			if( null == mBuilder ){
				mBuilder = getBuilder();			
			}
			// Long.parseLong throws NumberFormatException out of this method if the server
			// timestamp is not a decimal long.
			returnValue = mBuilder.insert(valueToParse,recordItem.getKEY(),Long.parseLong(recordItem.getTimeStamp()));

			if( !returnValue ) {
				LOG.i(getTag(), "UpdateLocalDb: Error occured during Update (insertion)" );
			}
			else {
				syncStats.numUpdates++;
			}
			}
			else {
				returnValue = false;
			} 
		}
		else
		{
			// A deleted server record needs no insert, so the queued row delete is the whole
			// change.
			syncStats.numDeletes++;
		}

		return returnValue;
	}

	/**
	 * Used for server keys with no local row; a deleted server record never reaches this method
	 * because getItemsFromKeys checks isDeleted first.
	 */
	protected boolean doInsert(SyncItem tempSyncItem ,RecordItem recordItem , SyncStats syncStats) throws SyncException
	{
		boolean returnValue = true;

		String valueToParse = recordItem.getValue();

		if(valueToParse != null && !valueToParse.equals("")){
		if( null == mBuilder ){
			mBuilder = getBuilder();			
		}
		returnValue = mBuilder.insert(valueToParse, recordItem.getKEY(),Long.parseLong(recordItem.getTimeStamp()));

		if( !returnValue ){
			LOG.i(getTag(), "Unable to insert the contact with key " );
		}
		else {
			syncStats.numInserts++;
		}
		}
		else {
			returnValue = false;
		}
		return returnValue;
	}

	/**
	 * Groups server keys until their summed sizes pass MAX_DOWNLOAD_LIMIT and downloads each
	 * group; for example sizes of 600000 and 500000 bytes sum to 1100000, which is above 1048576,
	 * so both keys go in one group. The key that crosses the limit is included in that group, so a
	 * group can exceed 1 MB.
	 */
	protected void updateLocalDb(SyncStats syncStats) throws RemoteException, SyncException
	{
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		long currentSize = 0;
		if( null == mBuilder )
		{
			mBuilder = getBuilder();			
		}

		List<String> listKeyToGet = new ArrayList<String>();

		//SSYNC: Loop around the server changed keys and get the data in chunk of 1MB only, then process and repeat.
		for (Map.Entry<String, SyncItem> entry : mServerChangedRecords.entrySet()) {

			// HashMap iteration order is unspecified, so which keys share a group can change
			// between runs.
			listKeyToGet.add(entry.getKey());

			currentSize = currentSize + entry.getValue().getSize();

			//If size is greater than 1MB, time to download the keys
			if (currentSize > MAX_DOWNLOAD_LIMIT) {
				getItemsFromKeys(listKeyToGet, operations, syncStats);

				// getItemsFromKeys has finished with its subList views before this clear, so
				// clearing here does not affect them.
				listKeyToGet.clear();
				currentSize = 0;
			}
		}

		//If anything remaining, sync the same
		if( listKeyToGet.size() > 0 )
			getItemsFromKeys(listKeyToGet, operations, syncStats);
	}

	/** SSYNC: call getItems to get the keys in chunks and update Local DB
	 * @throws SyncException 
	 */
	private void getItemsFromKeys(List<String> listKeyToGet,
			ArrayList<ContentProviderOperation> operations, SyncStats syncStats) throws SyncException 
	{
		// Walks the key list in chunks of getGetItemsSize; with 60 keys and size 25 it requests
		// indices 0 to 25, 25 to 50, then 50 to 60. A count of exactly 25 takes the else branch
		// and ends with count 0.
		int listCount=0;
		int count = listKeyToGet.size();
		int GET_ITEMS_SIZE = getGetItemsSize();

		List<RecordItem> dataRecords = null;
		int ret_code;

		while (count > 0) {

			if( mbSyncCanceled )
				throw new SyncException(Exceptions.SYNC_CANCELLED_EXCEPTION, "Sync Cancelled Manually by User" );

			try {

				//If iterations reach end of array list now, just send from the current position to end of list
				if (count < GET_ITEMS_SIZE) 
				{
					MetaResponse response = mServiceManager.GetItem(listKeyToGet.subList(listCount, listCount + count));
					count = 0;
					ret_code = response.getResponseCode();				
					dataRecords = response.getItemDetailsList();
				
				} else {
					MetaResponse response = mServiceManager.GetItem(listKeyToGet.subList(listCount, listCount	+ GET_ITEMS_SIZE));
					listCount = listCount + GET_ITEMS_SIZE;
					count = count - GET_ITEMS_SIZE;
					ret_code = response.getResponseCode();				
					dataRecords = response.getItemDetailsList();
				}
			} catch (SyncException e) {
				e.printStackTrace();
				LOG.e(getTag(),"UpdateLocalDb: Sync exception recieved :- " + e.getMessage());
				throw e;
			}

			// A non-zero response code skips the records of that chunk and moves on to the next
			// chunk.
			if (ret_code == 0) {

				//SSYNC: this shall never happen as the keys to be synced shall exist in Server Changed records
				if( dataRecords == null || dataRecords.isEmpty()) {
					LOG.i(getTag(), "UpdateLocalDb: No records for KEY List ");
					break;
				}

				SyncItem tempSyncItem = null;

				for( RecordItem recordItem : dataRecords )
				{
					// Records are matched back to the server change map to learn whether a local
					// row exists (id above zero) and therefore whether to replace it or insert.
					tempSyncItem = mServerChangedRecords.get(recordItem.getKEY());
					if(tempSyncItem != null )
					{
						if( mbSyncCanceled)
							throw new SyncException(Exceptions.SYNC_CANCELLED_EXCEPTION, "Sync Cancelled Manually by User" );

						boolean returnValue = true;

						if( tempSyncItem.getID() > 0 ){
							returnValue = doUpdateDelete(tempSyncItem, operations, recordItem, syncStats);
						} 
						else if( !recordItem.isDeleted() ) {
							//check if insert is successful

							returnValue = doInsert(tempSyncItem,recordItem, syncStats);
						}

						if( returnValue && mbSyncCanceled ) {
							throw new SyncException(Exceptions.SYNC_CANCELLED_EXCEPTION, "Sync Cancelled Manually by User" );
						}
					}
					else
					{
						LOG.e(getTag(), "GetItems retured a key which is not found in list of serverkeys. Key = "+recordItem.getKEY() );
					}
				} 
				dataRecords.clear();
			}//  if Response = Success
		}  //while block

		// Row deletes queued by doUpdateDelete are applied only here, after every chunk of this
		// group, and the list is cleared so the next group starts empty.
		doApplyBatch(operations, false);
		operations.clear();	
	}

	/**
	 * Applies operations in chunks of the builder's batch size; 120 operations with a limit of 50
	 * go as 50, 50 and 20. A chunk that throws is logged and skipped, and later chunks are still
	 * applied.
	 */
	protected void doApplyBatch(ArrayList<ContentProviderOperation> operations, boolean bCallSuper){
		ArrayList<ContentProviderOperation> tempOpArray;
		int listCount = 0;
		int batchSize=0;
		int remainingOperations = operations.size();

		if( null == mBuilder )
		{
			mBuilder = getBuilder();			
		}

		int batchSizeLimit = mBuilder.getBatchSize();
		
		while (remainingOperations > 0) {

			if( remainingOperations > batchSizeLimit )
			{
				try {
					// The counters move forward before applyBatch, so a failing chunk is not
					// retried.
					tempOpArray = new ArrayList<ContentProviderOperation>(operations.subList(listCount, listCount+batchSizeLimit));
					listCount = listCount + batchSizeLimit;
					remainingOperations = remainingOperations - batchSizeLimit;
					mProvider.applyBatch(tempOpArray);
				} catch (RemoteException e) {
					LOG.e(getTag(), "doApplyBatch: RemoteException  "+  e.getMessage());
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					LOG.e(getTag(), "doApplyBatch: Could not apply batch operations "+  e.getMessage());
					e.printStackTrace();
				} 
				catch (Exception e) {
					LOG.e(getTag(), "doApplyBatch: Exception is" + e.getMessage());
					e.printStackTrace();
				}
			}
			else
			{
				batchSize = remainingOperations;
				remainingOperations = 0;				

				try {
					//If iterations reach end of array list now, just send from the current position to end of list
					tempOpArray = new ArrayList<ContentProviderOperation>(operations.subList(listCount, listCount+batchSize));
					mProvider.applyBatch(tempOpArray);
				} catch (RemoteException e) {
					LOG.e(getTag(), "doApplyBatch: RemoteException "+  e.getMessage());
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					LOG.e(getTag(), "doApplyBatch: Could not apply batch operations "+  e.getMessage());
					e.printStackTrace();
				}  
				catch (Exception e) {
					LOG.e(getTag(), "doApplyBatch: Exception is"+ e.getMessage());
					e.printStackTrace();
				}
			} // if iterations are within limit value else	
		} // While count > 0 i.e. operations to complete	
	}

	/** SyncServerUpdates fetches from the server the Changed information passed them to processServerChanges 
	 * to get the keys for download
	 * @return the changed server records, or null on failure
	 * @throws SyncException 
	 *
	 */
	protected HashMap<String, SyncItem> getServerUpdates() throws SyncException  {

		// The empty map is passed down and filled in place by getServerUpdate or getAllkeys.
		HashMap<String, SyncItem> serverChanges = new HashMap<String, SyncItem>() ;

		SharedPreferences settings = mContext.getSharedPreferences(SYNC_META_DATA, Context.MODE_PRIVATE);
		// Reads the last saved sync time for this adapter; null means no sync has been saved yet.
		m_LastSyncTime = settings.getString(getSyncAdapterName(), null);
		serverChanges = getServerUpdate(serverChanges);

		return serverChanges;
	}

	protected HashMap<String, SyncItem> getServerUpdate(HashMap<String, SyncItem> serverChanges) throws SyncException {

		MetaResponse response = null;

		// With no saved time the whole key list is fetched instead of updates.
		if(m_LastSyncTime == null)
		{

			serverChanges = getAllkeys(serverChanges);

		}
		else{
			String lastKey = null;
			int ret_code;
			// Pages through updates using each response's next key until it is empty or null.
			// m_LastSyncTime is overwritten with each page's max timestamp, and later pages are
			// requested with that new value.
			do{

				if(mbSyncCanceled)
				{
					throw new SyncException(Exceptions.SYNC_CANCELLED_EXCEPTION, "Sync Cancelled Manually by User");
				}

				try {
					if( response == null ){
						response = mServiceManager.GetUpdates(m_LastSyncTime,null,getGetKeysSize());
					}
					else {
						response = mServiceManager.GetUpdates(m_LastSyncTime,response.getNextKey(), getGetKeysSize());
					}

				} catch (SyncException e) {
					e.printStackTrace();
					LOG.e(getTag(),"getServerUpdate:Sync exception recieved :- " + e.getMessage());
					throw e;
				}

				ret_code = response.getResponseCode();
				switch( ret_code ) {
					case 0 :
					{
						// addToDownloadKeyList returns false when the page has no key details, so
						// an empty page makes the whole result null and handleSync skips the
						// download step.
						if( !addToDownloadKeyList(response,serverChanges) ){
							return null;
						}
						m_LastSyncTime = response.getMaxTimeStamp();
						// Till we have a key left we will iterate
						lastKey = response.getNextKey();
					}
					break;
					default:
					{
											
						LOG.i(getTag(), "getServerUpdate:GetUpdates returned"+ response.getResponseCode());
						// On an error code the result is whatever handleError returns, and
						// RemovePreSyncedRecords is not run on this path except inside a
						// getAllkeys fallback.
						serverChanges = handleError(response.getResponseCode(),serverChanges);
						return serverChanges;
					}
				}// In case switch
			}while( lastKey != null && lastKey.length() != 0 );

			// Drops server keys that the local table already holds at the same or a newer
			// timestamp, and attaches local row ids to the rest.
			RemovePreSyncedRecords(serverChanges);

		}
		return serverChanges;
	}

	/**
	 * Both timestamp-rejection codes fall back to a full key listing; any other code gives null,
	 * so handleSync skips downloading.
	 */
	protected HashMap<String, SyncItem> handleError(int responseCode , 	HashMap<String, SyncItem> serverChanges ) throws SyncException
	{
		HashMap<String, SyncItem> retValue;
		
		switch( responseCode ){
			case Exceptions.REQUEST_TIME_STAMP_OLDER_THAN_MAX_OLD_TIME:
				retValue = getAllkeys(serverChanges);
				break;

			case Exceptions.REQUEST_TIME_STAMP_IS_LESS_THAN_13_DIGITS:
				retValue = getAllkeys(serverChanges);
				break;

			default:
				LOG.i(getTag(), "handleError:GetUpdates returned unHandled response code"+ responseCode);
				retValue = null;
				break;
		}
		
		return retValue;
	}
	
	/**
	 * Pages of getGetKeysSize keys starting at startKey; an empty start key is used for the first
	 * page.
	 */
	protected MetaResponse getKeys( String startKey ) throws SyncException
	{
		return mServiceManager.GetKeysbyKeyId(startKey, null, getGetKeysSize());
	}
	
	/**
	 * Pages through all server keys; m_LastSyncTime is set from each successful page so that the
	 * next sync can ask only for updates.
	 */
	protected HashMap<String, SyncItem> getAllkeys( HashMap<String, SyncItem> serverChanges ) throws SyncException
	{
		MetaResponse	response= null;
		String lastKey = "";
		int ret_code;
		do{

			if(mbSyncCanceled)
			{
				throw new SyncException(Exceptions.SYNC_CANCELLED_EXCEPTION, "Sync Cancelled Manually by User");
			}

			try {
				response = getKeys( lastKey );
			} catch (SyncException e) {
				e.printStackTrace();
				LOG.e(getTag(),"getAllkeys:Sync exception recieved :- " + e.getMessage());
				throw e;
			}
			ret_code = response.getResponseCode();

			switch( ret_code ) {
			case 0 :
				{
					if( !addToDownloadKeyList(response,serverChanges) ){
						return null;
					}
					lastKey = response.getNextKey();
					m_LastSyncTime = response.getMaxTimeStamp();
				}
				break;

			// On a non-zero code lastKey is unchanged, and the loop continues only if this failing
			// response carries a non-empty next key, in which case the same start key is requested
			// again.
			default:
				LOG.i(getTag(), "getAllkeys: GetKeys returned"+ response.getResponseCode());
				break;
			}
		}while ( response.getNextKey() != null && response.getNextKey().length() != 0 );

		RemovePreSyncedRecords(serverChanges);

		
		return serverChanges;
	}
	
	/**
	 * Keeps only keys containing this adapter's name, each with row id -1 to mean no local row is
	 * known yet; returns false only when the page has no key details, so a page holding only other
	 * adapters' keys still returns true.
	 */
	private boolean addToDownloadKeyList(MetaResponse response, HashMap<String, SyncItem> serverChanges)
	{
		List<RecordKey> updates = response.getKeyDetailList();
		boolean returnValue = false;
		
		if( updates != null && !updates.isEmpty()) {
			for (RecordKey record : updates) {
				if (record.getKEY().contains(getSyncAdapterName())) {
					SyncItem item = new SyncItem(-1L,record.isDeleted(),Long.parseLong(record.getTimeStamp()), null, record.getSize());
					serverChanges.put(record.getKEY(), item);
				}
			}
			returnValue = true;
		}
		
		return returnValue;
	}

	protected void handleSync(SyncResult syncResult, Bundle extras)
	throws SyncException, RemoteException, IOException
	{
		{
			// Server changes are collected before local uploads so that getLocalUpdates can skip
			// rows whose key the server has also changed, and the server version is applied to
			// those.
			mTimeManager.updateSettingsUsingServer();
			mServerChangedRecords = getServerUpdates();
		}

		try {
			getLocalUpdates();
		}
		catch(SyncException ex)
		{
			// Storage full during upload only sets mServerFull so downloads still run; any other
			// code is rethrown as a new SyncException with the same code and details.
			switch (ex.getmExceptionCode()) {
			case Exceptions.STORAGE_FULL: {
				//SSYNC : This is to signify if we have quota issues while sending the records to server
				mServerFull = true;
			}
			break;
			
			default:
				//Getting exception type from the exception so that Content Providers can take action based on that.
				throw new SyncException(ex.getmExceptionCode(), ex.getmExceptionDetails());
			}
		}
		

		if(mServerChangedRecords != null && !mServerChangedRecords.isEmpty()){
			updateLocalDb(syncResult.stats);
		}

		// The time is saved after uploads and downloads, so a pass that throws earlier keeps the
		// previous saved time and the next sync asks from there again.
		if(m_LastSyncTime != null){
			// Get the shared preferences for SyncMetaData
			SharedPreferences settings = mContext.getSharedPreferences(SYNC_META_DATA, Context.MODE_PRIVATE);
			settings.edit().putString(getSyncAdapterName(), m_LastSyncTime).commit();
		}


		if(mServerFull)
		{
			throw new SyncException(Exceptions.STORAGE_FULL, "Server storage is full");
		}
	}
	
	/**
	 * Empty hook, called by performSync with each SyncException after the stats have been updated.
	 */
	protected void handleException(SyncException syncException, Bundle extras)
	{

	}

	/**
	 * Both the auth manager and the flag are signalled, so a pending auth request and the sync
	 * loops can each stop.
	 */
	public void cancelSync()
	{
		mAuthManager.cancel();
		mbSyncCanceled = true;		
	}

	/**
	 * The stored flag defaults to true, so the first call for an authority and adapter name
	 * returns true and stores false; every later call reads false until the preference is cleared.
	 */
	protected synchronized boolean syncRequestControl(String authority)
	{
		boolean returnValue = false;
		// Get the shared preferences for SyncMetaData
		SharedPreferences settings = mContext.getSharedPreferences(SYNC_META_DATA, Context.MODE_PRIVATE);
		
		returnValue = settings.getBoolean(authority+getSyncAdapterName(), true);

		if(returnValue)
		{
			LOG.f(getTag(),"First request");
			settings.edit().putBoolean(authority+getSyncAdapterName(), false).commit();
		}

		return returnValue;
	}	

	/** performSync is the heart and sole of Cloud Sync, common as well as User data. Care should be taken when 
	 * 		adding or modifying functionalities without considering the scenario. 
	 * On the first request for an authority the sync is only requested again; otherwise it is performed.
	 */
	public SyncResult performSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
	{
		mProvider = provider;
		mAccount = account;

		// On that first request no sync is run here: a new sync for the same account and authority
		// is requested and syncResult is returned unchanged.
		if(syncRequestControl(authority)){
			ContentResolver.requestSync(account, authority, extras);
			LOG.f(getTag(),"Request : 1.3.1.SP2");
		}
		else
			syncResult = performSync(extras, syncResult);


		return syncResult;
	}


	/** performSync is the heart and sole of Cloud Sync, common as well as User data. Care should be taken when 
	 * 		adding or modifying functionalities without considering the scenario. 
	 *
	 */
	protected SyncResult performSync(Bundle extras, SyncResult syncResult) {
		LOG.f(getTag(),"PERFORM SYNC : 1.3.1.SP2");
		// The flag is cleared at the start, so a cancel that arrived before this point does not
		// stop this pass.
		mbSyncCanceled = false;

		try
		{		
			// Auth information is fetched with false before any server call; on a server auth
			// error below it is fetched again with true, and a failure of that second call is
			// ignored.
			mAuthManager.getAuthInformation(mContext,false);

			if(mbSyncCanceled)
			{
				throw new SyncException(Exceptions.SYNC_CANCELLED_EXCEPTION, "SYNC CANCELLED");
			}

			LOG.f(getTag(),"PERFORM SYNC : START");
			handleSync(syncResult, extras);

			LOG.f(getTag(),"PERFORM SYNC : END");

		}
		catch(SyncException e)
		{

			int exception = e.getmExceptionCode();
			LOG.f(getTag(),"Sync Exception: code =  " + exception);
			// Each code is counted in SyncStats so the sync framework can see the failure; cancel
			// and unlisted codes add nothing, and STORAGE_FULL is reported as a database error.
			switch (exception) {
			
			case Exceptions.AUTHENTICATIONEXCEPTION:
				syncResult.stats.numAuthExceptions++;
				break;
				
			case Exceptions.SERVER_AUTHENTICATION_EXCEPTION:
				syncResult.stats.numAuthExceptions++;
				try {
					mAuthManager.getAuthInformation(mContext,true);
				} catch (SyncException e1) {
				}
				break;
				
			case Exceptions.JSONEXCEPTION:
				syncResult.stats.numParseExceptions++;
				break;
				
			case Exceptions.SDCARD_NOT_MOUNTED_EXCEPTION:
				syncResult.stats.numParseExceptions++;
				break;
				
			case Exceptions.SYNC_CANCELLED_EXCEPTION:
				LOG.e(getTag(), "Sync Cancelled Exception received");
				break;
				
			case Exceptions.IOEXCEPTION:
				syncResult.stats.numIoExceptions++;
				break;
				
			case Exceptions.STORAGE_FULL:
				syncResult.databaseError = true;
				break;
				
			default:
				break;
			}

			handleException(e, extras);
		}
		catch (RemoteException e) {
			e.printStackTrace();
			syncResult.stats.numIoExceptions++;
		} catch (IOException e) {
			e.printStackTrace();
			syncResult.stats.numIoExceptions++;
		}
		
		finally
		{
			// Runs on every path so the next pass starts with an empty server map, a new builder
			// and cleared flags.
			if(mServerChangedRecords != null)
				mServerChangedRecords.clear();
			
			if(mBuilder != null)
				mBuilder = null;
			
			mbSyncCanceled = false;
			mServerFull = false;
		}
		return syncResult;
		
	}

	/**
	 * Adds p_value as a query parameter set to "true", for example ?caller_is_syncadapter=true
	 * when p_value is that name.
	 */
	protected static Uri addCallerIsSyncAdapterParameter(Uri uri, String p_value) {
		return uri.buildUpon().appendQueryParameter(p_value, "true").build();
	}		

	/**
	 * Sends deletes before sets, each in chunks of getPostSize; 60 records with size 25 go as 25,
	 * 25 and 10. The local operations built from every response are applied only after both loops,
	 * so a SyncException from any request or response throws before anything is written locally.
	 */
	protected void updatetoServer(List<RecordSetItem> recordstoSetList,
			List<RecordBase> recordsToDeleteList) throws SyncException, RemoteException
	{
		MetaResponse response;
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();	

		/**** DELETE THE DIRTY RECORDS FIRST ****/
		{

			int start = 0;
			double noOfUpdatedRecords = 0;


			int totalRecordstoDelete = recordsToDeleteList.size();
			int POST_SIZE = getPostSize();


			while( totalRecordstoDelete > 0 )
			{
				if( mbSyncCanceled)
				{
					throw new SyncException(Exceptions.SYNC_CANCELLED_EXCEPTION,
							"SYNC CANCELLED");
				}

				//If iterations reach end of array list now, just send from the current position to end of list
				if( totalRecordstoDelete > POST_SIZE )
				{

					try {
						response = mServiceManager.DeleteItems(recordsToDeleteList.subList(start, start + POST_SIZE));

						totalRecordstoDelete = totalRecordstoDelete - POST_SIZE;
						start = start + POST_SIZE;

					} catch (SyncException e) {
						LOG.e(getTag(), "SYNC EXCEPTION: " + e.getMessage());
						throw e;
					}
				}
				else
				{
					try {
						response = mServiceManager.DeleteItems(recordsToDeleteList.subList(start, start + totalRecordstoDelete));

						noOfUpdatedRecords = totalRecordstoDelete;

						totalRecordstoDelete = 0;

					} catch (SyncException e) {
						LOG.e(getTag(), "SYNC EXCEPTION: " + e.getMessage());						
						throw e;
					}
				}

				// handleResponse queues a local row delete for each key the server confirms
				// deleted.
				handleResponse(response, operations, "delete", (long) noOfUpdatedRecords);
			}
		}

		/**** UPLOAD THE DIRTY RECORDS AND HANDLE THE RESPONSE ****/
		{
			int start = 0;
			double noOfUpdatedRecords = 0;
			int totalRecordstoSet = recordstoSetList.size();


			int POST_SIZE = getPostSize();

			while( totalRecordstoSet > 0 )
			{

				if( mbSyncCanceled)
				{
					throw new SyncException(Exceptions.SYNC_CANCELLED_EXCEPTION, "Sync Cancelled Manually by User");
				}

				//If iterations reach end of array list now, just send from the current position to end of list
				if( totalRecordstoSet > POST_SIZE) {

					try {
						response = mServiceManager.SetItems(recordstoSetList.subList(start, start + POST_SIZE));

						totalRecordstoSet = totalRecordstoSet - POST_SIZE;
						start = start + POST_SIZE;

						noOfUpdatedRecords = POST_SIZE;

					} catch (SyncException e) {
						e.printStackTrace();
						LOG.e(getTag(),"Sync exception recieved :- " + e.getMessage());
						throw e;
					}
				}
				else {
					try {
						response = mServiceManager.SetItems(recordstoSetList .subList(start, start + totalRecordstoSet));

						noOfUpdatedRecords = totalRecordstoSet;

						totalRecordstoSet = 0;

					} catch (SyncException e) {
						e.printStackTrace();
						LOG.e(getTag(), "Sync exception recieved :- " + e.getMessage());
						throw e;
					}
				}

				// handleResponse queues a dirty-flag clear and server timestamp for each key the
				// server confirms stored.
				handleResponse(response, operations, "update", (long) noOfUpdatedRecords);

			}
		}

		/**** Apply the batch operations so that changes are reflected in the local DB ****/
		{
			ArrayList<ContentProviderOperation> tempOpArray;
			int listCount = 0;
			int batchSize=0;
			int remainingOperations = operations.size();

			if( null == mBuilder )
			{
				mBuilder = getBuilder();			
			}

			// Applies the queued operations in chunks of the builder's batch size, as doApplyBatch
			// does; a chunk that throws RemoteException or OperationApplicationException is logged
			// and skipped.
			int batchSizeLimit = mBuilder.getBatchSize();

			while (remainingOperations > 0) {

				if( remainingOperations > batchSizeLimit ) {

					try {						
						tempOpArray = new ArrayList<ContentProviderOperation>(operations.subList(listCount, listCount+batchSizeLimit));

						remainingOperations = remainingOperations - batchSizeLimit;
						listCount = listCount + batchSizeLimit;	

						mProvider.applyBatch(tempOpArray);
					} 
					catch (RemoteException e) {
						LOG.e(getTag(), "RemoteException in reconcileSyncedNotes: " + e.getMessage());
						e.printStackTrace();
					} 
					catch (OperationApplicationException e) {
						LOG.e(getTag(), "Could not apply batch operations to content provider: " + e.getMessage());
						e.printStackTrace();
					}  
				}
				else 
				{
					batchSize = remainingOperations;
					remainingOperations = 0;

					try
					{
						//If iterations reach end of array list now, just send from the current position to end of list
						tempOpArray = new ArrayList<ContentProviderOperation>(operations.subList(listCount, listCount+batchSize));
						mProvider.applyBatch(tempOpArray);

					} catch (RemoteException e) {
						e.printStackTrace();
					} 
					catch (OperationApplicationException e) {
						LOG.e(getTag(), "Could not apply batch operations to content provider: "+ e.getMessage());
						e.printStackTrace();
					}  
				} // if iterations are within limit value else	
			} // While count > 0 i.e. operations to complete

			operations.clear();
		}
	}

	/**
	 * Keys have the form base_adapterName_deviceId_uuid; getLocalUpdates checks a key for the base
	 * part to tell whether a row was already uploaded.
	 */
	protected String getBaseKeyHeader()
	{
		return SYNC_BASE_KEY;
	}

	protected String getSyncUnitKeyHeader()
	{
		return getBaseKeyHeader() + "_" + getSyncAdapterName();
	}

	protected String getSyncUnitDeviceKeyHeader() throws SyncException
	{
		// Throws NO_UNIQUEKEY_EXCEPTION when no device id could be read, so no key is generated
		// without one.
		if( mClientDeviceId == null )
		{
			throw new SyncException(Exceptions.NO_UNIQUEKEY_EXCEPTION, "there is no client unique key info.");
		}

		return getSyncUnitKeyHeader() + "_" + mClientDeviceId;
	}

	protected String generateKey(Long localRowId) throws SyncException
	{
		// A random UUID at the end makes each generated key differ from every earlier one on this
		// device.
		UUID uuid = UUID.randomUUID();
		return getSyncUnitDeviceKeyHeader() + "_" + uuid.toString();
	}

	/**
	 * Appends each id as a quoted SQL literal with embedded quotes doubled: ids a and b'c give
	 * 'a','b''c'. An empty set appends nothing.
	 */
	protected void appendIds(StringBuilder sb, Set<String> ids) {
		for (final String id : ids) {
			// Escape quotes so the id stays inside its SQL literal
			sb.append("'").append(id.replace("'", "''")).append("'").append(',');
		}
		if (ids.size() > 0) {
			sb.setLength(sb.length() - 1); // Yank the last comma
		}
	}

	/**
	 * Compares each server change with the local row holding the same key. A local timestamp equal
	 * to or newer than the server's (1000 against 1000) removes the key so it is neither
	 * downloaded nor overwritten; an older one (900 against 1000) stores the local row id so the
	 * download replaces that row.
	 */
	protected boolean RemovePreSyncedRecords(HashMap<String, SyncItem> uServerRecords){

		// Returns false for a null or empty map before building the IN clause, which would
		// otherwise be empty.
		if(uServerRecords == null || uServerRecords.isEmpty())
			return false;

		Set <String> keyset = uServerRecords.keySet();

		StringBuilder where = new StringBuilder();
		where.append(getKeyColumnName()).append(" IN (");
		appendIds(where, keyset);
		where.append(")");

		Cursor syncedCursor = null;

		Uri uriFromSyncAdapter = getLocalupdatesUri();

		try {
			// The query uses the sync-adapter URI with account parameters, so it reaches the same
			// rows that getLocalUpdates reads.
			syncedCursor = mProvider.query(uriFromSyncAdapter,getProjection(),where.toString(),null,null);
		} catch (RemoteException e) {
			LOG.e(getTag(),"RemovePreSyncedRecords: (Exception)Exception in calling query "+e.getMessage());			
			return false;
		}

		if(syncedCursor == null){
			LOG.i(getTag(),"RemovePreSyncedRecords: (ERROR)Cursor is null");			
			return false;		
		}

		int id_index = syncedCursor.getColumnIndex(getIdColumnName());
		int key_index = syncedCursor.getColumnIndex(getKeyColumnName());
		int time_index = syncedCursor.getColumnIndex(getTimeStampColumnName());

		long modifiedTimeUploadedtoServer;
		String key;

		while(syncedCursor.moveToNext())
		{
			modifiedTimeUploadedtoServer = syncedCursor.getLong(time_index);
			key = syncedCursor.getString(key_index);
			if(modifiedTimeUploadedtoServer >= uServerRecords.get(key).getTimeStamp())
			{
				uServerRecords.remove(key);
			}
			else{
				uServerRecords.get(key).setID(syncedCursor.getLong(id_index));
			}
		}

		syncedCursor.close();
		return true;
	}

	/**
	 * Turns per-item server results into local operations, finding each row through
	 * mLocalChangedRecords; a key missing from that map adds nothing. A non-zero overall response
	 * code adds nothing either.
	 */
	protected void handleResponse(MetaResponse response,
			ArrayList<ContentProviderOperation> operations, String  operationtype, long transactioncount) throws SyncException 
	{	
		if(response.getResponseCode() == 0 )
		{
			List<RecordItemResponse> commitresource = response .getItemResponseList();

			if (commitresource != null && !commitresource.isEmpty()) 
			{
				for (RecordItemResponse eachComt : commitresource ) {

					if( mbSyncCanceled)
					{
						throw new SyncException(Exceptions.SYNC_CANCELLED_EXCEPTION, "SYNC CANCELLED");
					}

					if(eachComt.getRcode() == 0) {
						Long id = mLocalChangedRecords.get(eachComt.getKEY());			
						if(id != null)
						{
							Uri tempUri = ContentUris.withAppendedId(getContentUri(), id );
							tempUri = addCallerIsSyncAdapterParameter(tempUri,getCallerSyncAdapter()).buildUpon()
									.appendQueryParameter(getAccountName(), mAccount.name)
									.appendQueryParameter(getAccountType(), mAccount.type)
									.build();

							if( operationtype.equals("update")) {
								ContentValues values = new ContentValues();
								// Clearing the dirty flag and storing the server timestamp keeps
								// the row out of the next upload, and RemovePreSyncedRecords then
								// sees it as already up to date.
								values.put(getDirtyColumnName(), 0);
								if(getTimeStampColumnName() != null)
									values.put(getTimeStampColumnName(), eachComt.getTimeStamp());
								operations.add(ContentProviderOperation.newUpdate(tempUri).withValues(values).build());
							}
							else
							{
								// The row was only marked deleted locally; once the server
								// confirms the delete it is removed for good.
								operations.add(ContentProviderOperation.newDelete(tempUri).build());
							}
						}
					}
					else if( eachComt.getRcode() == ServerCommonConstants.KVS_SERVER_STORAGE_FULL ||
							eachComt.getRcode() == ServerCommonConstants.ORS_SERVER_STORAGE_FULL ) {

						// This call always throws, so the remaining items of the response are not
						// processed and the exception leaves updatetoServer before its queued
						// operations are applied.
						notifyServerStoragefull();
					}
				}
			}
		}
	}

	protected void notifyServerStoragefull() throws SyncException
	{
		String ns = Context.NOTIFICATION_SERVICE;
		//Get the notification manager
		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(ns);

		int icon = R.drawable.icon;
		CharSequence tickerText = mContext.getString(R.string.server_full_notification_ticker_text);
		long when = System.currentTimeMillis();

		//Create the notification to be shown to the user
		Notification notification = new Notification(icon, tickerText, when);

		CharSequence contentTitle = mContext.getString(R.string.server_full_notification_title);
		CharSequence contentText = mContext.getString(R.string.server_full_notification_content);

		notification.setLatestEventInfo(mContext, contentTitle, contentText, null);

		// Notification id 0 is reused, so a later storage-full notice replaces an earlier one.
		mNotificationManager.notify(0, notification);

		// getLocalUpdates passes this exception up, and handleSync turns it into mServerFull so
		// that downloads still happen.
		throw new SyncException(Exceptions.STORAGE_FULL, "Server storage is full");		
	}

	/**
	 * Adds the caller-is-sync-adapter flag and the account name and type as query parameters to
	 * the content URI for all local reads and writes made during sync.
	 */
	protected Uri getLocalupdatesUri() {
		Uri tempUri = getContentUri();
		tempUri = tempUri.buildUpon().appendQueryParameter(getCallerSyncAdapter(),"true").
								appendQueryParameter(getAccountName(), mAccount.name).
								appendQueryParameter(getAccountType(), mAccount.type).build();
		return tempUri;
	}

	/**
	 * Must be called on the same cursor before setSyncItems, which reads by these indexes.
	 */
	protected void setColumnIndexes(Cursor c) {

		mDeletedIndex = c.getColumnIndex(getDeletedColumnName());
		mKeyIndex     = c.getColumnIndex(getKeyColumnName());
		mIdIndex 	  = c.getColumnIndex(getIdColumnName());
		mTimestampIndex = c.getColumnIndex(getTimeStampColumnName());
	}

	/**
	 * The defaults set first are always overwritten by the reads that follow.
	 */
	protected void setSyncItems(Cursor c) {

		mDeleted = -1; // Dummy
		mSyncKey = null;
		mRowId = -1;
		mTimeStamp = 0;
	
		mDeleted = c.getInt(mDeletedIndex);
		mSyncKey     = c.getString(mKeyIndex);
		mRowId 	  = c.getLong(mIdIndex);
		mTimeStamp = c.getLong(mTimestampIndex);

	}
	
	/**
	 * Default hook that returns an empty SyncItem; nothing in this class calls it.
	 */
	protected SyncItem getSyncItem() {
		return new SyncItem();
	}
	
	/**
	 * Collects dirty rows into set and delete lists and sends them whenever the summed payload
	 * length passes MAX_UPLOAD_LIMIT, then sends the rest at the end. Rows whose key is also in
	 * the server change map are skipped so the server version wins. Deleted rows never uploaded
	 * are removed locally at once.
	 */
	protected void getLocalUpdates() throws RemoteException, SyncException, IOException 
	{
		Uri tempUri = getLocalupdatesUri();

		long uploadsize = 0;
		mTotalupdated = 0.0;
		mTotalSize = 0.0;

		List<RecordBase> recordsToDeleteList = new ArrayList<RecordBase>();
		List<RecordSetItem> recordstoSetList = new ArrayList<RecordSetItem>();

		Cursor c =null;
		
		mTotalSize = 0;

		mLocalChangedRecords = new HashMap<String,Long>();
		ArrayList<ContentProviderOperation> updateKeyOperation = new ArrayList<ContentProviderOperation>();
		ContentValues values = new ContentValues();

		/****	 Read the local table and Register changes to the server 	****/
		
			//Query the local database for all the rows which have dirty set to true
			c = mProvider.query(tempUri, null,
					getAccountWhereCondition()+getAndCondition()+getDirtyColumnName()+" = 1", null, getDeletedColumnName()+" DESC");

			// Rows are sorted by the deleted column descending, so deleted rows are handled before
			// live ones.
			if(c != null)
			{
        mTotalSize = c.getCount();

        // An empty result closes the cursor and returns before any server call, so
        // mLocalChangedRecords is left as a new empty map.
        if(mTotalSize < 1)
        {
          c.close();
          return;
        }

        setColumnIndexes(c);

        try 
        {
          if (c.moveToFirst()) 
          {
            do {
              
            	// Fills mDeleted, mSyncKey, mRowId and mTimeStamp from the current row.
            	setSyncItems(c);
            	
              // A zero timestamp is replaced with the current time so the record still gets a
              // usable timestamp.
              if( 0 == mTimeStamp ) {
                LOG.i( getTag(), "TimeStamp is NULL....cannot be NULL" );
                mTimeStamp = mTimeManager.getCurrentTime();
              }              
              
              // if deleted==0, row is updated or inserted, we can parse it 
              if (0 == mDeleted ) {
                // avoid duplicated data between SYNC and INSERT / UPDATE
                if (mServerChangedRecords == null || !mServerChangedRecords.containsKey(mSyncKey))
                {
                  if( mBuilder == null )
                  {
                    mBuilder = getBuilder();	
                  }

                  // The builder turns the row into the string payload that is sent to the server.
                  String finalData = mBuilder.parse(c,mRowId);
                  // A row the builder cannot read is not uploaded.
                  if (finalData == null) {
                    // Inside the do-while this jumps to the moveToNext condition, so the size
                    // check below is skipped for this row.
                    continue;
                  }
                  
                  // A row with no key, or a key without the base header, has never been uploaded:
                  // it gets a new key, an update that writes the key back is queued, and its
                  // timestamp becomes the current time.
                  if( mSyncKey == null || !mSyncKey.contains(getBaseKeyHeader()) )
                  {
                    mSyncKey = generateKey(mRowId);

                    values.clear();
                    values.put(getKeyColumnName(), mSyncKey);

                    updateKeyOperation.add(ContentProviderOperation.newUpdate(tempUri).withValues(values).withSelection("_id =" + mRowId , null).build());

                    mTimeStamp = mTimeManager.getCurrentTime();

                  }

                  // Size is counted as payload string length, in chars, against the 1 MB limit.
                  uploadsize = uploadsize + finalData.length();

                  recordstoSetList.add(new RecordSetItem(mSyncKey,Long.toString(mTimeStamp), finalData));
                  // Maps the key back to the row so handleResponse can clear the dirty flag when
                  // the server confirms it.
                  mLocalChangedRecords.put(mSyncKey, mRowId);
                }
              }
              //Deleted~=0, row is deleted, so we can get synckey to delete from server
              else if ( 1 == mDeleted
                  && mSyncKey != null    //mSyncKey == null means local data
                  && mSyncKey.contains(getBaseKeyHeader()) ) {
                // avoid duplicated data between SYNC and DELETE
                if((mServerChangedRecords == null) || (!mServerChangedRecords.containsKey(mSyncKey))) {
                  // Only rows with a key carrying the base header reach here, because only those
                  // exist on the server.
                  recordsToDeleteList.add(new RecordBase(mSyncKey,Long.toString(mTimeStamp)));
                  mLocalChangedRecords.put(mSyncKey, mRowId);
                }
              }
              // Deleted row that was never synced, remove it locally only
              else if ( 1 == mDeleted ) {
                // A deleted row without an uploaded key is unknown to the server, so it is removed
                // locally and is not counted as an upload.
                mProvider.delete(tempUri, getIdColumnName() + " = " + mRowId, null);
                mTotalSize = mTotalSize - 1;//Decrement the count of total upload records
              }
              
              // SSYNC: SEnd the record to the server in batch, so that the payload size does not get very big 
              // Server may not accept the records
              if (uploadsize > MAX_UPLOAD_LIMIT ) 
              {
                //First apply the batch operations on local DB
                doApplyBatch(updateKeyOperation, true);

                //Secondly send the delete and set items to server
                updatetoServer(recordstoSetList, recordsToDeleteList);	
                // After a group is sent the lists, size and key updates restart, while
                // mLocalChangedRecords keeps every key until the end so later responses can still
                // be matched.
                recordstoSetList.clear();
                recordsToDeleteList.clear();
                uploadsize = 0;
                updateKeyOperation.clear();	
              }
            } while (c.moveToNext());

            //If anything remaining, sync the same
            doApplyBatch(updateKeyOperation, true);
            // Generated keys are written to the local rows first, then the records go to the
            // server; updatetoServer does nothing for empty lists.
            updatetoServer(recordstoSetList, recordsToDeleteList);

            // Cleared after the final send, since every response has been handled by then.
            mLocalChangedRecords.clear();
            recordstoSetList.clear();
            recordsToDeleteList.clear();
            updateKeyOperation.clear();
          }
        }
        finally {
          c.close();
        }
        
        c = null;
      }
  
}
}
