/*
 * MmsBuilder turns one MMS message row, with its address, part and pending rows, into a JSON
 * string, and rebuilds those rows from such a string. parse reads the message cursor, then queries
 * the address, part and pending tables by the message's source_id. For each part whose file it can
 * read, it stores the file as Base64 under DataValue. insert reverses this: it maps DataValue back
 * to file names, queues inserts for the message, addresses, parts and optional pending row, writes
 * attachment bytes through the provider, and applies the inserts in batches. The shared
 * mJsonParser column list is set before each table and cleared afterwards.
 */
package com.sec.android.sCloudSync.Util.Builders;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Base64;

import com.sec.android.sCloudSync.Contracts.MmsContract;
import com.sec.android.sCloudSync.Util.LOG;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MmsBuilder extends AbstractBuilder {
	private static final String TAG = "MMSBuilder";

	/**
	 * JSON section keys written by parse and read by insert; both sides depend on the same
	 * spelling.
	 */
	private static final String KEY_MMS = "MMS";
	private static final String KEY_ADDR = "ADDRESS";
	private static final String KEY_PART = "PART";
	private static final String KEY_PENDING = "PENDING";
	private static final String KEY_DATA = "DataValue";

	// Add/remove columns here. Don't touch others.
	String[] mmsColumns = { "source_id", "date", "msg_box", "read", "m_id", "sub",  "ct_t", "ct_l", "exp", "m_cls", "m_type", "v", "m_size", "pri", "rr", "tr_id", "d_rpt", "locked", "reserved", "backuped" };
	/**
	 * The first entry of each child array is the column parse filters on, compared with the
	 * message's source_id (mmsColumns[0]).
	 */
	static final String[] addrColumns = { "msg_id", "address", "backuped", "charset", "type", "transaction_id" };
	static final String[] partColumns = { "mid", "backuped", "chset", "cid", "cl", "ct", "_data", "name", "seq", "text", "transaction_id"};
	static final String[] pendingColumns = { "msg_id", "msg_type", "err_code", "err_type", "retry_index", "last_try", "due_time", "proto_type" };
	
	
	public MmsBuilder(ContentProviderClient provider, Account account, Context context) {
		super(provider, account, context);
	}

	@Override
	public String parse(Cursor mmsCursor, Long rowId) {
		String msg_id = "";

		// Limits toJSON to the message columns; it is reset to null before the address query picks
		// its own list.
		mJsonParser.setColumsList(mmsColumns);

		JSONObject parsedJSON = new JSONObject();
		JSONArray addrList = new JSONArray();
		JSONArray partList = new JSONArray();
		JSONArray datalist = new JSONArray();

		try {
			JSONObject mmsTable = mJsonParser.toJSON(mmsCursor);
			parsedJSON.put(KEY_MMS, mmsTable);
			// If reading the message throws, the exception is swallowed, msg_id keeps its initial
			// value and the child queries still run.
			msg_id = mmsTable.getString(mmsColumns[0]);
		}
		catch (JSONException e) { }

		mJsonParser.setColumsList(null);

		// Now find address entries
		String mSelection = addrColumns[0] + "= ?";
		// One argument array is reused by the address, part and pending queries, so all three
		// match the same message id.
		String[] selectionArgs = new String[1];
		selectionArgs[0] = msg_id;

		String pSelection = partColumns[0] + "= ?";
		String pendingSelection = pendingColumns[0] + "= ?";

		try {
			Cursor addrCursor = mProvider.query(MmsContract.CONTENT_URI_ADDR
					, addrColumns, mSelection, selectionArgs, null);

			if (addrCursor != null) {
				mJsonParser.setColumsList(addrColumns);
				try {
					while (addrCursor.moveToNext()) {
						JSONObject addrTable = mJsonParser.toJSON(addrCursor);
						// A row that yields an empty object is logged and skipped rather than
						// added to the array.
						if (addrTable.length() == 0) {
							LOG.i(TAG, "GetReminders: Unable to parse ");
							continue;
						}

						addrList.put(addrTable);
					}
					// ADDRESS is added whenever the cursor opened without a JSON error, as an
					// empty array when no rows matched.
					if(addrList != null){
						parsedJSON.put(KEY_ADDR,addrList);
					}
				}
				catch (JSONException e) {
					LOG.e(TAG, "==getAddress: Unable to parse: " +
									e.getMessage() + "====");
				}
				finally {
					// Runs even after a JSON error, so the cursor is closed and the column list
					// cleared before the next table.
					addrCursor.close();
					mJsonParser.setColumsList(null);
				}
			}
		}
		catch (RemoteException e) {
			LOG.e(TAG, "====Error during AddrTable parcing (MMS)========");
			LOG.e(TAG, e.toString());
			e.printStackTrace();
		}

		try {
			Cursor partCursor = mProvider.query(MmsContract.CONTENT_URI_PART
					, partColumns, pSelection, selectionArgs, null);
			if (partCursor != null) {
				mJsonParser.setColumsList(partColumns);

				try {
					while (partCursor.moveToNext()) {
						JSONObject partTable = mJsonParser.toJSON(partCursor);
						if (partTable.length() == 0) {
							LOG.i(TAG, "GetReminders: Unable to parse ");
							continue;
						}
						partList.put(partTable);

						// Check on parth table if there is valid attachment
						JSONObject jsondata = getJSONFromMmsAttachment(partTable);
						if(null != jsondata)
							datalist.put(jsondata);

					}
					if(partList != null)
						parsedJSON.put(KEY_PART, partList);
					// DataValue is present whenever the part cursor opened, even if no part had an
					// attachment.
					if(null != datalist)
						parsedJSON.put(KEY_DATA, datalist);
				}
				catch (JSONException e) {
					LOG.e(TAG, "==getPART: Unable to parse: " +
									e.getMessage() + "====");
				}
				finally {
					partCursor.close();
					mJsonParser.setColumsList(null);
				}
			}
		}
		catch (RemoteException e) {
			LOG.e(TAG, "====Error during PartTable parcing (MMS)========");
			LOG.e(TAG, e.toString());
			e.printStackTrace();
		}

		try {
			Cursor pendingCursor = mProvider.query(MmsContract.CONTENT_URI_PENDING
					, pendingColumns, pendingSelection, selectionArgs, null);
			if (pendingCursor != null) {
				try {
					// Only the first matching pending row is serialized; any others are ignored.
					if (pendingCursor.moveToFirst()) {
						mJsonParser.setColumsList(pendingColumns);
						JSONObject pendingJson = mJsonParser.toJSON(pendingCursor);
						if (pendingJson.length() > 0)
							parsedJSON.put(KEY_PENDING, pendingJson);
					}
				}
				catch (JSONException e) {
					LOG.e(TAG, "==Get Pending: Unable to parse: " +
									e.getMessage() + "====");
				}
				finally {
					pendingCursor.close();
					mJsonParser.setColumsList(null);
				}
			}
		}
		catch (RemoteException e) {
			LOG.e(TAG, "====Error during Pending msg parcing (MMS)========");
			LOG.e(TAG, e.toString());
			e.printStackTrace();
		}

		try {
			LOG.i(TAG, "=======Parsed JSON from Curosr:==========");
			// The indented form is only logged; the caller receives the compact string below.
			LOG.i(TAG, parsedJSON.toString(4));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sections whose query failed are simply absent, so the result may hold only MMS or be an
		// empty object.
		return parsedJSON.toString();
	}

	/**
	 * Takes the text of _data from "PART_" onward as the file name: "/x/parts/PART_17.jpg" gives
	 * "PART_17.jpg". It opens that file through the provider with a filename query parameter,
	 * reads as many bytes as available() reports and returns {"PART_17.jpg": base64}. Returns null
	 * when _data is missing, has no "PART_", or when any file, remote or JSON error occurs.
	 */
	private JSONObject getJSONFromMmsAttachment(JSONObject partTable)	{
		try {
			JSONObject object =  new JSONObject();
			if(false == partTable.has("_data"))
				return null;
			String datapath = partTable.getString("_data");
			if(null == datapath)
				return null;

			// Check to find following text - only file names start from this strng are handled
			int index = datapath.indexOf("PART_");
			if (index == -1)
				return null;
			String Filename = datapath.substring(index);
			Uri fileuri = MmsContract.CONTENT_URI.buildUpon().appendQueryParameter(
					"filename", Filename).build();
			ParcelFileDescriptor FileOp = mProvider.openFile(fileuri, null);
			FileInputStream fin = new FileInputStream(FileOp.getFileDescriptor());
			byte[] fileContent;
			try {
				fileContent = new byte[fin.available()];
				fin.read(fileContent);
			} finally {
				fin.close();
				FileOp.close();
			}
			String encodedata = Base64.encodeToString(fileContent, Base64.DEFAULT);
			object.put(Filename, encodedata);
			return object;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns false when the JSON cannot be parsed or a batch fails. If ADDRESS or PART is missing
	 * it returns true without queuing any insert, while DataValue and PENDING are optional.
	 */
	@Override
	public boolean insert(String jsonString, String serverID,
						  long modifiedTime)	{

		JSONObject pendingJson = null;
		HashMap<String, String> mmsDataMap = new HashMap<String, String>();

		JSONTokener mmsTokener = new JSONTokener(jsonString);
		try {
			JSONObject mainJSON = new JSONObject(mmsTokener);
			// MMS is required; if it is missing, the JSONException below makes insert return
			// false.
			JSONObject mmsTable = mainJSON.getJSONObject(KEY_MMS);
			
			if(mainJSON.has(KEY_PENDING))
				pendingJson = mainJSON.getJSONObject(KEY_PENDING);
			
			if(mainJSON.has(KEY_ADDR)) {
				JSONArray mmsAddr = mainJSON.getJSONArray(KEY_ADDR);
			if(mainJSON.has(KEY_PART)) {
				JSONArray mmsPart = mainJSON.getJSONArray(KEY_PART);
			if(mainJSON.has(KEY_DATA)) {
				JSONArray mmsdata  = mainJSON.getJSONArray(KEY_DATA);
					// Parse data table into Map for Later storage
					if(mmsdata != null) {
						// Each DataValue entry is a one-key object; its first name is the file
						// name, so {"PART_17.jpg":"..."} becomes map entry PART_17.jpg to its
						// Base64 text.
						for(int i=0 ; i< mmsdata.length() ; i++)	{
							JSONObject temp = mmsdata.getJSONObject(i);
							JSONArray filenames = temp.names();
							String filename = filenames.getString(0);
							mmsDataMap.put(filename, temp.getString(filename));
						}
					}
				}

				mJsonParser.setColumsList(mmsColumns);
				ContentValues mmsValues = mJsonParser.fromJSON(mmsTable);
				// The server ID is stored in the message row's key column, and backuped is forced
				// to 0 here and on every address and part row.
				mmsValues.put("key",
						serverID);
				mmsValues.put("backuped", 0);

				ArrayList<ContentProviderOperation> operations =
						new ArrayList<ContentProviderOperation>();

				ContentProviderOperation mmsOp =
						ContentProviderOperation.newInsert(MmsContract.CONTENT_URI_MMS)
								.withValues(mmsValues)
								.build();


				// The message insert is queued first, then addresses, parts and pending, and the
				// chunked apply keeps that order.
				operations.add(mmsOp);

				mJsonParser.setColumsList(null);	
				if (mmsAddr!= null) {
					mJsonParser.setColumsList(addrColumns);

					for (int i = 0; i < mmsAddr.length(); i++)	{
						ContentValues addrValues = mJsonParser.fromJSON(mmsAddr.getJSONObject(i));
						addrValues.put("backuped", 0);
						ContentProviderOperation addrOp =
								ContentProviderOperation.newInsert(MmsContract.CONTENT_URI_ADDR)
										.withValues(addrValues)
										.build();
						operations.add(addrOp);
					}

					mJsonParser.setColumsList(null);	
					if (mmsPart!= null) {
						mJsonParser.setColumsList(partColumns);

						for (int i = 0; i < mmsPart.length(); i++)	{

							ContentValues partValues = mJsonParser.fromJSON(mmsPart.getJSONObject(i));
							partValues.put("backuped", 0);

							ContentProviderOperation partOp =
									ContentProviderOperation.newInsert(MmsContract.CONTENT_URI_PART)
											.withValues(partValues)
											.build();

							// Add to MMS part table as well as Deserialise base64 data to corresponsing file
							getMmsAttachment(partValues, mmsDataMap);

							operations.add(partOp);
						}

						mJsonParser.setColumsList(null);	
						if (pendingJson != null) {
							mJsonParser.setColumsList(pendingColumns);

							ContentValues pendingValues = mJsonParser.fromJSON(pendingJson);

							// The pending insert is queued only when the PENDING section converts
							// to non-null values.
							if (pendingValues != null) {
								ContentProviderOperation pendingOp =
										ContentProviderOperation.newInsert(MmsContract
												.CONTENT_URI_PENDING).withValues(pendingValues)
												.build();

								operations.add(pendingOp);
							}
						}
						
						// Operations are applied in chunks of at most getBatchSize(), in order.
						// For example, 25 operations with a size of 10 run as 10, 10, then 5. A
						// failed chunk is logged and ends the insert with false.
						int startIdx = 0;
						int operationsLeft = operations.size();
						int maxBatchSize = getBatchSize();
						
						while (operationsLeft > 0) {
							if (operationsLeft > maxBatchSize) {
								try {
									// applyBatch takes an ArrayList, so each subList view is
									// copied into a new list.
									ArrayList<ContentProviderOperation> operationsForBatch = new
											ArrayList<ContentProviderOperation>
											(operations.subList(startIdx,startIdx+maxBatchSize));
									
									mProvider.applyBatch(operationsForBatch);
								} catch (Exception e) {
									// Chunks applied before a failing one are not undone by this
									// method.
									LOG.e(TAG, "Exception received : " + e.getMessage());
									return false;
								}
								
								// For 25 operations and size 10, this branch runs twice (startIdx
								// 0, then 10), leaving 5 for the else branch.
								operationsLeft = operationsLeft - maxBatchSize;
								startIdx = startIdx + maxBatchSize;
							} else {
								try {
									ArrayList<ContentProviderOperation> operationsForBatch = new
											ArrayList<ContentProviderOperation>
											(operations.subList(startIdx, startIdx + operationsLeft));

									mProvider.applyBatch(operationsForBatch);
								} catch (Exception e) {
									LOG.e(TAG, "Exception received : " + e.getMessage());
									return false;
								}
								
								operationsLeft = 0;
							}
						}
					} else {
						return true;
					}
				}else {
					return true;
				}
				
			}else {
				return true;
			}
			}else {
				return true;
			}
		}
			catch (JSONException e) {
				LOG.e(TAG, "======Unable to parse: (from server) "
										+ e.getMessage() + "=======");
			return false;
		}

		return true;
	}

	/**
	 * Derives the file name the same way parse does ("/x/PART_17.jpg" gives "PART_17.jpg"). It
	 * rejects any name that still contains '/' or '\' after "PART_" and looks up its Base64 text
	 * in the DataValue map. When text is found, it decodes it and writes the bytes through the
	 * provider. File and remote errors are printed and swallowed, so the part row is still
	 * inserted.
	 */
	private void getMmsAttachment(ContentValues partValues, HashMap<String, String> mmsDataMap) throws JSONException {
		try {
			String datapath = partValues.getAsString("_data");
			if(null == datapath || datapath.isEmpty())
				return;
			// Check to find following text - only file names start from this strng are handled
			int index = datapath.indexOf("PART_");
			if (index == -1)
				return;
			String Filename = datapath.substring(index);
			if (Filename.indexOf('/') != -1 || Filename.indexOf('\\') != -1)
				return;
			// A part with no DataValue entry gets no file write; the map lookup simply returns
			// null.
			String encodedata = mmsDataMap.get(Filename);
			Uri fileuri = MmsContract.CONTENT_URI.buildUpon().appendQueryParameter(
						"filename", Filename).build();
			if(null != encodedata) {
				byte []buffer = Base64.decode(encodedata, Base64.DEFAULT);
				ParcelFileDescriptor fileop = mProvider.openFile(fileuri, null);
				FileOutputStream fos = new FileOutputStream(fileop.getFileDescriptor());
				try {
					fos.write(buffer);
				} finally {
					fos.close();
					fileop.close();
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always returns false without touching any data.
	 */
	@Override
	public boolean update(String jsonString, long modifiedTime, long rowId, String key) {
		return false;
	}

	/**
	 * Does nothing; no rows or files are removed.
	 */
	@Override
	public void delete(long rowId, String key) {
	}
}
