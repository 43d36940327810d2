/*
 * Standalone key/value pair with no timestamp; it does not extend RecordBase. ORSMetaResponse
 * builds one from a metadata entry.
 */
package com.sec.android.sCloudSync.Util.Records;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordORSItem extends JsonSerializable {
    private static final String KEY = "key";
    private static final String VALUE = "value";
    String mValue;
    String mKey;

    public String getKEY() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    public RecordORSItem(String key, String value) {
        mKey = key;
        mValue = value;
    }

    @Override
    public Object toJSON() throws JSONException {
        // Both key and value must be non-null, so only complete pairs serialize.
        if (mKey == null || mValue == null)
            throw new JSONException("RecordORSItem :Input parsing error");

        JSONObject obj = new JSONObject();
        obj.put(KEY, mKey);
        obj.put(VALUE, mValue);
        return obj;
    }

    @Override
    public void fromJSON(Object obj) throws JSONException {
        // Expects a JSONObject; absent fields keep their current values.
        JSONObject jsonObj = (JSONObject) obj;
        if (jsonObj.has(KEY)) {
            mKey = jsonObj.optString(KEY);
        }

        if (jsonObj.has(VALUE)) {
            mValue = jsonObj.optString(VALUE);
        }
    }
}
