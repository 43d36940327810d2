/*
 * Converts memo rows of the TMemoContract provider to and from JSON for cloud sync. parse queries
 * one memo by id, scoped to the sync account through query parameters, and serializes memoColumns.
 * insert parses the JSON, stamps the server id and time, clears dirty, and applies a single insert
 * through the same chunked applyBatch loop that ContactsBuilder uses. Both methods set the shared
 * parser's column list to memoColumns and clear it in finally.
 */
package com.sec.android.sCloudSync.Util.Builders;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.sec.android.sCloudSync.Contracts.TMemoContract;
import com.sec.android.sCloudSync.Util.LOG;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MemoBuilder extends AbstractBuilder {

    /**
     * Query parameter name given to addCallerIsSyncAdapterParameter for memo URIs.
     */
    private static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";
    final static String TAG = "MemoBuilder";

    /**
     * Memo fields carried in the JSON, including the sync and account columns; the row id is not
     * among them, so insert gets a new id.
     */
    String[] memoColumns = new String[] {
            "title",
            "content",
            "color",
            "modify_t",
            "create_t",
            "filecreate_t",
            "delete_flag",
            "synch_t",
            "locked",
            "widget_id",
            "widget_layout_id",
            "sync1",
            "sync2",
            "deleted",
            "dirty",
            "account_name",
            "account_type"
    };

    public MemoBuilder(ContentProviderClient provider, Account account, Context context) {
        super(provider, account, context);
    }

    /**
     * Ignores the cursor argument and reads the memo by id itself. It returns null when the query
     * fails, finds no row, or the row can't be converted.
     */
    @Override
    public String parse(Cursor cursor, Long id) {
        String s = null;
        Uri memoParseUri = TMemoContract.MEMO_URI.buildUpon().appendPath(String.valueOf(id))
                .build();
        // Scopes the query to mAccount, so a memo id belonging to another account yields no row.
        memoParseUri = addCallerIsSyncAdapterParameter(memoParseUri, CALLER_IS_SYNCADAPTER)
                .buildUpon()
                .appendQueryParameter("account_name", mAccount.name)
                .appendQueryParameter("account_type", mAccount.type)
                .build();

        Cursor memoCursor = null;
        try {
            memoCursor = mProvider.query(memoParseUri, memoColumns, null, null,
                    null);
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }

        if (memoCursor == null) {
            return null;
        }
        if (memoCursor.moveToFirst() == false) {
            memoCursor.close();
            return null;
        }
        try {
            mJsonParser.setColumsList(memoColumns);
            JSONObject memoObject = mJsonParser.toJSON(memoCursor);
            s = memoObject.toString();
        } catch (JSONException e1) {
        } finally {
            memoCursor.close();
            mJsonParser.setColumsList(null);
        }

        return s;
    }

    @Override
    public boolean update(String jsonString, long lastModifiedTime, long id, String serverID) {
        return false;
    }

    /**
     * Returns false if the JSON can't be parsed or the provider rejects the insert; serverID and
     * lastModifiedTime are stored on the new row.
     */
    @Override
    public boolean insert(String jsonString, String serverID, long lastModifiedTime) {
        ContentValues memoValues = new ContentValues();
        mJsonParser.setColumsList(memoColumns);
        try {
            // memoColumns includes sync1, sync2 and dirty, so any values parsed from the JSON are
            // overwritten here: the row arrives clean.
            memoValues = mJsonParser.fromJSONString(jsonString);
            // set custom serverID(SYNC1) and lastModifiedTime(SYNC2) values
            // in Memo table.
            memoValues.put("sync1", serverID);
            memoValues.put("sync2", lastModifiedTime);
            memoValues.put("dirty", 0);
        } catch (JSONException e) {
            LOG.e(TAG, "Unable to parse:" + e.getMessage());
            return false;
        } finally {
            mJsonParser.setColumsList(null);
        }

        Uri memoUri = TMemoContract.MEMO_URI;
        memoUri = addCallerIsSyncAdapterParameter(memoUri, CALLER_IS_SYNCADAPTER).buildUpon()
                .appendQueryParameter("account_name", mAccount.name)
                .appendQueryParameter("account_type", mAccount.type)
                .build();

        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        operationList.add(ContentProviderOperation.newInsert(memoUri)
                .withValues(memoValues)
                .build());

        // Only one operation is ever queued, so with a positive batch size the loop makes a single
        // applyBatch call in the else branch.
        int delta = 0;
        int deltaMax = operationList.size();
        int _batch = this.getBatchSize();

        while(deltaMax > 0) {
            if(deltaMax > _batch) {
                try {
                    ArrayList<ContentProviderOperation> tempOperationList = new ArrayList<ContentProviderOperation>(
                            operationList.subList(delta, delta + _batch));
                    mProvider.applyBatch(tempOperationList);
                } catch (Exception e) {
                    LOG.e(TAG, "Exception received : " + e.getMessage());
                    return false;
                }
                deltaMax -= _batch;
                delta += _batch;
            } else {
                try {
                    ArrayList<ContentProviderOperation> tempOperationList = new ArrayList<ContentProviderOperation>(
                            operationList.subList(delta, delta + deltaMax));
                    mProvider.applyBatch(tempOperationList);
                } catch (Exception e) {
                    LOG.e(TAG, "Exception received : " + e.getMessage());
                    return false;
                }
                // Sets deltaMax to zero, ending the loop.
                deltaMax -= deltaMax;
            }
        }
        // A batch that applyBatch rejects ends the insert with false.
        return true;
    }

    @Override
    public void delete(long id, String serverID) {

    }

}
