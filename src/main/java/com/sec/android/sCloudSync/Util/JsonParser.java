/*
 * Holds one optional column filter that both directions share, so a caller sets it once and then
 * converts rows out and JSON back over the same columns. toJSON takes the type of each value from
 * the cursor, and fromJSON takes it from the value's Java class.
 */
package com.sec.android.sCloudSync.Util;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a cursor row into a JSONObject and a JSONObject back into ContentValues. The column list
 * limits both directions until it is set again; null means every column. Blobs travel as Base64
 * text (flag DEFAULT), which callers decode themselves; null columns are left out.
 */
public class JsonParser {

    private String[] mColumns = null;

    /**
     * The array is stored as given, not copied, so a later change to it by the caller changes
     * which columns are converted.
     */
    public void setColumsList(String[] columns) {
        mColumns = columns;
    }

    public JSONObject toJSON(Cursor cursor) throws JSONException {
        JSONObject obj = new JSONObject();
        for (String name : mColumns != null ? mColumns : cursor.getColumnNames()) {
            int index = cursor.getColumnIndex(name);
            // A filter column that the cursor lacks gives index -1 and is skipped rather than
            // failing.
            if (index < 0) {
                continue;
            }
            switch (cursor.getType(index)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    // Integers are read as long, so values beyond int range keep all their digits.
                    obj.put(name, cursor.getLong(index));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    obj.put(name, cursor.getDouble(index));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    obj.put(name, cursor.getString(index));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    obj.put(name, Base64.encodeToString(cursor.getBlob(index), Base64.DEFAULT));
                    break;
                // FIELD_TYPE_NULL ends here, so a null column produces no key at all rather than a
                // JSON null.
                default:
                    break;
            }
        }
        return obj;
    }

    public ContentValues fromJSON(JSONObject obj) throws JSONException {
        ContentValues values = new ContentValues();
        // With a filter, only listed names that obj also has are copied; without one, every key of
        // obj is.
        Iterator<String> names = mColumns != null ? Arrays.asList(mColumns).iterator() : obj.keys();
        while (names.hasNext()) {
            String name = names.next();
            if (!obj.has(name)) {
                continue;
            }
            Object value = obj.get(name);
            // An explicit JSON null becomes an SQL NULL, unlike toJSON, which leaves null columns
            // out.
            if (value == JSONObject.NULL) {
                values.putNull(name);
            } else if (value instanceof Integer || value instanceof Long) {
                values.put(name, ((Number) value).longValue());
            } else if (value instanceof Number) {
                values.put(name, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                values.put(name, (Boolean) value);
            } else {
                // Strings, nested objects and arrays are stored as text, so a Base64 blob comes
                // back as a string and not as bytes.
                values.put(name, value.toString());
            }
        }
        return values;
    }

    /**
     * Throws JSONException when the text is not a JSON object.
     */
    public ContentValues fromJSONString(String json) throws JSONException {
        return fromJSON(new JSONObject(json));
    }
}
