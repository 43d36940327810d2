/*
 * Contract for records that convert themselves to and from JSON.
 */
package com.sec.android.sCloudSync.Util.Records;

import org.json.JSONException;

public abstract class JsonSerializable {
    public abstract Object toJSON() throws JSONException;

    public abstract void fromJSON(Object obj) throws JSONException;
}
