/*
 * Runs backup and restore requests for one sync unit against a key-value server and mirrors their
 * state in two local tables. handleSync reads the operation type from the extras. A restore either
 * loads every device's details record into the backup table or downloads one device's records into
 * the local store. A backup may first clear this device's server records, then uploads local
 * changes and a details record. The per-request fields (transaction id, operation, requested
 * device, auto-backup flag) are set by handleSync and read by getKeys, the progress and status
 * writers, and handleException, so handleSync must run first.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.SyncStats;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.sec.android.sCloudSync.Util.BackupConstants;
import com.sec.android.sCloudSync.Util.Exceptions;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.Records.MetaResponse;
import com.sec.android.sCloudSync.Util.Records.RecordBase;
import com.sec.android.sCloudSync.Util.Records.RecordItem;
import com.sec.android.sCloudSync.Util.Records.RecordItemResponse;
import com.sec.android.sCloudSync.Util.Records.RecordKey;
import com.sec.android.sCloudSync.Util.Records.RecordSetItem;
import com.sec.android.sCloudSync.Util.Records.SyncItem;
import com.sec.android.sCloudSync.Util.ServerCommonConstants;
import com.sec.android.sCloudSync.Util.SyncException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * Operation codes: 3 = backup, 5 = restore.
 * Status codes: 1 = failed, 2 = success, 3 = waiting, 4 = in progress, 5 = server storage full.
 */
public abstract class AbstractBackupSyncAdapter extends AbstractCloudSyncAdapter {
	
	/**
	 * Device whose records are listed; when null or empty, getKeys lists details keys instead. Set
	 * by a restore and by deleteBackupFromServer, and cleared by getBackupDetails.
	 */
	private String						mReqdeviceId;
	/**
	 * Matched against the transaction_id column of the progress table and used as the row id of
	 * the backup table. handleSync rejects zero.
	 */
	private int							mTransactionId;	
	/**
	 * Operation value passed to updateProgress from handleSync and uploadBackupDetails; reset to 0
	 * at the start of each handleSync.
	 */
	private int                         mOperation;
	/**
	 * Read by handleException to decide whether a failure broadcast is sent, so it keeps the value
	 * from the last handleSync.
	 */
	private boolean						mIsAutoBackup;
	
	public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";
	private static final String DETAILS = "DETAILS";
	private static final String BACKUP_BASE_KEY = "BACKUP";
	/**
	 * Used both as an extras key and as a suffix after the adapter name for a flag in the sync
	 * metadata preferences.
	 */
	private static final String FIRST_BACKUP = "FirstBackup";

	protected static final String CID							= "CLIENT_ID_PLACEHOLDER";
	
	/**
	 * Filled by deleteBackupFromServer with this device's server records before they are deleted.
	 */
	protected HashMap<String, SyncItem> mServerRecords=null;
		

	public AbstractBackupSyncAdapter(Context context) {
		super(context);
	}
	
	
	/**
	 * With a header of "H" this gives "H_DETAILS". It is the getKeys prefix when no device is
	 * requested, and the key column written by updateBNRStatus.
	 */
	protected String getDetailKey(){
		return getSyncUnitKeyHeader() + "_" + DETAILS;
	}

	/**
	 * Gives "H_DETAILS_<device id>" for header "H". updateDownloadDetails reads a device_id back
	 * from such a key only when it splits on underscores into exactly four parts.
	 */
	protected String getDeviceDetailKey(){
		return getDetailKey() + "_" + mClientDeviceId;
	}

	@Override
	protected void setColumnIndexes(Cursor cursor) {
		// The indexes refer to the columns returned by getProjection and are read by setSyncItems.
		mDeletedIndex = cursor.getColumnIndex(getDeletedColumnName());
		mKeyIndex = cursor.getColumnIndex(getKeyColumnName());
		mIdIndex = cursor.getColumnIndex(getIdColumnName());
	}

