/*
 * Serializes system-setting rows to JSON and inserts received ones into the settings provider at
 * SettingsContract.CONTENT_URI_SYSTEM. parse wraps the cursor row's settingsColumns under the
 * "SYSTEM_SETTING" key. insert expects that same wrapper, unwraps it, maps the columns onto
 * ContentValues and adds the sync key and backuped = 0. Both methods use the shared JsonParser
 * with settingsColumns set as its column list.
 */
package com.sec.android.sCloudSync.Util.Builders;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;

import com.sec.android.sCloudSync.Contracts.SettingsContract;
import com.sec.android.sCloudSync.Util.JsonParser;
import com.sec.android.sCloudSync.Util.LOG;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SystemsettingsBuilder extends AbstractBuilder {

    static final String TAG = "SystemsettingsBuilder";
    static final String SYSTEM = "SYSTEM_SETTING";
    static final String APN = "APN_SETTINGS";
    /**
     * Columns exchanged for a system setting; incoming "backuped" is replaced by 0 on insert.
     */
    String[] settingsColumns = { "source_id", "name", "value", "backuped" };
    String[] apnColumns = { "apn", "auth_type", "backuped", "current", "mcc", "mmsc", "mmsport", "mmsproxy", "mnc",
            "name", "numeric", "password", "port", "proxy", "selected", "server", "transaction_id", "user" };
    JsonParser jparser;

    public SystemsettingsBuilder(ContentProviderClient provider, Account account, Context context) {
        super(provider, account, context);
        jparser = new JsonParser();
    }

    @Override
    public String parse(Cursor settingsCursor, Long rowId) {
        jparser.setColumsList(settingsColumns);
        JSONObject system = null;
        // The wrapper is created outside the try, so a JSONException yields the text "{}" rather
        // than null.
        JSONObject json = new JSONObject();
        try {
            system = jparser.toJSON(settingsCursor);
            // Produces text such as {"SYSTEM_SETTING":{"name":…,"value":…}}.
            json.put(SYSTEM, system);
        } catch (JSONException e) {
            LOG.e(TAG, "======Settings JSON Error======: " + e.toString());
        }
        jparser.setColumsList(null);
        return json.toString();
    }

    @Override
    public boolean insert(String jsonString, String key, long timeStamp) {
        ContentValues data = new ContentValues();
        boolean parsed = false;
        JSONTokener tokener = new JSONTokener(jsonString);

        try {
            jparser.setColumsList(settingsColumns);
            JSONObject json = new JSONObject(tokener);
            JSONObject system;
            // getJSONObject throws JSONException when the wrapper key is absent or not an object,
            // which leaves parsed false and skips the insert.
            system = json.getJSONObject(SYSTEM);
            data = jparser.fromJSON(system);
            // This reset sits inside the try, so after a JSONException the settings column list
            // stays set until the next parse or insert replaces it.
            jparser.setColumsList(null);
            data.put("key", key);
            data.put("backuped", 0);
            parsed = true;
        } catch (JSONException e) {
            LOG.e(TAG, "Unable to parse:" + e.getMessage());
        } finally {
            // Only a parsed record is inserted
            try {
                if (parsed) {
                    mProvider.insert(SettingsContract.CONTENT_URI_SYSTEM, data);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                // A provider RemoteException makes the method return false even though parsing
                // succeeded.
                return false;
            }
        }

        return parsed;

    }

    @Override
    public boolean update(String jsonString, long timeStamp, long rowId, String key) {
        return false;
    }

    @Override
    public void delete(long rowId, String key) {

    }

}
