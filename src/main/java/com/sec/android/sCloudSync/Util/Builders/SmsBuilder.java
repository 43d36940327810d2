/*
 * Converts SMS rows between a cursor and JSON text, and writes received records into the SMS
 * provider. parse turns the current cursor row into a JSON string through the shared JsonParser.
 * insert does the reverse: it maps the JSON onto ContentValues, stamps the sync key, and inserts
 * the row at SmsContract.CONTENT_URI_SMS. Both methods set the parser's column list before they
 * use it and clear it afterwards, so the list never carries over to another caller of the same
 * parser.
 */
package com.sec.android.sCloudSync.Util.Builders;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;

import com.sec.android.sCloudSync.Contracts.SmsContract;
import com.sec.android.sCloudSync.Util.JsonParser;
import com.sec.android.sCloudSync.Util.LOG;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SmsBuilder extends AbstractBuilder {

	static final String TAG = "SmsBuilder";
	/**
	 * Columns copied between the cursor or ContentValues and JSON; whatever "backuped" value
	 * arrives in JSON is overwritten with 0 on insert.
	 */
	String[] smsColumns = { "thread_id", "address", "date", "read", "type", "reply_path_present", "body", "locked",
			"delivery_date", "status", "pri", "reserved", "backuped" };
	JsonParser jparser;

	public SmsBuilder(ContentProviderClient provider, Account account, Context context) {
		super(provider, account, context);
		jparser = new JsonParser();
	}

	@Override
	public String parse(Cursor smsCursor, Long rowId) {
		// The parser reads only the listed columns, so the list must be in place before toJSON
		// runs.
		jparser.setColumsList(smsColumns);
		JSONObject json = null;
		try {
			json = jparser.toJSON(smsCursor);
		} catch (JSONException e) {
			LOG.e(TAG, "Unable to parse:(SMS) " + e.getMessage());
		}
		jparser.setColumsList(null);
		// A JSONException leaves json null, so callers get null instead of a partial record.
		return json == null ? null : json.toString();
	}

	@Override
	public boolean insert(String jsonString, String key, long timeStamp) {
		ContentValues data = new ContentValues();
		boolean parsed = false;

		JSONTokener sms = new JSONTokener(jsonString);
		JSONObject json;
		jparser.setColumsList(smsColumns);
		try {
			json = new JSONObject(sms);
			data = jparser.fromJSON(json);
			// The caller's key and a backuped value of 0 are applied whatever the incoming JSON
			// held.
			data.put("key", key);
			data.put("backuped", 0);
			parsed = true;

		} catch (JSONException e) {
			LOG.e(TAG, "=========Unable to parse:(SMS) " + e.getMessage() + "==========");

		} finally {
			// Only a parsed record is inserted
			try {
				// Clearing the list here runs on both the success and the JSONException path.
				jparser.setColumsList(null);
				if (parsed) {
					mProvider.insert(SmsContract.CONTENT_URI_SMS, data);
				}
			} catch (RemoteException e) {

				e.printStackTrace();
				// A RemoteException from the provider makes the method report false even when
				// parsing succeeded.
				return false;
			}
		}

		return parsed;
	}

	@Override
	public boolean update(String jsonString, long timeStamp, long rowId, String key) {
		return false;
	}

	@Override
	public void delete(long rowId, String key) {

	}

}
