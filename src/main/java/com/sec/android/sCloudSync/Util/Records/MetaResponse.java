/*
 * Reads a server response given as JSON text into a code, a message, paging markers, a server
 * timestamp and three lists of entries. Each list entry is routed by the fields it carries:
 * entries with rcode become RecordItemResponse, entries with value become RecordItem, and entries
 * with size become RecordKey. fromJSON sets only the fields present in the input and appends to
 * the lists, so a reused instance needs clear() between responses. toJSON returns null, so
 * serialization runs only from JSON into this object.
 */
package com.sec.android.sCloudSync.Util.Records;

import com.sec.android.sCloudSync.Util.LOG;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MetaResponse extends JsonSerializable {
	private int mResponseCode;
	/**
	 * Stays 0 when the response has no serverTimestamp, and is reset to 0 by clear().
	 */
	private Long mServerTimeStamp = 0L;
	private String mNextTimeStamp;
	private String mMaxTimeStamp;
	private String mNextKey;
	private String mResultMessage;
	private List<RecordItemResponse> mItemResponseList = new ArrayList<RecordItemResponse>();
	private List<RecordItem> mItemDetailsList = new ArrayList<RecordItem>();
	private List<RecordKey> mKeyDetailList = new ArrayList<RecordKey>();

	private static final String RCODE = "rcode";
	private static final String RMSG = "rmsg";
	private static final String KEY = "key";
	private static final String VALUE = "value";
	private static final String SIZE = "size";
	private static final String NEXTKEY = "nextKey";
	private static final String LIST = "list";
	private static final String NEXT_TIMESTAMP = "nextTimeStamp";
	private static final String MAX_TIMESTAMP = "maxTimestamp";
	private static final String TIMESTAMP = "timestamp";
	private static final String SERVER_TIMESTAMP = "serverTimestamp";
	private static final String DELETED = "deleted";
	private static final String TAG = "MetaResponse";

	/**
	 * Needed before parsing a second response into the same instance, because fromJSON appends to
	 * the lists and keeps any field the new response omits.
	 */
	public void clear() {
		this.mNextTimeStamp = null;
		this.mMaxTimeStamp = null;
		this.mNextKey = null;
		this.mResponseCode = 0;
		this.mResultMessage = null;
		this.mServerTimeStamp = 0L;
		mItemResponseList.clear();
		mItemDetailsList.clear();
		mKeyDetailList.clear();
	}

	public int getResponseCode() {
		return this.mResponseCode;
	}

	public long getServerTimeStamp() {
		return this.mServerTimeStamp;
	}

	public String getResultMessage() {
		return this.mResultMessage;
	}

	public String getNextTimeStamp() {
		return this.mNextTimeStamp;
	}

	public String getMaxTimeStamp() {
		return this.mMaxTimeStamp;
	}

	public String getNextKey() {
		return this.mNextKey;
	}

	/**
	 * Returns the internal list itself, so changes made by callers show up in this object.
	 */
	public List<RecordItem> getItemDetailsList() {
		return this.mItemDetailsList;
	}

	public List<RecordItemResponse> getItemResponseList() {
		return this.mItemResponseList;
	}

	public List<RecordKey> getKeyDetailList() {
		return this.mKeyDetailList;
	}

	@Override
	public Object toJSON() throws JSONException {
		return null;

	}

	@Override
	public void fromJSON(Object obj) throws JSONException {

		// obj must be a String holding a JSON object; any other type fails the cast, and malformed
		// text throws JSONException.
		JSONObject jsonObj = new JSONObject((String) obj);

		if (jsonObj.has(RCODE)) {
			this.mResponseCode = jsonObj.optInt(RCODE);
		}

		if (jsonObj.has(RMSG)) {
			this.mResultMessage = jsonObj.optString(RMSG);
		}

		if (jsonObj.has(NEXT_TIMESTAMP)) {
			this.mNextTimeStamp = jsonObj.optString(NEXT_TIMESTAMP);
		}

		if (jsonObj.has(MAX_TIMESTAMP)) {
			this.mMaxTimeStamp = jsonObj.optString(MAX_TIMESTAMP);
		}
		if (jsonObj.has(NEXTKEY)) {
			this.mNextKey = jsonObj.optString(NEXTKEY);
		}
		if (jsonObj.has(SERVER_TIMESTAMP)) {
			// The value is read as a string and parsed, e.g. "12345" becomes 12345L; non-numeric
			// text throws NumberFormatException, which is not a JSONException.
			this.mServerTimeStamp = Long.parseLong( jsonObj.optString(SERVER_TIMESTAMP));
		}
		if (jsonObj.has(LIST)) {

			// Throws JSONException if "list" is present but not an array.
			JSONArray dataitemarray = jsonObj.getJSONArray(LIST);

			for (int i = 0; i < dataitemarray.length(); i++) {
				JSONObject entry = dataitemarray.getJSONObject(i);
				// optString gives "" for an absent key or timestamp.
				String timestamp = entry.optString(TIMESTAMP);
				String key = entry.optString(KEY);
				// rcode takes precedence, then value, then size, e.g.
				// {"key":"k1","timestamp":"5","rcode":200,"value":"x"} becomes an item response
				// only; an entry with none of these is logged and dropped.
				if (entry.has(RCODE)) {
					int retcode = entry.optInt(RCODE);
					mItemResponseList.add(new RecordItemResponse(key, timestamp, retcode));
				} else {
					if (entry.has(VALUE)) {
						// An absent "deleted" reads as false.
						boolean isDeleted = entry.optBoolean(DELETED);
						String value = entry.optString(VALUE);
						mItemDetailsList.add(new RecordItem(key, timestamp, value, isDeleted));
					} else if (entry.has(SIZE)) {
						boolean isDeleted = entry.optBoolean(DELETED);
						long size = entry.optLong(SIZE);
						mKeyDetailList.add(new RecordKey(key, timestamp, size, isDeleted));
					} else {
						LOG.d(TAG, "MetaResponse.fromJSON(): Unknown list");
					}

				}
			}

		}

	}
}
