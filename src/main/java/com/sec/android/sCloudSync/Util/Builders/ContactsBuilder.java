/*
 * Converts one contact between the Android contacts provider and a JSON string for cloud sync.
 * parse reads the raw contact row from the caller's cursor and the data rows under
 * raw_contacts/<id>/data, producing an object with a RAWCONTACT object and a DATALIST array. In
 * that array, group membership rows carry the group's title and account instead of the local group
 * id. insert reverses this: it rebuilds the raw contact and data rows, maps each group description
 * back to a local group id (creating the group if needed), and applies the inserts in chunks. The
 * shared mJsonParser column list must be set to the right table right before each toJSON or
 * fromJSON call.
 */
package com.sec.android.sCloudSync.Util.Builders;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Base64;

import com.sec.android.sCloudSync.Util.LOG;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ContactsBuilder extends AbstractBuilder {
    final static String TAG = "ContactsBuilder";
    final static String RAWCONTACT = "RAWCONTACT";
    final static String DATALIST = "DATALIST";

    /**
     * Raw contact columns copied to and from the RAWCONTACT object; the local row id is not among
     * them, so insert gets a new id from the provider.
     */
    String[] rawContactsColumns = new String[] {
        RawContacts.ACCOUNT_NAME,
        RawContacts.ACCOUNT_TYPE,
        RawContacts.CONTACT_ID,
        RawContacts.AGGREGATION_MODE,
        RawContacts.STARRED,
        RawContacts.DISPLAY_NAME_PRIMARY,
        RawContacts.DISPLAY_NAME_ALTERNATIVE,
        RawContacts.DISPLAY_NAME_SOURCE,
        RawContacts.PHONETIC_NAME,
        RawContacts.PHONETIC_NAME_STYLE
    };
    /**
     * Data columns copied for each DATALIST entry; the raw contact id is left out and filled in on
     * insert, by back reference or directly.
     */
    String[] DataColumns = new String[]{
            Data.MIMETYPE,
            Data.DATA1,
            Data.DATA2,
            Data.DATA3,
            Data.DATA4,
            Data.DATA5,
            Data.DATA6,
            Data.DATA7,
            Data.DATA8,
            Data.DATA9,
            Data.DATA10,
            Data.DATA11,
            Data.DATA12,
            Data.DATA13,
            Data.DATA14,
            Data.DATA15
    };
    /**
     * Group columns that describe a group without its local id; getGroupId later matches on TITLE,
     * ACCOUNT_NAME and ACCOUNT_TYPE from this set.
     */
    String[] groupColumns = new String[] {
            Groups.ACCOUNT_NAME,
            Groups.ACCOUNT_TYPE,
            Groups.DATA_SET,
            Groups.TITLE,
            Groups.TITLE_RES,
            Groups.NOTES,
            Groups.SYSTEM_ID
    };

    public ContactsBuilder(ContentProviderClient provider, Account account, Context context) {
        super(provider, account, context);
    }

    /**
     * Expects the cursor on the raw contact row whose _id is id. It returns JSON text even when
     * parts fail: a conversion error on the raw contact leaves RAWCONTACT out, and one in the data
     * loop cuts DATALIST off at that row.
     */
    @Override
    public String parse(Cursor cursor, Long id) {
        JSONObject parsedContactJson = new JSONObject();
        mJsonParser.setColumsList(rawContactsColumns);
        // First Handle Raw Contact Data First
        try {
            JSONObject jsonObj = mJsonParser.toJSON(cursor);
            parsedContactJson.put(RAWCONTACT, jsonObj);
        } catch (JSONException e) {
            LOG.e(TAG, "parse():Exception in parsing" + e.getMessage());
        } finally {
            mJsonParser.setColumsList(null);
        }

        // Now Handle Data Values for Contacts
        JSONArray dataList = new JSONArray();
        // Builds raw_contacts/<id>/data, which lists only this raw contact's data rows.
        Uri dataUri = RawContacts.CONTENT_URI.buildUpon().appendPath(String.valueOf(id))
                .appendPath("data").build();
        Cursor dataCursor = null;
        try {
            dataCursor = mProvider.query(dataUri, DataColumns, null, null, null);
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        // A failed query leaves dataCursor null, and DATALIST is then written as an empty array.
        if (dataCursor != null) {
            try {
                while (dataCursor.moveToNext()) {
                    JSONObject dataObj = checkGroupInformation(dataCursor);
                    if (dataObj == null) {
                        // Set again on each plain row because checkGroupInformation may have left
                        // the shared parser on groupColumns for an earlier row.
                        mJsonParser.setColumsList(DataColumns);
                        dataObj = mJsonParser.toJSON(dataCursor);
                    }
                    dataList.put(dataObj);
                }
            } catch (JSONException e) {
            } finally {
                dataCursor.close();
                mJsonParser.setColumsList(null);
            }
        }
        if (dataList != null) {
            try {
                parsedContactJson.put(DATALIST, dataList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return parsedContactJson.toString();
    }

    /**
     * Returns a replacement entry for a group membership row, shaped as {mimetype, data1: {group
     * columns}}, so the receiver can find the group by title and account rather than by a local
     * id. It returns null for other mimetypes, for a group id below 1, or when the group row can't
     * be read, and the caller then serializes the row as plain data.
     */
    private JSONObject checkGroupInformation(Cursor dataCursor) {
        String mimetype = dataCursor.getString(dataCursor.getColumnIndex(Data.MIMETYPE));
        // Matched by substring, so any mimetype containing group_membership takes this path.
        if (mimetype.contains("group_membership")) {
            Long groupId = dataCursor.getLong(dataCursor.getColumnIndex(Data.DATA1));

            if (groupId < 1) {
                // the contact doesn't belong to any group
                return null;
            }

            // Get group Info from groups table to write to json
            Uri grpUri = ContentUris.withAppendedId(Groups.CONTENT_URI, groupId);
            Cursor groupCursor = null;
            try {
                groupCursor = mProvider.query(grpUri, groupColumns, null, null,
                        null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (groupCursor == null) {
                return null;
            }
            if (groupCursor.moveToFirst() == false) {
                groupCursor.close();
                return null;
            }

            try {
                // Left on groupColumns here; parse resets the list before converting the next
                // plain row.
                mJsonParser.setColumsList(groupColumns);
                JSONObject dataObj = mJsonParser.toJSON(groupCursor);
                groupCursor.close();
                JSONObject object = new JSONObject();
                object.put("mimetype", mimetype);
                object.put("data1", dataObj);
                return object;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public boolean update(String jsonString, long lastModifiedTime, long id, String serverID) {
        return false;
    }

    /**
     * Returns false when the top-level JSON can't be tokenized or its RAWCONTACT part can't be
     * read, but a malformed DATALIST throws RuntimeException. A true result means every chunk was
     * applied.
     */
    @Override
    public boolean insert(String jsonString, String serverID, long lastModifiedTime) {
        JSONObject jsonObject = null;
        try {
            jsonObject = (JSONObject) new JSONTokener(jsonString).nextValue();
        } catch (JSONException e2) {
            e2.printStackTrace();
            return false;
        }

        ContentValues rawContactValue = new ContentValues();
        mJsonParser.setColumsList(rawContactsColumns);
        try {
            rawContactValue = mJsonParser.fromJSON(jsonObject.getJSONObject(RAWCONTACT));
            // SYNC1 holds the server id and SYNC3 the server modification time on the new raw
            // contact.
            rawContactValue.put(RawContacts.SYNC1, serverID);
            rawContactValue.put(RawContacts.SYNC3, lastModifiedTime);
        } catch (JSONException e) {
            LOG.e(TAG, "unable to insert:" + e.getMessage());
            return false;
        } finally {
            mJsonParser.setColumsList(null);
        }

        // Build adapter operation to add new contact to the provider
        Uri rawUri = addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI, ContactsContract.CALLER_IS_SYNCADAPTER);
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        // Operation 0 is always the raw contact insert; each data operation refers back to result
        // index 0.
        operationList.add(ContentProviderOperation.newInsert(rawUri)
                .withValues(rawContactValue)
                .build());

        // This is after add the record in raw contacts table
        // This piece of code handles everything else including addition
        // of information to only data table
        // Build and add adapter operation to handle data_values
        // using back reference for raw_contact_id
        Uri dataUri = addCallerIsSyncAdapterParameter(Data.CONTENT_URI, ContactsContract.CALLER_IS_SYNCADAPTER);
        // dataValues.get(k) pairs with operationList.get(k + 1), and the chunk loop relies on this
        // pairing when it rebuilds later data operations.
        ArrayList<ContentValues> dataValues = new ArrayList<ContentValues>();
        try {
            JSONArray dataList = jsonObject.getJSONArray(DATALIST);
            for (int i = 0; i < dataList.length(); i++) {
                mJsonParser.setColumsList(DataColumns);
                JSONObject dataObj = dataList.getJSONObject(i);
                ContentValues values = mJsonParser.fromJSON(dataObj);
                String mimetype = (String) values.get(Data.MIMETYPE);
                // Turns the group description written by parse back into this device's group id,
                // creating the group when no title/account match exists.
                if (mimetype != null && mimetype.contains("group_membership")) {
                    Long groupId;
                    try {
                        groupId = getGroupId((String) values.get(Data.DATA1));
                    } catch(RuntimeException e) {
                        // A group entry that can't be decoded drops only this membership row;
                        // since neither list is appended, the index pairing stays intact.
                        continue;
                    }
                    values.put(Data.DATA1, groupId);

                } else if (mimetype != null && mimetype.contains("photo")) {
                    String temp = values.getAsString(Photo.PHOTO);
                    byte[] image = null;
                    if (temp != null) {
                        // Photo bytes arrive as Base64 text and are decoded back into a blob; a
                        // missing value is stored as null.
                        image = Base64.decode(temp, Base64.DEFAULT);
                    }
                    values.put(Photo.PHOTO, image);
                    // The source row's photo file id is dropped, so the insert carries only the
                    // decoded bytes.
                    values.remove(Photo.PHOTO_FILE_ID);
                }
                dataValues.add(values);
                operationList.add(ContentProviderOperation.newInsert(dataUri)
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValues(values)
                        .build());
            }
        } catch (JSONException e) {
            // Unlike the RAWCONTACT path, this escapes as an unchecked exception rather than a
            // false return.
            throw new RuntimeException("insertRawContact : can not decode data with jParser.", e);
        } finally {
            mJsonParser.setColumsList(null);
        }

        // Operations are applied in chunks of getBatchSize(). For example, 25 operations with a
        // batch size of 10 go as 10, 10, 5. A failing chunk is logged and ends the insert with
        // false.
        int delta = 0;
        int deltaMax = operationList.size();
        // The loop advances only while this is positive.
        int _batch = this.getBatchSize();

        // When all operations fit in one chunk, the else branch sends them together and the back
        // references are never rewritten.
        while(deltaMax > 0) {
            if(deltaMax > _batch) {
                try {
                    ArrayList<ContentProviderOperation> tempOperationList = new ArrayList<ContentProviderOperation>(
                            operationList.subList(delta, delta + _batch));
                    ContentProviderResult[] results = mProvider.applyBatch(tempOperationList);
                    // Only the first chunk holds the raw contact insert, so its result 0 carries
                    // the new row's URI.
                    if (delta == 0) {
                        // A back reference reaches only into its own chunk, so the data rows of
                        // later chunks take the new raw contact's id directly.
                        long rawContactId = ContentUris.parseId(results[0].uri);
                        // Example: with a batch of 10, operation 10 is rebuilt from
                        // dataValues.get(9), the tenth data row, because operation 0 is the raw
                        // contact.
                        for (int i = _batch; i < operationList.size(); i++) {
                            operationList.set(i, ContentProviderOperation.newInsert(dataUri)
                                    .withValues(dataValues.get(i - 1))
                                    .withValue(Data.RAW_CONTACT_ID, rawContactId)
                                    .build());
                        }
                    }
                } catch (Exception e) {
                    LOG.e(TAG, "Exception received : " + e.getMessage());
                    // Chunks already applied stay in the provider, so a failure in a later chunk
                    // leaves the raw contact with only part of its data rows.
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
                // Sends the remaining deltaMax operations, which ends the loop.
                deltaMax -= deltaMax;
            }
        }

        return true;
    }

    @Override
    public void delete(long id, String serverID) {

    }

    /**
     * @param groupInfo
     * @return group id.
     */
    private long getGroupId(String groupInfo) {
        // Returns -1 when the decoded group info is null. JSON errors are rethrown as
        // RuntimeException, which insert catches to skip the row.
        ContentValues grpContentValues = new ContentValues();
        mJsonParser.setColumsList(groupColumns);
        try {
            grpContentValues = mJsonParser.fromJSONString(groupInfo);
            if (grpContentValues == null) {
                // contact does not belongs to any groups
                return -1;
            }
            String where = Groups.TITLE + " = ?" + " AND " + Groups.ACCOUNT_NAME + " = ?"
                    + " AND " + Groups.ACCOUNT_TYPE + " =?";

            String[] whereArgs = new String[] {
                    (String) grpContentValues.get(Groups.TITLE),
                    (String) grpContentValues.get(Groups.ACCOUNT_NAME),
                    (String) grpContentValues.get(Groups.ACCOUNT_TYPE)
            };

            Cursor grpCursor = null;
            try {
                grpCursor = mProvider.query(Groups.CONTENT_URI, new String[] {
                        Groups._ID
                }, where, whereArgs, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // No match, or a failed query, creates the group from the decoded values.
            if (grpCursor == null || grpCursor.getCount() < 1){
                if(grpCursor != null){
                    grpCursor.close();
                }
                //create group
                return createGroup(grpContentValues);
            }
            else{
                //group exists, fetch data and return
                grpCursor.moveToFirst();
                // With several matching groups, the first row the cursor returns is used.
                long id = grpCursor.getLong(grpCursor.getColumnIndex(Groups._ID));
                grpCursor.close();
                return id;
            }
        } catch (JSONException e) {
            throw new RuntimeException("getGroupId : can not decode group info.", e);
        }
    }

    /**
     * Inserts the group and returns the id parsed from the new row's URI, or -1 when the insert
     * throws RemoteException or returns no URI.
     */
    private long createGroup(ContentValues grpValues) {
        long id = -1;
        Uri grpUri = null;
        try {
            grpUri = mProvider.insert(Groups.CONTENT_URI, grpValues);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if(grpUri != null){
            id = ContentUris.parseId(grpUri);
        }
        return id;
    }

}
