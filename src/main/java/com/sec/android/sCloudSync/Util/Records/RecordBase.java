/*
 * Base record holding a key and a timestamp, written as a JSON object with "key" and "timestamp".
 * Subclasses call this toJSON first and then add their own fields, so its null check applies to
 * all of them.
 */
package com.sec.android.sCloudSync.Util.Records;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordBase extends JsonSerializable {

    public String getKEY() {
        return mKey;
    }

    public String getTimeStamp() {
        return mTimeStamp;
    }

    protected String mKey;
    protected String mTimeStamp;

    public RecordBase(String key, String timeStamp) {
        mKey = key;
        mTimeStamp = timeStamp;
    }

    protected static final String KEY = "key";
    protected static final String TIMESTAMP = "timestamp";

    @Override
    public Object toJSON() throws JSONException {
        // A null key or timestamp raises JSONException instead of producing an incomplete object.
        if (mKey == null || mTimeStamp == null)
            throw new JSONException("RecordItemWithResponse :Input parsing error");

        JSONObject obj = new JSONObject();
        obj.put(KEY, mKey);
        obj.put(TIMESTAMP, mTimeStamp);
        return obj;
    }

    @Override
    public void fromJSON(Object obj) throws JSONException {
        // Expects a JSONObject; absent fields keep their current values.
        JSONObject jsonObj = (JSONObject) obj;
        if (jsonObj.has(KEY)) {
            mKey = jsonObj.optString(KEY);
        }

        if (jsonObj.has(TIMESTAMP)) {
            mTimeStamp = jsonObj.optString(TIMESTAMP);
        }
    }
}