	@Override
	protected String[] getProjection() {
		return new String[] {getIdColumnName(), getKeyColumnName(), getDeletedColumnName()};
	}


	@Override
	protected String getBaseKeyHeader() {
		return BACKUP_BASE_KEY;
	}

	
	@Override
	protected void setSyncItems(Cursor cursor) {
		 mDeleted = -1;
		 mSyncKey = null;
		 mRowId = -1;
		 mDeleted = cursor.getInt(mDeletedIndex);
		 mSyncKey = cursor.getString(mKeyIndex);
		 mRowId = cursor.getLong(mIdIndex);
		 
		 //fall back to the current time when no sync start time is set
		 if(mTimeStamp == 0) {
			 mTimeStamp = mTimeManager.getCurrentTime();
		 }
	}
	

	/**
	 * Upserts one progress row per transaction. It looks up rows whose transaction_id equals
	 * mTransactionId, inserts the values if none exist, and otherwise updates the first match by
	 * its _id. A RemoteException is printed and dropped, so a progress write can fail without
	 * stopping the sync.
	 */
	private void updateProgress(long i, int opType, int status){
		
		ContentValues values = new ContentValues();
		values.put("operation", opType);
		values.put("remoteProgress", i);
		values.put("remoteStatus", status);
		values.put("transaction_id", mTransactionId);
		
		Cursor crsr;
		try {
			crsr = mProvider.query(getBackupProgressContentUri(),
					new String[] {
							"_id",
					},
					"transaction_id"
							+ " = ? ",
					new String[] { Integer.toString(mTransactionId) }, null);

			// A null cursor is handled the same as an empty one, so a new row is inserted.
			if (crsr == null || crsr.getCount() == 0) {
				mProvider.insert(getBackupProgressContentUri(), values);
			} else {
				if (crsr.moveToFirst()) {
					int rowId = crsr.getInt(crsr
							.getColumnIndex("_id"));
					mProvider.update(
							ContentUris.withAppendedId(
									getBackupProgressContentUri(), rowId), values, null,
							null);
				}
			}
			if (crsr != null)
				crsr.close();

		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Download progress is the share of server changes inserted so far, computed in double before
	 * the cast. For example, 3 inserts out of 12 changes gives 0.25 × MAXPROGRESS. A failed insert
	 * throws before any progress is written. Reaching MAXPROGRESS also marks the backup status as
	 * successful.
	 */
	@Override
	protected boolean doInsert(SyncItem item, RecordItem record, SyncStats stats) throws SyncException {
		
		boolean result = super.doInsert(item, record, stats);		
		//update progress
		double inserted = stats.numInserts;
		double totalsize = mServerChangedRecords.size();
		
		if(result == false)
			throw new SyncException(Exceptions.JSONEXCEPTION,"Insert of record failed ");
			
		long progress = (long)((inserted / totalsize) * BackupConstants.MAXPROGRESS);
		LOG.e(getTag(),"Progress is :" + progress);
		if(progress != BackupConstants.MAXPROGRESS)
			updateProgress(progress, BackupConstants.Type.DOWNLOAD, BackupConstants.STATUS.PROGRESS);
		else{
			updateBNRStatus(BackupConstants.Type.DOWNLOAD, BackupConstants.STATUS.SUCCESS);
			updateProgress(progress, BackupConstants.Type.DOWNLOAD, BackupConstants.STATUS.SUCCESS);
		}
			
		return result;
	}
	
		
	/**
	 * Counts updates plus deletes against the same total as doInsert, so this ratio covers only
	 * those operations and not inserts. Only the progress row is written here, and nothing at all
	 * when the parent call fails.
	 */
	@Override
	protected boolean doUpdateDelete(SyncItem item, ArrayList<ContentProviderOperation> operations,
			RecordItem record, SyncStats stats) {
		
		boolean result = super.doUpdateDelete(item,  operations, record, stats);
		
		//update progress
		
		double updated = stats.numUpdates + stats.numDeletes;
		double totalsize = mServerChangedRecords.size();
		
		if(result == true) {
			long progress = (long)((updated / totalsize) * BackupConstants.MAXPROGRESS);	
			if(progress != BackupConstants.MAXPROGRESS)
				updateProgress(progress, BackupConstants.Type.DOWNLOAD, BackupConstants.STATUS.PROGRESS);
				
			else
				updateProgress(progress, BackupConstants.Type.DOWNLOAD, BackupConstants.STATUS.SUCCESS);
		}
		
		return result;
	}
	

	/**
	 * Trims, in place, the server records that already exist locally with backuped = 0. Server
	 * records marked deleted are kept. Returns false for null or empty input, a failed query or a
	 * null cursor, and true otherwise.
	 */
	@Override
	protected boolean RemovePreSyncedRecords(HashMap<String, SyncItem> uServerRecords) {

		//validate the server records to avoid pre synced records from sync
		Cursor preCursor;
		
		if(uServerRecords == null || uServerRecords.isEmpty() )
			return false;
		
		Set<String> keyset = uServerRecords.keySet();

		StringBuilder where = new StringBuilder();
		where.append(getKeyColumnName()).append(" IN (");
		appendIds(where, keyset);
		where.append(") AND backuped = 0");
		
		// The URI carries the caller-is-sync-adapter flag and the account name and type. The
		// parameter names come from getAccountName and getAccountType.
		Uri uriFromSyncAdapter = addCallerIsSyncAdapterParameter(getContentUri(), getCallerSyncAdapter()).buildUpon()
				.appendQueryParameter(getAccountName(), mAccount.name)
				.appendQueryParameter(getAccountType(), mAccount.type)
				.build();
		
		try{
			preCursor = mProvider.query(uriFromSyncAdapter,
					getProjection(), where.toString(), null, null);
		} catch (RemoteException e) {
			LOG.e(getTag(),"RemovePreSyncedRecords: (Exception)Exception in calling query " + e.getMessage());
			return false;
		}
		

		if(preCursor == null){
			LOG.i(getTag(),"RemovePreSyncedRecords: (ERROR)Cursor is null");
			return false;
		}
			

		int key_index = preCursor.getColumnIndex(getKeyColumnName());

		while (preCursor.moveToNext()) {

			String key = preCursor.getString(key_index);
			
			//there are separate entries for delete and new item with same key
			if(!uServerRecords.get(key).isDeleted()){
				uServerRecords.remove(key);
			}
		}

		preCursor.close();
		
		return true;
	}
	
	/**
	 * Adds this batch to the running upload count and writes upload progress before the parent
	 * processes the response. A total size of zero is reported as a finished upload rather than
	 * divided.
	 */
	@Override
	public void handleResponse(MetaResponse setResponse, ArrayList<ContentProviderOperation> operations, String opType,long updated) throws SyncException{
		
		mTotalupdated  += updated;
		
		if(mTotalSize == 0){
			updateProgress(BackupConstants.MAXPROGRESS, BackupConstants.Type.UPLOAD, BackupConstants.STATUS.SUCCESS);			
		}
		else{
			long progress = (long)((mTotalupdated / mTotalSize) * BackupConstants.MAXPROGRESS);
		
			if(progress != BackupConstants.MAXPROGRESS)
				updateProgress(progress, BackupConstants.Type.UPLOAD, BackupConstants.STATUS.PROGRESS);
			else
				updateProgress(progress, BackupConstants.Type.UPLOAD, BackupConstants.STATUS.SUCCESS);
		}	
			
		super.handleResponse(setResponse, operations, opType, updated);
			
	}

	//  return the keys info based on preset parameter
	@Override
	public MetaResponse getKeys(String startKey) throws SyncException {
		
		String startwithKey=null;
		
		if(mReqdeviceId != null && mReqdeviceId.isEmpty() == false)
			startwithKey = getSyncUnitKeyHeader() + "_" + mReqdeviceId;
		else
			startwithKey = getDetailKey();
		
		if(startKey == null || startKey.isEmpty())
			startKey = startwithKey;
		
		return mServiceManager.GetKeysbyKeyId(startKey, startwithKey,getGetKeysSize());		
	}	
	
	
	/**
	 * Resets the per-request fields, then branches on the operation type in the extras. Early
	 * returns for an invalid transaction or device only log, and no status is written for them.
	 */
	@Override
	public void handleSync(SyncResult syncResult, Bundle extras)
			throws SyncException, RemoteException, IOException {

		Intent syncStartIntent = new Intent(BackupConstants.INTENT_SYNC_BACKUP);
		mOperation = 0;
		mReqdeviceId = null;
		mIsAutoBackup = false;
		
		SharedPreferences syncMeta = mContext.getSharedPreferences(SYNC_META_DATA, Context.MODE_PRIVATE);
		
		
		int operation = extras.getInt(BackupConstants.BUNDLE_OPERATION_TYPE_KEY);
		
		if(extras != null && operation != 0){
			//2 = restore request
			if(operation == BackupConstants.Type.RESTORE)
			{	
				// When set, only the details records of all devices are loaded into the backup
				// table, and listeners are told restore can begin. No transaction is checked or
				// updated.
				boolean getbackupdetails;
				getbackupdetails = extras.getBoolean(BackupConstants.BUNDLE_GET_BACKUP_DETAILS_KEY, false);
				
				if(getbackupdetails){
					
					getBackupDetails();
					syncStartIntent.putExtra(BackupConstants.SYNC_STATE_KEY, BackupConstants.RESTORE_READY);
					mContext.sendBroadcast(syncStartIntent);
				} else{					
					// mReqdeviceId must be set before any getKeys call, because getKeys builds the
					// device-specific key prefix from it.
					mOperation = BackupConstants.Type.DOWNLOAD;
					mReqdeviceId = extras.getString(BackupConstants.BUNDLE_BACKUP_DEVICE_ID_KEY);
					mTransactionId = extras.getInt(BackupConstants.BUNDLE_TRANSACTION_ID_KEY);
					
					if(mTransactionId == 0 || mReqdeviceId == null || mReqdeviceId.isEmpty()){
						LOG.e(getTag(),"Invalid restore or device ID");
						return;
					}
					updateProgress(0, mOperation, BackupConstants.STATUS.START);
					updateBNRStatus(BackupConstants.Type.DOWNLOAD, BackupConstants.STATUS.START);
					// Clearing the local changes means only server records are applied during this
					// restore.
					mLocalChangedRecords = null;
					mServerChangedRecords = getServerUpdates();
					
					if(mServerChangedRecords == null || mServerChangedRecords.isEmpty()){
						updateBNRStatus(BackupConstants.Type.DOWNLOAD, BackupConstants.STATUS.SUCCESS);
						updateProgress(BackupConstants.MAXPROGRESS, mOperation, BackupConstants.STATUS.SUCCESS);
					}
					else{
						updateBNRStatus(BackupConstants.Type.DOWNLOAD, BackupConstants.STATUS.PROGRESS);
						updateLocalDb(syncResult.stats);
						// Entries deleted in the backup are not inserted, so the inserts alone may
						// never reach MAXPROGRESS.
						updateBNRStatus(BackupConstants.Type.DOWNLOAD, BackupConstants.STATUS.SUCCESS);
						updateProgress(BackupConstants.MAXPROGRESS, mOperation, BackupConstants.STATUS.SUCCESS);
					}
				}
			}
			//1 = backup request
			else if(operation == BackupConstants.Type.BACKUP)
			{
				mOperation = BackupConstants.Type.UPLOAD;
				mTransactionId = extras.getInt(BackupConstants.BUNDLE_TRANSACTION_ID_KEY);
				mIsAutoBackup = extras.getBoolean(BackupConstants.BUNDLE_AUTOBACKUP_KEY);
				
				if(mTransactionId == 0){
					LOG.e(getTag(),"Invalid restore ID");
					return;
				}

				// a first backup replaces whatever this device has stored on the server
				if (extras.getBoolean(FIRST_BACKUP, false) || syncMeta.getBoolean(getSyncAdapterName()+FIRST_BACKUP, false)) {
					syncMeta.edit().putBoolean(getSyncAdapterName()+FIRST_BACKUP, true).commit();
					deleteBackupFromServer();
					syncMeta.edit().putBoolean(getSyncAdapterName()
							+ FIRST_BACKUP, false).commit();
				}
				
				updateProgress(0, mOperation, BackupConstants.STATUS.PROGRESS);
				updateBNRStatus(mOperation, BackupConstants.STATUS.PROGRESS);
				// No server changes are applied during a backup; only local updates are gathered
				// and sent.
				mServerChangedRecords=null;
				getLocalUpdates();			
				// This call passes true, so the local status is written as success as soon as the
				// local updates return.
				uploadBackupDetails(true);
			}
			
		}
		else{
			LOG.e(getTag(),"This request is now allowed, OPERATION TYPE is required");
		}
	}
	
	
	/**
	 * Deletes all of this device's records from the server in batches. It points mReqdeviceId at
	 * this device, which stays set afterwards, and lists the records with getServerUpdates. A null
	 * listing deletes nothing. Batches already sent stay deleted when a later batch throws.
	 */
	private void deleteBackupFromServer() throws SyncException{
		List<RecordBase> recordsToDeleteList = new ArrayList<RecordBase>();
		
		if (mClientDeviceId == null) {
			throw new SyncException(Exceptions.NO_UNIQUEKEY_EXCEPTION,
					"there is no client unique key info.");
		}
		
		mReqdeviceId = mClientDeviceId;
		mServerRecords = getServerUpdates();
			
		if(mServerRecords != null) {
			for (Map.Entry<String, SyncItem> keyItem : mServerRecords.entrySet()) {
				recordsToDeleteList.add(new RecordBase(keyItem.getKey(),
						Long.toString(keyItem.getValue().getTimeStamp())));
			}
			
			int size = recordsToDeleteList.size();
			int start = 0;
			int maxPostSize;
			maxPostSize = getPostSize();
			
			// Batches of getPostSize items. For example, 250 records with a post size of 100 send
			// sublists [0,100) and [100,200), then [200,250) through the else branch.
			while (size > 0) {
				
				if(size > maxPostSize){
					try {
						mServiceManager.DeleteItems(recordsToDeleteList.subList(start, maxPostSize + start));
						size = size - maxPostSize;
						start = start + maxPostSize;
					} catch (SyncException e) {
						e.printStackTrace();
						LOG.e(getTag(), "Sync exception recieved :- "
								+ e.getMessage());
						throw e;
					}
				} else {
					try {
						mServiceManager.DeleteItems(recordsToDeleteList.subList(start, size + start));
						size = 0;
					} catch (SyncException e) {
						e.printStackTrace();
						LOG.e(getTag(), "Sync exception recieved :- "
								+ e.getMessage());
						throw e;
					}
				}
			}
		}
	}
	

	/**
	 * Returns the telephony device identifier; the platform may return null when the device has no
	 * such identifier.
	 */
	public static String getDeviceID(Context context){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String clientDeviceId = tm.getDeviceId();
		return clientDeviceId;
	}
	
	//info regarding backup source, operation and status	
	protected void updateBNRStatus(int operation, int status){
		
		ContentValues cv = new ContentValues();
		
		//DeviceName
		cv.put("name", android.os.Build.MODEL);
		cv.put("operation", operation);
		//any status other than in progress, waiting, success or storage full is stored as failed
		if(status != BackupConstants.STATUS.QUOTA_FAILED && status != BackupConstants.STATUS.PROGRESS
				&& status != BackupConstants.STATUS.START && status != BackupConstants.STATUS.SUCCESS)
			cv.put("status", BackupConstants.STATUS.FAILED);
		else
			cv.put("status", status);
		//time of the update
		cv.put("date", Long.toString(mTimeManager.getCurrentTime()));
		cv.put("key", getDetailKey());

		try {
			mProvider.update(ContentUris.withAppendedId(getBackupTableContentUri(), mTransactionId), cv, null, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uploads this device's backup details record to the server.
	 * */
	
	protected void uploadBackupDetails(boolean status) throws SyncException {

		long time = mTimeManager.getCurrentTime();
		JSONObject jsonObject= new JSONObject();
		
		if(status == true){
			updateBNRStatus(BackupConstants.Type.UPLOAD, BackupConstants.STATUS.SUCCESS);
			updateProgress(BackupConstants.MAXPROGRESS, mOperation, BackupConstants.STATUS.SUCCESS);
		}
		else{
			updateBNRStatus(BackupConstants.Type.UPLOAD, BackupConstants.STATUS.FAILED);
			updateProgress(BackupConstants.MAXPROGRESS, mOperation, BackupConstants.STATUS.FAILED);
		}
		
		try {
			
			jsonObject.put("name", android.os.Build.MODEL);
			jsonObject.put("date", time);
			jsonObject.put("operation", BackupConstants.Type.UPLOAD);
			
			if(status)
				jsonObject.put("status", BackupConstants.STATUS.SUCCESS);
			else
				jsonObject.put("status", BackupConstants.STATUS.FAILED);
			
			jsonObject.put("software_version", android.os.Build.VERSION.RELEASE);
			jsonObject.put("android_version", android.os.Build.VERSION.SDK_INT);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		List<RecordSetItem> recordDataList = new ArrayList<RecordSetItem>();
		
		RecordSetItem record = new RecordSetItem(getDeviceDetailKey(), Long.toString(time), jsonObject.toString());
		recordDataList.add(record);
		
		MetaResponse response;
		try {
			 response = mServiceManager.SetItems(recordDataList);
			 
			 if(response.getResponseCode() == 0) {
				 
				 List<RecordItemResponse> responseList = response.getItemResponseList();
				
				 if(responseList != null){
					 for(RecordItemResponse recordResponse : responseList) {
						 //server cannot write or is full
						 if(recordResponse.getRcode() == ServerCommonConstants.KVS_SERVER_STORAGE_FULL
								 || recordResponse.getRcode() == ServerCommonConstants.ORS_SERVER_STORAGE_FULL){
							 notifyServerStoragefull();
						 }
					 }
				 }	
			 }
			} catch (SyncException e) {
				e.printStackTrace();
				LOG.e(getTag(), "Sync exception recieved :- " + e.getMessage());
				throw e;
			}
	}

	/**
	 * Stores a downloaded backup details record in the local backup table.
	 * */
	
	protected void updateDownloadDetails(RecordItem item) throws JSONException {

		ContentValues cv = new ContentValues();


		String jsonstring = item.getValue();
		JSONObject jsonObject= (JSONObject) new  JSONTokener(jsonstring).nextValue();
		
		cv.put("name", jsonObject.getString("name"));
		cv.put("android_version", jsonObject.getString("android_version"));
		cv.put("date", jsonObject.getString("date"));
		cv.put("operation", jsonObject.getString("operation"));
		cv.put("status", jsonObject.getString("status"));
		cv.put("software_version", jsonObject.getString("software_version"));
		 
		 if(item.getKEY() != null )
		 {
			 // For example, a key of the form "A_B_DETAILS_D" splits into four parts and stores
			 // "D" as device_id. Keys that split into any other number of parts leave device_id
			 // unset.
			 String keys[] = item.getKEY().split("_");
			 if(keys.length == 4)
			 {
				 String deviceID = keys[3];
				 cv.put("device_id", deviceID);
			 } 
		 }

		try {

			Cursor cr = mProvider.query(getBackupTableContentUri(), null, "key" + "= ?", new String[]{item.getKEY()}, null);

			if (cr == null || cr.getCount() == 0) 
			{
				cv.put("key",item.getKEY());
				mProvider.insert(getBackupTableContentUri(), cv);
			} 
			else
			{
				cr.moveToFirst();
				int id = cr .getInt(cr.getColumnIndex("_id"));
				Uri rowUri = Uri.withAppendedPath(getBackupTableContentUri(), Integer.toString(id));
				mProvider.update(rowUri, cv, null, null);
			}

			if (cr != null)
				cr.close();

		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/** This Method will read and fill in the restorable categories in Restore activity
	 * */
	protected void getBackupDetails() throws SyncException{
		
		String startKey = "";
		MetaResponse setResponse;
		
		mReqdeviceId = null;
		List<String> keyList = new ArrayList<String>();
		// Collecting the keys in a map drops any key repeated across pages before the values are
		// fetched.
		HashMap<String, String>  restorekeylist = new HashMap<String, String>();
		
		do{
			setResponse = getKeys(startKey);
			if (setResponse.getResponseCode() == 0) {
				List<RecordKey> updates = setResponse.getKeyDetailList();
				if (updates == null || updates.isEmpty()) {
					LOG.w(getTag(), "getKey: Record List is empty");
					return;
				}
				
				for (RecordKey newItem : updates) {
					restorekeylist.put(newItem.getKEY(), newItem.getTimeStamp());
				}
				
				startKey = setResponse.getNextKey();
			}
		}while(setResponse.getNextKey() != null && setResponse.getNextKey().length() != 0);
		
		//need to fill keylist now to send get item request;
		Iterator<Map.Entry<String, String>> iterator =  restorekeylist.entrySet().iterator();
		
		while(iterator.hasNext()){
			Map.Entry<String, String> item = iterator.next();
			keyList.add(item.getKey());
		}
		
		
		int keylist_size = keyList.size();
		int start = 0;
		int maxGetSize;

		maxGetSize = getGetItemsSize();

		int ret_code;
		
		// With a batch size of 10 and 25 keys, the else branch takes [0,10) and [10,20), and the
		// first branch takes the remaining [20,25). Exactly 10 keys go through the else branch and
		// leave 0.
		while (keylist_size > 0) {
			if (keylist_size < maxGetSize) {
				try {
					setResponse = mServiceManager.GetItem(keyList.subList(start,
							start + keylist_size));
				} catch (SyncException e) {
					e.printStackTrace();
					LOG.e(getTag(), "UpdateLocalDb: Sync exception recieved :- " + e.getMessage());
					throw e;
				}
				keylist_size = 0;
			} else {
				try {
					setResponse = mServiceManager.GetItem(keyList.subList(start,
									start + maxGetSize));
				} catch (SyncException e) {
					e.printStackTrace();
					LOG.e(getTag(), "UpdateLocalDb: Sync exception recieved :- "+ e.getMessage());
					throw e;
				}
				keylist_size = keylist_size - maxGetSize;
				start = start + maxGetSize;
			}

			ret_code = setResponse.getResponseCode();
			if (ret_code == 0) 
			{
				List<RecordItem> dataRecords = setResponse.getItemDetailsList();
				// An empty reply stops all remaining batches, not just this one.
				if (dataRecords == null || dataRecords.isEmpty()) {
					LOG.i(getTag(), "UpdateLocalDb: No records for KEY List ");
					break;
				}
				// A record that fails to parse is printed and skipped, and the rest of the batch
				// is still stored.
				for(RecordItem record: dataRecords){
					try {
						updateDownloadDetails(record);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}						
				dataRecords.clear();
			} 
		}	
		
	}

	/**
	 * Stores the provider and account, which the query and update helpers use, before delegating.
	 * Without a non-zero operation type the given SyncResult is returned unchanged.
	 */
	@Override
	public SyncResult performSync(Account account, Bundle extras,
			String authority, ContentProviderClient provider,
			SyncResult syncResult) {
		
		mProvider = provider;
		mAccount = account;
		
		if(extras != null && extras.getInt(BackupConstants.BUNDLE_OPERATION_TYPE_KEY) != 0){
			
			syncResult = performSync(extras, syncResult);		
	        
		} else {
			LOG.f(getTag(),"This request is now allowed, OPERATION TYPE is required");
		}
		
		return syncResult;
	}
	
	
	/**
	 * Reads the operation and transaction id from the extras again, so status is written even when
	 * handleSync returned early. A storage-full exception is recorded as QUOTA_FAILED and any
	 * other as FAILED, with progress reset to 0. The failure broadcast is skipped for auto
	 * backups.
	 */
	@Override
	public void handleException(SyncException e, Bundle extras) {
		
		if(extras != null && extras.getInt(BackupConstants.BUNDLE_OPERATION_TYPE_KEY) != 0){

			int operation = extras.getInt(BackupConstants.BUNDLE_OPERATION_TYPE_KEY);
			mTransactionId = extras.getInt(BackupConstants.BUNDLE_TRANSACTION_ID_KEY);
			
			if(mIsAutoBackup == false)
			{
				Intent syncStartIntent = new Intent(BackupConstants.INTENT_SYNC_BACKUP);
				syncStartIntent.putExtra(BackupConstants.SYNC_STATE_KEY, BackupConstants.SYNC_FAILED);
				mContext.sendBroadcast(syncStartIntent);
			}
			
			if (operation != 0) {
				
				//10 = server storage full
				if(e.getmExceptionCode() == Exceptions.STORAGE_FULL ){
					updateBNRStatus(operation, BackupConstants.STATUS.QUOTA_FAILED);
					updateProgress(0, operation, BackupConstants.STATUS.QUOTA_FAILED);
				} else {
					updateBNRStatus(operation, BackupConstants.STATUS.FAILED);
					updateProgress(0, operation, BackupConstants.STATUS.FAILED);
				}
			}
		} else {
			LOG.e(getTag(),"This request is now allowed, OPERATION TYPE is required");
		}
	}
	
	/**
	 * Always throws, so a storage-full response ends uploadBackupDetails with a STORAGE_FULL
	 * SyncException.
	 */
	@Override
	protected void notifyServerStoragefull() throws SyncException {
		
		throw new SyncException(Exceptions.STORAGE_FULL,"Server storage is full");
	}

	@Override
	public String getKeyColumnName() {
		return "key";
	}

	@Override
	public String getIdColumnName() {
		return "_id";
	}


	/**
	 * Used as a query parameter name in RemovePreSyncedRecords.
	 */
	@Override
	public String getAccountName() {
		return null;
	}

	/**
	 * Rows in this table are addressed by transaction id in updateBNRStatus and looked up by key
	 * in updateDownloadDetails.
	 */
	protected abstract Uri getBackupTableContentUri();
	
	/**
	 * Rows in this table are matched on the transaction_id column by updateProgress.
	 */
	protected abstract Uri getBackupProgressContentUri();

	@Override
	public String getCid() {
		return CID;
	}

	@Override
	public String getTimeStampColumnName() {
		return null;
	}

	@Override
	protected Uri getLocalupdatesUri() {
		return getContentUri();
	}

	@Override
	public String getDeletedColumnName() {
		return "deleted";
	}

	/**
	 * Also used as a query parameter name in RemovePreSyncedRecords.
	 */
	@Override
	public String getAccountType() {
		return null;
	}
	

	@Override
	public String getDirtyColumnName() {
		return "dirty";
	}

	@Override
	public String getCallerSyncAdapter() {
		return CALLER_IS_SYNCADAPTER;
	}
	 
}
