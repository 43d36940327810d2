/*
 * Adds a deleted flag, written as "deleted", to the key and timestamp record; RecordItem and
 * RecordKey build on it.
 */
package com.sec.android.sCloudSync.Util.Records;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordBaseKeyItem extends RecordBase {

	public boolean isDeleted() {
		return mDeleted;
	}

	boolean mDeleted;
	
	public RecordBaseKeyItem(String key, String timeStamp, boolean deleted) {
		super(key, timeStamp);

		mDeleted = deleted;
	}

	private static final String DELETED = "deleted";

	@Override
	public Object toJSON() throws JSONException {
		// super.toJSON throws first when key or timestamp is null.
		JSONObject obj = (JSONObject) super.toJSON();
		obj.put(DELETED, mDeleted);
		return obj;
	}

	@Override
	public void fromJSON(Object obj) throws JSONException {
		super.fromJSON(obj);
		JSONObject jsonObj = (JSONObject) obj;
		// An absent "deleted" leaves the current flag unchanged.
		if (jsonObj.has(DELETED)) {
			mDeleted = jsonObj.optBoolean(DELETED);
		}
	}
	
}
