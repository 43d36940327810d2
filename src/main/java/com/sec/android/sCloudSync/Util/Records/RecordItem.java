/*
 * Record entry carrying a key, a timestamp, a deleted flag and a string value, e.g.
 * {"key":"k1","timestamp":"5","deleted":false,"value":"v"}.
 */
package com.sec.android.sCloudSync.Util.Records;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordItem extends RecordBaseKeyItem {

	public RecordItem(String key, String timeStamp, String value, boolean deleted) {
		super(key, timeStamp, deleted);
		mValue = value;
	}

	public String getValue() {
		return mValue;
	}

	String mValue;

	private static final String VALUE = "value";

	@Override
	public Object toJSON() throws JSONException {
		JSONObject obj = (JSONObject) super.toJSON();
		// With org.json, putting a null value removes the name, so a null value is simply omitted.
		obj.put(VALUE, mValue);
		return obj;
	}

	@Override
	public void fromJSON(Object obj) throws JSONException {
		super.fromJSON(obj);
		JSONObject jsonObj = (JSONObject) obj;
		if (jsonObj.has(VALUE)) {
			mValue = jsonObj.optString(VALUE);
		}
	}
}
