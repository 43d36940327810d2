/*
 * Converts backup records between cursor rows and JSON, limited to the six columns in
 * backupColumns. Incoming records are inserted at the backup URI, with the server ID stored as
 * "key". Update always reports failure and delete does nothing. It uses its own jparser rather
 * than the inherited mJsonParser, setting the column list before each conversion and clearing it
 * afterwards.
 */
package com.sec.android.sCloudSync.Util.Builders;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;

import com.sec.android.sCloudSync.Contracts.SmsContract;
import com.sec.android.sCloudSync.Util.JsonParser;
import com.sec.android.sCloudSync.Util.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupBuilder extends AbstractBuilder{

    static final String TAG = "BackupBuilder";
    /**
     * Column whitelist passed to the parser, so only these keys are read from a row or a JSON
     * string.
     */
    String backupColumns[]={"name","date","operation","status","software_version","android_version"};
    JsonParser jparser=new JsonParser();
    public BackupBuilder(ContentProviderClient provider, Account account,Context context) {
        super(provider,account,context);
    }

    /**
     * Returns null when the row cannot be converted. The exception is logged rather than rethrown,
     * so callers must handle a null result.
     */
    @Override
    public String parse(Cursor backupCursor, Long rowId)
    {
        JSONObject backupJson=null;
        jparser.setColumsList(backupColumns);

        try {
            backupJson=jparser.toJSON(backupCursor);

        } catch (JSONException e) {
            LOG.e(TAG, "Unable to parse:" + e.getMessage());
        }
        // Runs on both the success and the failure path, because the catch block does not rethrow.
        jparser.setColumsList(null);

        return backupJson == null ? null : backupJson.toString();
    }

    /**
     * No-op that always returns false, so callers see every update as failed.
     */
    @Override
    public boolean update(String jsonString, long jsonId, long cloudId,String serverId)
    {
        return false;
    }

    /**
     * The parsed flag makes the finally block insert only after fromJSONString succeeds. On a
     * JSONException the finally block still runs before false is returned, but it inserts nothing.
     * A RemoteException during the insert also returns false.
     */
    @Override
    public boolean insert(String jsonString, String serverID, long lastModifiedTime) {

        ContentValues backupValues=new ContentValues();
        boolean parsed = false;
        jparser.setColumsList(backupColumns);
        try {
            backupValues=jparser.fromJSONString(jsonString);
            // The server ID is saved in the "key" column of the new backup row.
            backupValues.put("key",serverID);
            parsed = true;

        } catch (JSONException e){
            LOG.e(TAG, "Unable to parse:"+e.getMessage());
            return false;
        }
        finally {
            // Only parsed values are inserted
             try {
                if (parsed) {
                    mProvider.insert(SmsContract.CONTENT_URI_BACKUP, backupValues);
                }
            } catch (RemoteException e) {
                 e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Intentionally empty; deletions are not applied to backup rows.
     */
    @Override
    public void delete(long cloudId,String serverId) {

    }
}
