/*
 * Converts calendar events between the Android calendar provider and JSON text for a sync service.
 * parse reads one event row, plus its reminders, extended properties and map row, and builds a
 * JSON object with an EVENT section and optional REMINDERS, EXTRAPROPERTIES and MAP sections.
 * insert and update go the other way: the EVENT section becomes ContentValues written to the
 * events table, then insertExtras writes the child rows keyed by the event's local id; update
 * first removes the existing child rows. delete only queues an operation in mOperations, which
 * doApplyBatch submits later. Every conversion goes through the inherited mJsonParser, whose
 * column list is set to the matching column array before each use.
 */
package com.sec.android.sCloudSync.Builders.SPlanner;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Reminders;
import android.util.Base64;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.SyncAccountManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SPlannerEventBuilder extends AbstractBuilder {

    private final static String TAG = "sPlannerEventBuilder";
    /**
     * Top-level keys of the JSON document that parse writes and that insert and update read back;
     * each names one section of the event.
     */
    private final static String EVENT = "EVENT";
    private final static String REMINDERS = "REMINDERS";
    private final static String EXTRAPROPERTIES = "EXTRAPROPERTIES";
    private final static String MAP = "MAP";

    /**
     * Map table of the calendar provider; parseMap queries this bare URI, while writes and deletes
     * use mMapUri, which carries the sync-adapter and account parameters.
     */
    private final static Uri MAPURI = Uri.parse("content://com.android.calendar/maps");
    /**
     * Columns copied between an event row and the EVENT object in both directions; the last three
     * are provider columns named by literal string, and _SYNC_ID is overwritten with the record
     * key on insert.
     */
    private final static String[] EVENT_COLUMNS = { Events.TITLE, Events.EVENT_LOCATION, Events.DESCRIPTION,
            Events.STATUS, Events.EVENT_COLOR, Events.EVENT_COLOR_KEY, Events.SELF_ATTENDEE_STATUS,
           
            Events.DTSTART, Events.DTEND, Events.EVENT_TIMEZONE, Events.EVENT_END_TIMEZONE, Events.DURATION,
            Events.ALL_DAY, Events.ACCESS_LEVEL, Events.AVAILABILITY, Events.HAS_ALARM,
            Events.HAS_EXTENDED_PROPERTIES, Events.RRULE, Events.RDATE, Events.EXRULE, Events.EXDATE,
            Events.ORIGINAL_SYNC_ID, Events.ORIGINAL_ID, Events.ORIGINAL_INSTANCE_TIME, Events.ORIGINAL_ALL_DAY,
            Events.LAST_DATE, Events.HAS_ATTENDEE_DATA, Events.CALENDAR_ID, Events.GUESTS_CAN_INVITE_OTHERS,
            Events.GUESTS_CAN_MODIFY, Events.GUESTS_CAN_SEE_GUESTS, Events.ORGANIZER, Events._SYNC_ID,
            "latitude", "longitude", "availabilityStatus" };
    private final static String[] REMINDER_COLUMNS = new String[] { Reminders.METHOD, Reminders.MINUTES };
    private final static String[] EXTENDED_PROPERTIES_COLUMNS = new String[] { ExtendedProperties.NAME,
            ExtendedProperties.VALUE };
    /**
     * Single column holding the map data; insertMap decodes it from Base64 before writing it.
     */
    private final static String[] MAP_COLUMNS = new String[] { "map" };

    /**
     * These start as plain provider URIs; the constructor adds the sync-adapter flag and the
     * account name and type to each one.
     */
    private  Uri mExtendedPropertiesUri = ExtendedProperties.CONTENT_URI;
    private  Uri mReminderUri = Reminders.CONTENT_URI;
    private  Uri mMapUri = MAPURI;
    private  Uri mEventUri = Events.CONTENT_URI;


    /**
     * Delete operations queued by delete; nothing is removed from the provider until doApplyBatch
     * runs.
     */
    private ArrayList<ContentProviderOperation> mOperations = null;

    /**
     * Calendar that insertEvent assigns to every new event; resolved once in the constructor.
     */
    private int mCalendarId = 0;

    
    /**
     * mAccount and mContext are inherited and set by super, so the URI decoration below must come
     * after that call.
     */
    public SPlannerEventBuilder(ContentProviderClient provider, Account account, Context context) {
        super(provider, account, context);        
        mOperations = new ArrayList<ContentProviderOperation>();
        mExtendedPropertiesUri = UriTool.addCallerIsSyncAdapterParameter(mExtendedPropertiesUri,
                CalendarContract.CALLER_IS_SYNCADAPTER);
        mExtendedPropertiesUri = addAccountParameter(mExtendedPropertiesUri, mAccount);

        mReminderUri = UriTool.addCallerIsSyncAdapterParameter(mReminderUri, CalendarContract.CALLER_IS_SYNCADAPTER);
        mReminderUri = addAccountParameter(mReminderUri, mAccount);

        mMapUri = UriTool.addCallerIsSyncAdapterParameter(mMapUri, CalendarContract.CALLER_IS_SYNCADAPTER);
        mMapUri = addAccountParameter(mMapUri, mAccount);

        mEventUri = UriTool.addCallerIsSyncAdapterParameter(mEventUri, CalendarContract.CALLER_IS_SYNCADAPTER);
        mEventUri = addAccountParameter(mEventUri, mAccount);

        // SyncAccountManager supplies the calendar id for this account and context.
        mCalendarId = SyncAccountManager.addSamsungCalendar(mAccount, mContext);
    }
    
    
    
    /**
     * Converts the current cursor row with EVENT_COLUMNS and stores it under EVENT; on a
     * JSONException the section is left out, and the finally block resets the column list either
     * way.
     */
    private void parseEvent(Cursor eventCursor, JSONObject event, Long rowId) {
        mJsonParser.setColumsList(EVENT_COLUMNS);
        try {
            JSONObject eventObj = mJsonParser.toJSON(eventCursor);
            event.put(EVENT, eventObj);
        } catch (JSONException e) {
            LOG.e(TAG, "parse():Exception in parsing" + e.getMessage());
            return;
        } finally {
            mJsonParser.setColumsList(null);
        }
    }

    /**
     * Runs only when the event row has HAS_ALARM set to 1. Each reminder row whose event_id equals
     * rowId becomes one JSON object, and rows that convert to an empty object are skipped; for
     * example, an event with two reminders gives a REMINDERS array of two objects. If the query
     * throws, only a log line is left and REMINDERS is omitted.
     */
    private void parseReminder(Cursor eventCursor, JSONObject event, Long rowId) {
        // The event cursor must contain the HAS_ALARM column and be positioned on the row being
        // parsed.
        if (eventCursor.getInt(eventCursor.getColumnIndex(Events.HAS_ALARM)) == 1) {
            JSONArray remainders = new JSONArray();
            String[] selectionArgs = new String[] { Long.toString(rowId) };
            Cursor cursor = null;
            try {
                cursor = mProvider.query(Reminders.CONTENT_URI, REMINDER_COLUMNS, "event_id= ?", selectionArgs,
                        null);
            } catch (RemoteException e) {
                LOG.e(TAG, "getReminders: " + e.getMessage());
            }
            if (cursor != null) {
                JSONObject reminderObj;
                mJsonParser.setColumsList(REMINDER_COLUMNS);
                try {
                    while (cursor.moveToNext()) {
                        reminderObj = mJsonParser.toJSON(cursor);
                        if (reminderObj.length() == 0) {
                            LOG.i(TAG, "GetReminders: Unable to parse ");
                        } else {
                            remainders.put(reminderObj);
                        }
                    }
                    // The array is created above, so an empty REMINDERS array is still written
                    // when the query returns no rows.
                    if (remainders != null) {
                        event.put(REMINDERS, remainders);
                    }
                } catch (JSONException e) {
                    LOG.e(TAG, "getReminders: Unable to parse: " + e.getMessage());
                } finally {
                    // Closing in finally releases the cursor even when building the JSON fails.
                    cursor.close();
                }
            }
        }
    }

    /**
     * Same pattern as parseReminder, gated on HAS_EXTENDED_PROPERTIES being 1 and writing
     * name/value objects under EXTRAPROPERTIES.
     */
    private void parseExtendedProperties(Cursor eventCursor, JSONObject event, Long rowId) {        
        if (eventCursor.getInt(eventCursor.getColumnIndex(Events.HAS_EXTENDED_PROPERTIES)) == 1) {
            JSONArray extraProperties = new JSONArray();
            String[] selectionArgs = new String[] { Long.toString(rowId) };
            Cursor cursor = null;
            try {
                cursor = mProvider.query(ExtendedProperties.CONTENT_URI, EXTENDED_PROPERTIES_COLUMNS,
                        "event_id= ?", selectionArgs, null);
            } catch (RemoteException e) {
                LOG.e(TAG, "getExtendedProperties: " + e.getMessage());
            }
            if (cursor != null) {
                JSONObject extra;
                mJsonParser.setColumsList(EXTENDED_PROPERTIES_COLUMNS);
                try {
                    while (cursor.moveToNext()) {
                        extra = mJsonParser.toJSON(cursor);
                        if (extra.length() == 0) {
                            LOG.i(TAG, "getExtendedProperties: Unable to parse: ");
                        } else {
                            extraProperties.put(extra);
                        }
                    }
                    if (extraProperties != null) {
                        event.put(EXTRAPROPERTIES, extraProperties);
                    }
                } catch (JSONException e) {
                    LOG.e(TAG, "getExtendedProperties: Unable to parse: " + e.getMessage());
                } finally {
                    cursor.close();
                }
            }
        }                                   
    }

    /**
     * Unlike reminders and extended properties, this lookup is not gated by any flag on the event
     * row. Only the first map row for the event is used, and MAP is written only when that row
     * converts to a non-empty object.
     */
    private void parseMap(Cursor eventCursor, JSONObject event, Long rowId) {
        String[] selectionArgs = new String[] { Long.toString(rowId) };
        Cursor cursor = null;
        try {
            cursor = mProvider.query(MAPURI, MAP_COLUMNS, "event_id = ?", selectionArgs, null);
        } catch (RemoteException e) {
            LOG.e(TAG, "getExtendedProperties: " + e.getMessage());
        }
        if (cursor != null) {
            JSONObject map;
            mJsonParser.setColumsList(MAP_COLUMNS);
            try {
                if (cursor.moveToFirst()) {
                    map = mJsonParser.toJSON(cursor);
                    if (map.length() == 0) {
                        LOG.i(TAG, "MAP: Unable to parse: ");
                    } else if (map != null) {
                        event.put(MAP, map); 
                    }
                }
            } catch (JSONException e) {
                LOG.e(TAG, "MAP: Unable to parse: " + e.getMessage());
            } finally {
                cursor.close();
            }
        }

    }
    
    
    /**
     * Returns null for a null cursor, otherwise the JSON text; the cursor must sit on the row
     * whose _id is aRowId. Each section is built independently, so a failure in one section only
     * omits that section.
     */
    @Override
    public String parse(Cursor aEventCursor, long aRowId, String aKey) {
        JSONObject event = new JSONObject();
        
        if (aEventCursor == null) {
            return null;
        } 
        
        // EVENT is built first from the current row; the later sections run their own queries by
        // aRowId.
        parseEvent(aEventCursor, event, aRowId);
        parseReminder(aEventCursor, event, aRowId);
        parseExtendedProperties(aEventCursor, event, aRowId);
        parseMap(aEventCursor, event, aRowId);
        
        return event.toString();        
    }
    
    
    /**
     * Appends the account name and type as query parameters, scoping provider calls to this
     * builder's account.
     */
    private static Uri addAccountParameter(Uri aUri, Account aAccount) {
        Uri newUri = UriTool.addQeuryParameter(aUri, Calendars.ACCOUNT_NAME, aAccount.name);
        return UriTool.addQeuryParameter(newUri, Calendars.ACCOUNT_TYPE, aAccount.type);
    }
    
    /**
     * Replaces an existing event row, identified by aRowId, with the content of aJson, then
     * rebuilds its child rows. Returns false when the JSON cannot be read, the EVENT section is
     * missing or empty, the provider throws, or no row matches; problems with child rows do not
     * change a true result.
     */
    @Override
    public boolean update(String aJson, long aUpdatedTime, long aRowId, String aKey) {
        JSONObject jsonObj = null;
        // Parsing the data to be updated.
        try {
            // aJson must hold a JSON object at top level.
            jsonObj = (JSONObject) new JSONTokener(aJson).nextValue();
        } catch (JSONException e) {
            LOG.e(TAG, "updateEvent(): " + e.getMessage());
            return false;
        }

        mJsonParser.setColumsList(EVENT_COLUMNS);
        ContentValues event = null;
        try {
            // A missing EVENT key raises JSONException here, which leads to returning false.
            event = mJsonParser.fromJSON(jsonObj.getJSONObject(EVENT));
            mJsonParser.setColumsList(null);
            if (event == null) {
                LOG.i(TAG, "UpdateEvent: unable to parse;");
                return false;
            }
            // ORIGINAL_ID is a local row id, so a value from the JSON is not written; the row's
            // existing ORIGINAL_ID is kept.
            if (event.containsKey(Events.ORIGINAL_ID)) {
                event.remove(Events.ORIGINAL_ID);                
            }
            // Attendee status and calendar are not taken from the JSON, so an update never moves
            // the event to another calendar.
            event.remove(Events.SELF_ATTENDEE_STATUS);
            event.remove(Events.CALENDAR_ID);                       
            // SYNC_DATA5 stores the sync timestamp supplied by the caller.
            event.put(Events.SYNC_DATA5, aUpdatedTime);
        } catch (JSONException e) {
            e.printStackTrace();
            LOG.e(TAG, "updateEvent(): unable to parse;");
            return false;
        }
        // Preparing the Uri
        Uri eventUri = UriTool.addCallerIsSyncAdapterParameter(Events.CONTENT_URI, CalendarContract.CALLER_IS_SYNCADAPTER);
        eventUri = addAccountParameter(eventUri, mAccount);
        int updateStatus = 0;
        String[] selectionargs = new String[] { Long.toString(aRowId) };

        try {
            // Zero affected rows means no event has this _id, and update reports failure.
            updateStatus = mProvider.update(eventUri, event, "_id = ? ", selectionargs);
            if (updateStatus == 0) {
                return false;
            }
        } catch (RemoteException e) {
            LOG.e(TAG, "updateEvent():" + e.getMessage());
            return false;
        }
        // A failed delete is only logged, and the child rows from the JSON are inserted anyway,
        // alongside any old rows that remain.
        try {
            deleteExtras(aRowId);
        } catch (RemoteException e) {
            e.printStackTrace();
            LOG.e(TAG, "updateEvent(): Unable to delete extra :" + e.getMessage());
        }
        // Child rows are written only after the event row is updated, using the same local id.
        insertExtras(aRowId, jsonObj); 
        return true;
    }

    /**
     * Removes every child row of the event: the first map row found, then all reminders and
     * extended properties with this event_id. A RemoteException from any step propagates and skips
     * the steps after it.
     */
    private void deleteExtras(long aRowId) throws RemoteException {
        String[] selectionArgs = new String[] { Long.toString(aRowId) };
        Cursor cursor = mProvider.query(mMapUri, null, "event_id = ?", selectionArgs, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) { 
                // Map rows are deleted by their own _id, appended to mMapUri.
                long map_id = cursor.getLong(cursor.getColumnIndex("_id"));
                Uri map = ContentUris.withAppendedId(mMapUri, map_id);
                mProvider.delete(map, null, null);
            }
            cursor.close();
        }        
        String[] selectionargs = new String[] { Long.toString(aRowId) };
        mProvider.delete(mReminderUri, "event_id = ?", selectionargs);
        mProvider.delete(mExtendedPropertiesUri, "event_id = ?", selectionargs);
    }
    
    /**
     * Creates a new event from aJson under the record key aKey, then adds its child rows. Returns
     * false when the JSON cannot be read or insertEvent fails; otherwise the result of
     * insertExtras or true.
     */
    @Override
    public boolean insert(String aJson, String aKey, long aUpdatedTime) {
        JSONObject jsonObj = null;
        try {
            jsonObj = (JSONObject) new JSONTokener(aJson).nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        Uri eventUri = insertEvent(jsonObj, aKey, aUpdatedTime);
        if (eventUri == null) {
            return false;
        } else {
            // The new event's id is the last path segment of the returned URI; child rows are
            // written only for a positive id.
            long eventId = ContentUris.parseId(eventUri);
            if (eventId > 0) {
                return insertExtras(eventId, jsonObj);
            } 
        }
        return true;
    }       
    
    /**
     * Builds the event's values from the EVENT section and inserts the row, returning its URI or
     * null on any failure. A recurrence exception carries ORIGINAL_SYNC_ID, and its local
     * ORIGINAL_ID is found by looking up the event with that _sync_id: if the event with _sync_id
     * "k1" has _id 42, ORIGINAL_ID becomes 42, and if none exists it becomes -1.
     */
    private Uri insertEvent(JSONObject jsonObj, String aKey, long aUpdatedTime) {
        mJsonParser.setColumsList(EVENT_COLUMNS);
        ContentValues event = null;
        try {
            event = mJsonParser.fromJSON(jsonObj.getJSONObject(EVENT));
        } catch (JSONException e) {
            e.printStackTrace();
            LOG.e(TAG, "insert: unable to parse;");
            return null;
        }
        mJsonParser.setColumsList(null);        
        // An EVENT section that yields no known columns aborts the insert.
        if (event.size() == 0) {
            LOG.i(TAG, "insert: unable to parse;");
            return null;
        }
        if (event.containsKey(Events.ORIGINAL_SYNC_ID)) {
            long originalId = -1;
            Cursor cursorOriginalID;
            try {
                cursorOriginalID = mProvider.query(mEventUri, new String[] { Events._ID }, "_sync_id = ? ",
                        new String[] { event.getAsString(Events.ORIGINAL_SYNC_ID) }, null);
            } catch (RemoteException e) {
                e.printStackTrace();
                LOG.i(TAG, "insert: unable to query");
                return null;
            }
            // Only the first matching row is used when several events share the sync id.
            if (cursorOriginalID != null) {
                if (cursorOriginalID.moveToFirst()) {
                    originalId = cursorOriginalID.getLong(0);
                }
                cursorOriginalID.close();
            }            
            event.put(Events.ORIGINAL_ID, originalId);
        }
        // The record key always replaces any _SYNC_ID from the JSON, so later lookups by sync id
        // find this row.
        event.put(Events._SYNC_ID, aKey);
        event.put(Events.SYNC_DATA5, aUpdatedTime);
        // Every inserted event goes to the calendar resolved in the constructor, whatever
        // CALENDAR_ID the JSON carries.
        event.put(Events.CALENDAR_ID, mCalendarId);
        
        Uri eventUri = null;
        try {
            eventUri = mProvider.insert(mEventUri, event);
        } catch (RemoteException e) {
            LOG.e(TAG, "insertEvent:" + e.getMessage());
            return null;
        }
        return eventUri;
    }

    /**
     * Inserts one extended-property row per EXTRAPROPERTIES element, each linked to aEventId. An
     * element that converts to null is skipped, and a RemoteException affects only that element. A
     * JSONException stops the remaining elements, while rows already inserted stay.
     */
    private void insertExtendedProperties(long aEventId, JSONObject aJsonObj) {
        if (aJsonObj.has(EXTRAPROPERTIES)) {
            JSONArray extraProperties = null;
            JSONObject extra = null;
            int extraCount = 0;
            ContentValues value = new ContentValues();;
            try {
                extraProperties = aJsonObj.getJSONArray(EXTRAPROPERTIES);
                extraCount = extraProperties.length();
                mJsonParser.setColumsList(EXTENDED_PROPERTIES_COLUMNS);
                for (int i = 0; i < extraCount; i++) {
                    extra = extraProperties.getJSONObject(i);
                    value.clear();
                    value = mJsonParser.fromJSON(extra);                    
                    if (value == null) {
                        LOG.i(TAG, "insertExtProperties: unable to parse;");
                    } else {
                        value.put(ExtendedProperties.EVENT_ID, aEventId);
                        Uri uri = null;
                        try {
                            uri = mProvider.insert(mExtendedPropertiesUri, value);
                            if (uri == null) {
                                LOG.i(TAG, "insertExtProperties: unable to insert Extra properties");
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }


                    }
                }
                mJsonParser.setColumsList(null);
            } catch (JSONException e) {
                e.printStackTrace();
                LOG.e(TAG, "insertExtras: Unable to insert ");
            }
        }
    }

    /**
     * Inserts one reminder row per REMINDERS element, each linked to aEventId; elements that
     * convert to no values are skipped. A JSON or provider error stops the loop and returns false,
     * and reminders inserted before it stay. Returns true when REMINDERS is absent.
     */
    private boolean insertReminders(long aEventId, JSONObject aJsonObj) {
        if (aJsonObj.has(REMINDERS)) {
            JSONArray remainders = null;
            JSONObject reminder = null;
            int reminderCount = 0;
            try {
                remainders = aJsonObj.getJSONArray(REMINDERS);
            } catch (JSONException e) {
                LOG.e(TAG, "insertReminders:" + e.getMessage());
                return false;
            }
            reminderCount = remainders.length();
            ContentValues value = null;
            Uri uri = null;
            mJsonParser.setColumsList(REMINDER_COLUMNS);
            for (int i = 0; i < reminderCount; i++) {
                try {
                    reminder = remainders.getJSONObject(i);
                    value = mJsonParser.fromJSON(reminder);
                } catch (JSONException e) {
                    LOG.e(TAG, "insertReminders:" + e.getMessage());
                    return false;
                }
                // A provider insert that returns a null URI is only logged and does not stop the
                // loop.
                if (value.size() == 0) {
                    LOG.i(TAG, "insertReminders: Empty value.");
                } else {
                    value.put(Reminders.EVENT_ID, aEventId);

                    try {
                        uri = mProvider.insert(mReminderUri, value);
                    } catch (RemoteException e) {
                        LOG.e(TAG, "insertReminders:" + e.getMessage());
                        return false;
                    }
                    if (uri == null) {
                        LOG.i(TAG, "reminderValue: Unable to insert Reminder");
                    }

                }
            }
            mJsonParser.setColumsList(null);
        }
        return true;
    }

    /**
     * Writes at most one map row for aEventId from the MAP object. Returns false on a JSON or
     * provider error, and true when MAP is absent or holds no map text, in which case nothing is
     * inserted.
     */
    private boolean insertMap(long aEventId, JSONObject aJsonObj) {
        if (aJsonObj.has(MAP)) {
            byte[] data = null;
            String dataString = null;
            JSONObject address = null;
            ContentValues value = new ContentValues();
            Uri uri = null;

            try {
                address = aJsonObj.getJSONObject(MAP);
            } catch (JSONException e) {
                LOG.e(TAG, "insertMap:" + e.getMessage());
                return false;
            }
            mJsonParser.setColumsList(MAP_COLUMNS);
            try {
                value = mJsonParser.fromJSON(address);
            } catch (JSONException e) {
                LOG.e(TAG, "insertMap:" + e.getMessage());
                return false;
            }
            mJsonParser.setColumsList(null);
           
            dataString = value.getAsString(MAP_COLUMNS[0]);
            if (dataString != null) {
                // The map text is decoded from Base64 with DEFAULT flags, and the bytes replace
                // the string under the same key, so the provider receives binary data.
                data = Base64.decode(dataString, Base64.DEFAULT);
                value.put("map", data);
                value.put("event_id", aEventId);
                try {
                    uri = mProvider.insert(mMapUri, value);
                    if (uri == null) {
                        LOG.i(TAG, "insertMaps: unable to insert map");
                    }
                } catch (RemoteException e) {
                    LOG.e(TAG, "insertMap:" + e.getMessage());
                    return false;
                }
            }               
        }
        return true;
    }

    /**
     * Writes extended properties, reminders and the map in that order. Their own results are not
     * checked, so this always returns true, and a failure in one part does not stop the next.
     */
    private boolean insertExtras(long aEventId, JSONObject aJsonObj) {        
        insertExtendedProperties(aEventId, aJsonObj);    
        insertReminders(aEventId, aJsonObj);    
        insertMap(aEventId, aJsonObj);

        return true;
    }
    
    /**
     * Only queues the delete; the row is removed when doApplyBatch submits the batch. The URI
     * addresses the event by aRowId with the sync-adapter flag set to "true" and the account
     * parameters.
     */
    @Override
    public void delete(Uri aUri, long aRowId, String aClientId, String aKey) throws RemoteException {
        Uri calUri = ContentUris.withAppendedId(Events.CONTENT_URI, aRowId).buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, mAccount.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, mAccount.type).build();
        mOperations.add(ContentProviderOperation.newDelete(calUri).build());
        
    }
    
    /**
     * Hands every queued delete to the inherited batch method and returns its result.
     */
    @Override
    public boolean doApplyBatch() {       
        return doApplyBatch(mOperations);                
    }      

}
