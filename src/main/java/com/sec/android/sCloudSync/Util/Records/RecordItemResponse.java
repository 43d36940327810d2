/*
 * Pairs a key and timestamp with a per-item result code, as MetaResponse builds for list entries
 * that carry "rcode".
 */
package com.sec.android.sCloudSync.Util.Records;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordItemResponse extends RecordBase {

	private int mRcode;

	private static final String RCODE = "rcode";

	public int getRcode() {
		return mRcode;
	}

	@Override
	public Object toJSON() throws JSONException {
		JSONObject obj = (JSONObject) super.toJSON();
		obj.put(RCODE, mRcode);
		return obj;
	}

	@Override
	public void fromJSON(Object obj) throws JSONException {
		super.fromJSON(obj);
		JSONObject jsonObj = (JSONObject) obj;
		if (jsonObj.has(RCODE)) {
			// An absent "rcode" keeps the value given to the constructor.
			mRcode = jsonObj.optInt(RCODE);
		}
	}

	public RecordItemResponse(String key, String timeStamp, int rcode) {
		super(key, timeStamp);
		mRcode = rcode;
	}

}
