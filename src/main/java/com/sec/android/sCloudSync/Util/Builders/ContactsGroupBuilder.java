/*
 * Converts contact groups between the contacts provider and JSON strings for cloud sync, using
 * groupsColumns as the shared parser's column list. parse serializes one group row. insert matches
 * an incoming group by title, account name and account type, then either stamps the existing match
 * with the server id and time or inserts a new group. update overwrites a group found by its local
 * id. Writes go through the sync-adapter form of the groups URI.
 */
package com.sec.android.sCloudSync.Util.Builders;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;

import com.sec.android.sCloudSync.Util.LOG;

import org.json.JSONException;

public class ContactsGroupBuilder extends AbstractBuilder {

    final static String TAG = "ContactGroupBuilder";
    final static String GROUP = "GROUP";

    /**
     * Group fields carried in the JSON; the local _ID and the sync columns are not serialized, so
     * the write paths set them separately.
     */
    String[] groupsColumns = new String[] {
            Groups.ACCOUNT_NAME,
            Groups.ACCOUNT_TYPE,
            Groups.TITLE,
            Groups.GROUP_VISIBLE,
            Groups.SHOULD_SYNC,
            Groups.FAVORITES,
            Groups.GROUP_IS_READ_ONLY
    };

    public ContactsGroupBuilder(ContentProviderClient provider, Account account,
            Context context) {
        super(provider, account, context);
    }

    /**
     * Reads the row the caller's cursor is on; returns null for a null cursor or a conversion
     * error.
     */
    @Override
    public String parse(Cursor cursor, Long id) {
        String s = null;
        if (cursor != null) {
            mJsonParser.setColumsList(groupsColumns);
            try {
                s = mJsonParser.toJSON(cursor).toString();
            } catch (JSONException e) {
                LOG.e(TAG, "parse():Exception in parsing" + e.getMessage());
            } finally {
                mJsonParser.setColumsList(null);
            }
        }
        return s;
    }

    /**
     * Replaces the fields of the group whose _ID is id and records lastModifiedTime in SYNC3. It
     * returns true whenever the provider call doesn't throw, even if no row matched.
     */
    @Override
    public boolean update(String jsonString, long lastModifiedTime, long id, String serverID) {
        ContentValues grpValues = new ContentValues();
        Uri groupUri = Groups.CONTENT_URI;
        groupUri = addCallerIsSyncAdapterParameter(groupUri, ContactsContract.CALLER_IS_SYNCADAPTER);
        mJsonParser.setColumsList(groupsColumns);
        try {
            grpValues = mJsonParser.fromJSONString(jsonString);
            grpValues.put(Groups.SYNC3, lastModifiedTime);
        } catch (JSONException e) {
            LOG.e(TAG, "Unable to Parse;" + e.getMessage());
            return false;
        }
        try {
            mProvider.update(groupUri, grpValues, Groups._ID + " = ? ", new String[] {
                Long.toString(id)
            });
            return true;
        } catch (RemoteException e) {
            LOG.e(TAG, "RemoteException" + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean insert(String jsonString, String serverID, long lastModifiedTime) {
        ContentValues grpValues = new ContentValues();
        Uri groupInsertUri = Groups.CONTENT_URI;
        groupInsertUri = addCallerIsSyncAdapterParameter(groupInsertUri, ContactsContract.CALLER_IS_SYNCADAPTER);
        mJsonParser.setColumsList(groupsColumns);
        try {
            grpValues = mJsonParser.fromJSONString(jsonString);
            String where = Groups.TITLE + " = ?" + " AND " + Groups.ACCOUNT_NAME + " = ?" +
                    " AND " + Groups.ACCOUNT_TYPE + " =?";
            String[] whereArgs = new String[] {
                    (String) grpValues.get(Groups.TITLE),
                    (String) grpValues.get(Groups.ACCOUNT_NAME),
                    (String) grpValues.get(Groups.ACCOUNT_TYPE)
            };
            // Counts groups with the same title and account; the null projection returns every
            // column, though only the count is used.
            Cursor grpCursor = mProvider.query(groupInsertUri, null, where, whereArgs, null);
            int matches = 0;
            if (grpCursor != null) {
                matches = grpCursor.getCount();
                grpCursor.close();
            }
            // With exactly one match, the existing group is kept and only its SYNC1 and SYNC3 are
            // set, so the incoming fields don't overwrite its local ones.
            if (matches == 1) {
                ContentValues cv = new ContentValues();
                cv.put(Groups.SYNC1, serverID);
                cv.put(Groups.SYNC3, lastModifiedTime);
                mProvider.update(groupInsertUri, cv, where, whereArgs);
                return true;
            } else if (matches > 1) {
                // Several matches leave the target ambiguous, so nothing is written and false is
                // returned.
                return false;
            }
            // With zero matches, the parsed group is inserted together with the server id and
            // time.
            grpValues.put(Groups.SYNC1, serverID);
            grpValues.put(Groups.SYNC3, lastModifiedTime);
        } catch (JSONException e) {
            LOG.e(TAG, "Unable to Parse;" + e.getMessage());
            return false;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
        try {
            mProvider.insert(groupInsertUri, grpValues);
            return true;
        } catch (RemoteException e) {
            LOG.e(TAG, "RemoteException" + e.getMessage());
            return false;
        }
    }

    @Override
    public void delete(long id, String serverID) {

    }

}
