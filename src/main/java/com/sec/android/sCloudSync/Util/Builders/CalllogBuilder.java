/*
 * Converts call-log rows to JSON strings and writes received JSON back as new call-log rows, using
 * the ten columns in logsColumns. Only parse and insert do work: update always returns false and
 * delete does nothing. The parser's column list is set before each conversion.
 */
package com.sec.android.sCloudSync.Util.Builders;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;

import com.sec.android.sCloudSync.Contracts.CalllogContract;
import com.sec.android.sCloudSync.Util.JsonParser;
import com.sec.android.sCloudSync.Util.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class CalllogBuilder extends AbstractBuilder {
	static final String TAG = "CalllogBuilder";
	/**
	 * Column list handed to the parser when converting in either direction.
	 */
	String logsColumns[] = {
							"number", 
							"name", 
							"date",
							"type", 
							"duration", 
							"backuped",
							"source_id", 
							"logtype",
							"m_subject",
							"m_content" 
							};
	/**
	 * This builder uses its own parser instance rather than the inherited mJsonParser.
	 */
	JsonParser jparser = new JsonParser();

	/*******************************************************
	 * Constructor
	 *******************************************************/
	public CalllogBuilder(ContentProviderClient provider, Account account,
			Context context) {
		super(provider, account, context);
	}

	/*******************************************************
	 * parse from cursor
	 *******************************************************/
	@Override
	public String parse(Cursor logsCursor,final Long rowId) {
		// Converts the cursor's current row, and rowId is not used; the result is null when the
		// conversion throws.
		jparser.setColumsList(logsColumns);

		JSONObject logsJson = null;
		try {
			logsJson = jparser.toJSON(logsCursor);
		} catch (JSONException e) {
			LOG.e(TAG, "Unable to parse:" + e.getMessage());
		}
		jparser.setColumsList(null);
		return logsJson == null ? null : logsJson.toString();
	}

	/*******************************************************
	 * from JSON string to value and insert into Provider
	 *******************************************************/
	@Override
	public boolean insert(String data, String syncId, long modifiedTime) {
		// Builds the row from data, stores syncId under key and sets backuped to 0, then inserts
		// it into the call-log URI. It returns true once the row has been parsed and the insert
		// did not throw.
		boolean isInserted = false;
		boolean isParsed = false;
		ContentValues cv = new ContentValues();
		jparser.setColumsList(logsColumns);

		try {
			cv = jparser.fromJSONString(data);
			cv.put("key", syncId);
			cv.put("backuped", 0);
			isParsed = true;
		} catch (JSONException e) {
			LOG.e(TAG, "Unable to parse:" + e.getMessage());
		} finally {
			// only a parsed row is inserted
			try {
				if (isParsed) {
					mProvider.insert(CalllogContract.CONTENT_URI_CALL_LOG,cv);
				}
				// A RemoteException skips this assignment, so the result stays false.
				isInserted = isParsed;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return isInserted;
	}

	/*******************************************************
	 * updating call logs is not supported
	 *******************************************************/
	@Override
	public boolean update(String data, long modifiedTime, final long rowId,
			String syncId) {
		// Always reports failure, so an existing call-log row cannot be changed through this
		// builder.
		return false;
	}

	/*******************************************************
	 * deleting call logs is not supported
	 *******************************************************/
	@Override
	public void delete(final long rowId, String syncId) {
	}

}
