/*
 * Key entry with a deleted flag and a size in place of a value, as MetaResponse builds for list
 * entries that carry "size".
 */
package com.sec.android.sCloudSync.Util.Records;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordKey extends RecordBaseKeyItem {

	public RecordKey(String key, String timeStamp, long size, boolean deleted) {
		super(key, timeStamp, deleted);
		mSize = size;
	}

	public long getSize() {
		return mSize;
	}

	long mSize;

	private static final String SIZE = "size";

	@Override
	public Object toJSON() throws JSONException {
		JSONObject obj = (JSONObject) super.toJSON();
		obj.put(SIZE, mSize);
		return obj;
	}

	@Override
	public void fromJSON(Object obj) throws JSONException {
		super.fromJSON(obj);
		JSONObject jsonObj = (JSONObject) obj;
		if (jsonObj.has(SIZE)) {
			// Only a present "size" replaces the current one.
			mSize = jsonObj.optLong(SIZE);
		}
	}
}
