/*
 * Converts note records between a content provider and JSON for cloud sync. parse reads a note row
 * and its file-detail rows into a JSON object with FILES and FILEDETAIL entries, opens the note's
 * archive through the provider, and records which files to upload and which to delete on the
 * server. insert and update turn such JSON back into provider operations: insert applies its own
 * batch at once, while update queues operations in mOperations until doApplyBatch is called. Both
 * record, under the given key, the detail paths to download and the raw JSON. The getters expose
 * these results; parse replaces the upload and delete lists on each call, while the keyed download
 * maps keep growing.
 */
package com.sec.android.sCloudSync.Builders.SNote3;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Constants.SNote3Contract;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SNote3Builder extends AbstractBuilder {

	static final String TAG = "SNoteBuilder";
	/**
	 * Used as the query parameter name passed to UriTool.addCallerIsSyncAdapterParameter, and in
	 * deleteByRowId appended directly with the value "true".
	 */
	private static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";
	private static final String FILEDETAIL = "FILEDETAIL";
	private final String FILENAME = "filename";
	private static final String PRIVATEKEY = "privatekey";

	/**
	 * Called by createFileDetailValues once per FILEDETAIL entry, so insert and update can each
	 * decide how a detail row becomes a provider operation.
	 */
	public static interface PostOperationListener {
		public void doPost(ContentValues values);
	}

	/**
	 * Maps file path to checksum for detail rows that are dirty but not deleted, as found by the
	 * latest successful parse.
	 */
	private Map<String, String> mFileUploadList = new HashMap<String, String>();
	private String mSNBFilePath = null;
	/**
	 * Maps a sync key to the FILES syncpath. createFileTableValues fills it for both insert and
	 * update, even when a later step of that call fails.
	 */
	private final Map<String, String> mSNBFilePathDownloadList = new HashMap<String, String>();
	/**
	 * Paths of detail rows flagged both dirty and deleted, from the latest successful parse.
	 */
	private List<String> mServerFileDeleteList = new ArrayList<String>();
	private static final String FILES = "FILES";
	/**
	 * Maps a sync key to the detail paths named in incoming JSON. An entry is only added once
	 * insert or update has returned true.
	 */
	private final Map<String, List<String>> mFileDownloadList = new HashMap<String, List<String>>();
	/**
	 * Pending operations built by update. This class only appends to it; applying it is left to
	 * doApplyBatch.
	 */
	private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();

	/**
	 * Maps a sync key to the raw JSON string accepted by insert or update.
	 */
	final private Map<String, String> mJsonString = new HashMap<String, String>();

	public Map<String, List<String>> getFileDownloadList() {
		return mFileDownloadList;
	}

	public ArrayList<ContentProviderOperation> getOperations() {
		return mOperations;
	}

	public SNote3Builder(ContentProviderClient provider, Account account,
			Context context) {
		super(provider, account, context);
	}

	public Map<String, String> getFileUploadList() {
		return mFileUploadList;
	}

	private void setFileUploadList(Map<String, String> value) {
		mFileUploadList = value;
	}

	public List<String> getServerFileDeleteList() {
		return mServerFileDeleteList;
	}

	private void setServerFileDeleteList(List<String> value) {
		mServerFileDeleteList = value;
	}

	/**
	 * Columns copied between the note row and the FILES object in both directions. syncpath must
	 * be present, since parseFileTable reads it with getString, which throws if it is missing.
	 */
	private static final String[] FILE_COLUMNS_DOWN = new String[] {
			"syncpath",
			"syncname",
			"ModifiedTime",
			"FileSize",
			"HasFavorites",
			"HasVoiceRecord",
			"HasTag",
			"TemplateType",
			"CoverType",
			"IsFolder",
			"InnerNoteCount",
			"account_name",
			"account_type",
	};

	/**
	 * Only checksum and path go into each FILEDETAIL entry. The receiving side sets dirty and
	 * deleted itself, and sets spd_id from the parent row.
	 */
	private static final String[] DETAIL_COLUMNS = new String[] {
			"checksum",
			"path"
	};

	public String getSNBFilePath() {
		return mSNBFilePath;
	}

	private void setSNBFilePath(String value) {
		mSNBFilePath = value;
	}

	public Map<String, String> getSNBFilePathDownloadList() {
		return mSNBFilePathDownloadList;
	}

	public Map<String, String> getjsonString() {
		return mJsonString;
	}

	/**
	 * Serialises the cursor's current row into FILES and stores its syncpath in mSNBFilePath for
	 * parse to use next. The finally clears the parser's column list on both the success and the
	 * failure path.
	 */
	private boolean parseFileTable(Cursor fileCursor, JSONObject jsonObject,
			long pdId) {
		mJsonParser.setColumsList(FILE_COLUMNS_DOWN);
		try {
			JSONObject obj = mJsonParser.toJSON(fileCursor);
			String syncPath = obj
					.getString("syncpath");
			setSNBFilePath(syncPath);
			jsonObject.put(FILES, obj);
		} catch (JSONException e) {
			LOG.e(TAG,
					"Unable to parse sNote Files Table:" + e.getMessage());
			return false;
		} finally {
			mJsonParser.setColumsList(null);
		}

		return true;

	}

	/**
	 * @param pdId
	 * @param jsonObject
	 * @return <ul>
	 *         <li> false if the file detail table could not be queried</li>
	 *         <li> true otherwise</li>
	 *         </ul>
	 */

	private boolean parseFileDetailsTable(long pdId, JSONObject jsonObject,
			HashMap<String, String> fileList,
			ArrayList<String> deletefileList)
	{
		// Collects the FILEDETAIL entries. Rows that are dirty and deleted are left out, so the
		// JSON lists only files that still exist.
		JSONArray value = new JSONArray();
		Cursor fileDetailCursor = null;
		try {
			// Selects every detail row owned by this note through its spd_id.
			fileDetailCursor = mProvider.query(
					com.sec.android.sCloudSync.Constants.SNote3Contract.FILEDETAIL_CONTENT_URI,
					null,
					"spd_id = "
							+ pdId, null, null);

		} catch (RemoteException e1) {
			LOG.e(TAG,
					"Parse(): Remote Exception:" + e1.getMessage());
			return false;
		}
		// With a null cursor the method still returns true, and jsonObject then has no FILEDETAIL
		// key.
		if (fileDetailCursor != null) {
			mJsonParser.setColumsList(DETAIL_COLUMNS);
			try {
				while (fileDetailCursor.moveToNext()) {
					JSONObject obj = mJsonParser.toJSON(fileDetailCursor);
					

					// An empty object is skipped before the flags are read, so it lands in neither
					// the array nor either list.
					if (obj.length() == 0) {
						LOG.i(TAG,
								"FileDetailsTable: Unable to parse ");
						continue;
					}
					
					int dirtyflag = fileDetailCursor
							.getInt(fileDetailCursor
									.getColumnIndex("dirty"));
					int deletedflag = fileDetailCursor
							.getInt(fileDetailCursor
									.getColumnIndex("deleted"));			

						// Three cases: with dirty=1 and deleted=1 the path goes only to the delete
						// list; with dirty=1 and deleted=0 the path and checksum go to the upload
						// map and the entry to the array; with dirty=0 the entry only goes to the
						// array.
						if (dirtyflag == 1) {
						
							String filePath = fileDetailCursor
									.getString(fileDetailCursor
											.getColumnIndex("path"));
							if (deletedflag == 1) {				
								deletefileList.add(filePath);							
							} else { /*dirtyFlag ==1 , deletedFlag ==0*/								
								String checksum = fileDetailCursor
										.getString(fileDetailCursor
												.getColumnIndex("checksum"));
								fileList.put(filePath, checksum);
								value.put(obj);
							}
					}
						else { /*dirtyflag ==0*/
							value.put(obj);
						}
				}

				// A JSONException is only logged, and the method still returns true with
				// FILEDETAIL possibly missing.
				jsonObject.put(FILEDETAIL, value);		

			} catch (JSONException e) {
				LOG.e(TAG, "Unable to parse:" + e.getMessage());
			} finally {
				fileDetailCursor.close();
			}

		}
		return true;
	
	}


	
	/**
	 * Returns null if FILES cannot be built, or if opening the archive throws
	 * FileNotFoundException or RemoteException. An IOException from closing the descriptor is only
	 * printed. The upload and delete lists are replaced only when the end is reached.
	 */
	@Override
	public String parse(Cursor snoteCursor, long _id, String key) {
		HashMap<String, String> fileList = new HashMap<String, String>();
		ArrayList<String> deletefileList = new ArrayList<String>();
		JSONObject jsonObject = new JSONObject();
		if (parseFileTable(snoteCursor, jsonObject, _id) == false) {
			return null;
		}

		// This is the syncpath that parseFileTable stored just above.
		String snbFileName = getSNBFilePath();
		if (snbFileName != null) {
			// The URI carries the file name and the key. Only whether openFile succeeds matters
			// here, because the descriptor is closed without being read.
			Uri finalURI = SNote3Contract.EXTRACTSNB_CONTENT_URI
					.buildUpon().appendQueryParameter(FILENAME, snbFileName)
					.appendQueryParameter(PRIVATEKEY, key).build();
			try {
				ParcelFileDescriptor pfd = mProvider.openFile(finalURI,
						null);
				if (pfd != null) {
					pfd.close();
				}
			} catch (FileNotFoundException e) {
				LOG.e(TAG,
						"FileNotFoundException occurs from provider : " + key);
				return null;
			} catch (RemoteException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (parseFileDetailsTable(_id, jsonObject, fileList, deletefileList) == false) {
			return null;
		}
		
		setFileUploadList(fileList);
		setServerFileDeleteList(deletefileList);
		return jsonObject.toString();

	}

	/**
	 * The JSON is turned into one local batch: the note row first, then its detail rows. The batch
	 * is applied in one call, and the download list and JSON are recorded only if it succeeds.
	 */
	@Override
	public boolean insert(String data, String key, long time) {

		ArrayList<String> fileDownloadList = new ArrayList<String>();
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		JSONObject jsonObject = null;
		try {
			jsonObject = (JSONObject) new JSONTokener(data).nextValue();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// The note insert has to be operation 0, because every detail insert takes its spd_id from
		// result 0 through a back reference.
		if (insertFileTable(jsonObject, key, time, operations) != true) {
			return false;
		}

		if (insertFileDetailTable(jsonObject, operations, fileDownloadList) != true) {
			return false;
		}
		try {
			mProvider.applyBatch(operations);
		} catch (Exception e) {
			LOG.e(TAG, "Unable to insert note:" + e.getMessage());
			return false;
		}
		mFileDownloadList.put(key, fileDownloadList);
		mJsonString.put(key, data);
		return true;
	}

	/**
	 * @param jsonObject
	 * @param key
	 * @param time
	 * @return true(success), false(fail)
	 */
	private boolean insertFileTable(JSONObject jsonObject, String key,
			long time, ArrayList<ContentProviderOperation> operations) {

		Uri snoteUri;

		snoteUri = UriTool.addCallerIsSyncAdapterParameter(
				com.sec.android.sCloudSync.Constants.SNote3Contract.FILE_CONTENT_URI,
				CALLER_IS_SYNCADAPTER)
				.buildUpon()
				.appendQueryParameter("account_name", mAccount.name)
				.appendQueryParameter("account_type", mAccount.type)
				.appendQueryParameter(PRIVATEKEY, key).build();

		ContentValues fileTableValue = createFileTableValues(jsonObject, key,
				time);
		if (fileTableValue == null) {
			return false;
		} else {
			fileTableValue.put("deleted", 1);
			operations.add(ContentProviderOperation.newInsert(snoteUri)
					.withValues(fileTableValue).build());
		}
		return true;

	}

	/**
	 * Builds the note's values from the FILES object, records its syncpath under key, and stamps
	 * sync1 with the key and sync2 with the time. If FILES is missing, getJSONObject throws and
	 * null is returned, which both callers treat as failure.
	 */
	private ContentValues createFileTableValues(JSONObject jsonObject,
			String key, long time) {
		ContentValues value = null;
		mJsonParser.setColumsList(FILE_COLUMNS_DOWN);
		try {
			JSONObject filejson = jsonObject.getJSONObject(FILES);
			value = mJsonParser.fromJSON(filejson);
			String snbFileName = value
					.getAsString("syncpath");
			mSNBFilePathDownloadList.put(key, snbFileName);

		} catch (JSONException e) {
			LOG.e(TAG, "Unable to parse:" + e.getMessage());
			return value;
		} finally {
			mJsonParser.setColumsList(null);
		}
		value.put("sync1", key);
		value.put("sync2", time);
		return value;

	}

	/**
	 * Always returns true because the result of createFileDetailValues is ignored. If the detail
	 * JSON is bad, the batch still holds the note insert plus any detail inserts added before the
	 * error.
	 */
	private boolean insertFileDetailTable(JSONObject jsonObject,
			final ArrayList<ContentProviderOperation> operations,
			ArrayList<String> fileDownloadList) {
		createFileDetailValues(jsonObject, fileDownloadList,
				new PostOperationListener() {

					@Override
					public void doPost(ContentValues value) {
						Uri filedetailUri = UriTool
								.addCallerIsSyncAdapterParameter(
										com.sec.android.sCloudSync.Constants.SNote3Contract.FILEDETAIL_CONTENT_URI,
										CALLER_IS_SYNCADAPTER).buildUpon()
								.build();
						// spd_id is filled from the ID in the URI returned by operation 0, the
						// note insert, since that row's ID is not known until the batch runs.
						operations.add(ContentProviderOperation
								.newInsert(filedetailUri)
								.withValueBackReference(
										"spd_id",
										0).withValues(value).build());

					}

				});
		return true;

	}

	/**
	 * Detail rows written from incoming data are marked dirty=0 and deleted=0, so the next parse
	 * does not treat them as local changes to upload or delete. Returns the last row's values, or
	 * null for an empty array or on a JSON error. Both callers ignore the result.
	 */
	private ContentValues createFileDetailValues(
			JSONObject jsonObject,
			ArrayList<String> fileDownloadList,
			PostOperationListener postOperationListener)
	{
		ContentValues value = null;
		
		try {
			JSONArray filedetailjsonArr = jsonObject
					.getJSONArray(FILEDETAIL);
			mJsonParser.setColumsList(DETAIL_COLUMNS);

			for (int i = 0; i < filedetailjsonArr.length(); i++) {
				JSONObject filedetailjson = filedetailjsonArr
						.getJSONObject(i);
				value = mJsonParser.fromJSON(filedetailjson);
			
					// getString throws if an entry has no path, which ends the loop. Entries
					// already handed to the listener stay queued.
					String filePath = filedetailjson
							.getString("path");
		
						if (filePath != null && !filePath.equals("")) {
							fileDownloadList.add(filePath);
						}
			
				
		
				value.put("dirty", 0);
				value.put("deleted", 0);

				postOperationListener.doPost(value);

			}

		} catch (JSONException e) {
			e.printStackTrace();
			LOG.e(TAG, "Unable to create File Detail Values");
			return null;
		} finally {
			mJsonParser.setColumsList(null);
		}
		return value;

	}

	/**
	 * Unlike insert, nothing is written here. Operations are queued in mOperations, and the
	 * download list and JSON are recorded as soon as queuing succeeds, before doApplyBatch runs.
	 */
	@Override
	public boolean update(String jsonString, long media_Modified_Time,
			final long _id, String megaID) {

		JSONObject jsonObject = null;

		ArrayList<String> fileDownloadList = new ArrayList<String>();

		try {
			jsonObject = (JSONObject) new JSONTokener(jsonString).nextValue();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		if (updateFileTable(jsonObject, megaID, media_Modified_Time, _id) != true) {
			return false;
		}

		if (updateFileDetailTable(jsonObject, _id, fileDownloadList) != true) {
			return false;
		}

		mFileDownloadList.put(megaID, fileDownloadList);
		mJsonString.put(megaID, jsonString);

		return true;
	}

	private boolean updateFileTable(JSONObject jsonObject, String megaID,
			long time, final long _id) {
		ContentValues value = null;
		Uri snoteUri;
		// Targets this note's row by ID, and adds the sync-adapter flag, account and key
		// parameters.
		snoteUri = ContentUris
				.withAppendedId(
						com.sec.android.sCloudSync.Constants.SNote3Contract.FILE_CONTENT_URI,
						_id);
		snoteUri = UriTool.addCallerIsSyncAdapterParameter(snoteUri,
				CALLER_IS_SYNCADAPTER).buildUpon()
				.appendQueryParameter("account_name", mAccount.name)
				.appendQueryParameter("account_type", mAccount.type)
				.appendQueryParameter(PRIVATEKEY, megaID).build();
		value = createFileTableValues(jsonObject, megaID, time);
		if (value == null) {
			return false;
		} else {

			// a folder whose sync path changed is renamed on disk
			if (value.getAsInteger("IsFolder") == 1) {
				Cursor cursor = null;
				String oldPath = null;
				String newPath = null;

				try {
					// Runs before the queued update is applied, so it returns the stored path that
					// the incoming syncpath is compared with.
					cursor = mProvider.query(snoteUri,
							new String[] { "syncpath" }, null,
							null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						oldPath = cursor.getString(cursor
								.getColumnIndex("syncpath"));
						newPath = value.getAsString("syncpath");

						if (!oldPath.equals(newPath)) {
							File oldFolder = new File(oldPath);
							File newFodler = new File(newPath);
							oldFolder.renameTo(newFodler);
						}
					}
					cursor.close();
				}

			}

			Uri filedetailUri = UriTool
					.addCallerIsSyncAdapterParameter(
							com.sec.android.sCloudSync.Constants.SNote3Contract.FILEDETAIL_CONTENT_URI,
							CALLER_IS_SYNCADAPTER).buildUpon().build();
			// The note update is queued, then a delete of all its detail rows.
			// updateFileDetailTable then appends inserts for the incoming rows, so applying them
			// in order replaces the whole detail set.
			mOperations.add(ContentProviderOperation.newUpdate(snoteUri)
					.withValues(value).build());
			mOperations.add(ContentProviderOperation
					.newDelete(filedetailUri)
					.withSelection(
							"spd_id=" + _id,
							null).build());
		}
		return true;
	}

	private boolean updateFileDetailTable(JSONObject jsonObject,
			final long _id, ArrayList<String> fileDownloadList) {
		createFileDetailValues(jsonObject, fileDownloadList,
				new PostOperationListener() {

					@Override
					public void doPost(ContentValues value) {
						// The parent ID is already known here, so it is set directly instead of
						// through a back reference as in insert.
						value.put("spd_id", _id);
						Uri filedetailUri = UriTool
								.addCallerIsSyncAdapterParameter(
										com.sec.android.sCloudSync.Constants.SNote3Contract.FILEDETAIL_CONTENT_URI,
										CALLER_IS_SYNCADAPTER).buildUpon()
								.build();
						mOperations.add(ContentProviderOperation
								.newInsert(filedetailUri).withValues(value)
								.build());

					}

				});

		return true;
	}


	/**
	 * Applies everything update has queued, using the superclass overload.
	 */
	@Override
	public boolean doApplyBatch() {
		return doApplyBatch(mOperations);
	}

	/**
	 * Only the row ID is used; uri, megaId and key are ignored.
	 */
	@Override
	public void delete(Uri uri, long _id, String megaId, String key)
			throws RemoteException {
		deleteByRowId(_id);
	}

	/**
	 * @param _id
	 * @throws RemoteException
	 */
	private void deleteByRowId(long _id) throws RemoteException {
		Uri snoteUri = ContentUris
				.withAppendedId(
						com.sec.android.sCloudSync.Constants.SNote3Contract.FILE_CONTENT_URI,
						_id)
				.buildUpon()
				.appendQueryParameter(CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter("account_name", mAccount.name)
				.appendQueryParameter("account_type", mAccount.type)
				.build();

		Uri fileDetailUri = UriTool.addCallerIsSyncAdapterParameter(
				com.sec.android.sCloudSync.Constants.SNote3Contract.FILEDETAIL_CONTENT_URI,
				CALLER_IS_SYNCADAPTER).buildUpon().build();

		// Deletes are sent straight to the provider, not batched: the note's detail rows first,
		// then the note row itself.
		mProvider.delete(fileDetailUri,
				"spd_id = " + _id, null);
		mProvider.delete(snoteUri, null, null);

	}
}
