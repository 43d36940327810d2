/*
 * Key and timestamp record whose value can be changed after construction through setValue, for
 * example before calling toJSON.
 */
package com.sec.android.sCloudSync.Util.Records;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordSetItem extends RecordBase {

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}

	String mValue;

	public RecordSetItem(String key, String timeStamp, String value) {
		super(key, timeStamp);

		mValue = value;
	}

	private static final String VALUE = "value";

	@Override
	public Object toJSON() throws JSONException {
		JSONObject obj = (JSONObject) super.toJSON();
		// A null value is omitted, since org.json's put removes a name mapped to null.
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
