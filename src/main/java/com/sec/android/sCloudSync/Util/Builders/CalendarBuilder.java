/*
 * Converts calendar events between the Android calendar provider and a JSON text form used for
 * sync, in both directions. The constructor finds or creates the account's calendar row, and that
 * id is put into CALENDAR_ID of every inserted event. parse reads the event row from the caller's
 * cursor and adds reminders, extended properties and the map row, each queried by event id. insert
 * and update write the EVENT object as the event row and then rebuild the child rows through
 * insertExtras, with update deleting the old ones first. Deletes are only queued in mOperations,
 * can be withdrawn by removeFromDeleteList, and are sent in batches by executeOperations.
 */
package com.sec.android.sCloudSync.Util.Builders;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Reminders;
import android.util.Base64;

import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.UtilConstants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CalendarBuilder extends AbstractBuilder {
	final static String TAG = "CalendarBuilder";
	/**
	 * Keys of the top-level JSON object that parse writes and insert and update read: EVENT holds
	 * the event row, REMINDERS and EXTRAPROPERTIES hold arrays of child rows, and MAP holds the
	 * single map row.
	 */
	final static String EVENT = "EVENT";
	final static String REMINDERS = "REMINDERS";
	final static String EXTRAPROPERTIES = "EXTRAPROPERTIES";
	final static String MAP = "MAP";

	/**
	 * Provider path for the per-event map rows, which are queried, deleted and written through an
	 * event_id column; it is not a constant of CalendarContract.
	 */
	static final Uri MAPURI = Uri.parse("content://com.android.calendar/maps");

	/**
	 * Column list handed to the shared parser when converting between the event row and the EVENT
	 * object; the last three are plain column names rather than CalendarContract constants.
	 */
	static final String[] eventsColumns = {
			Events.TITLE, Events.EVENT_LOCATION, Events.DESCRIPTION,
			Events.STATUS, Events.EVENT_COLOR, Events.EVENT_COLOR_KEY,
			Events.SELF_ATTENDEE_STATUS,

			/* time fields */
			Events.DTSTART, Events.DTEND, Events.EVENT_TIMEZONE,
			Events.EVENT_END_TIMEZONE, Events.DURATION, Events.ALL_DAY,
			Events.ACCESS_LEVEL, Events.AVAILABILITY, Events.HAS_ALARM,

			/* recurrence rule fields */
			Events.HAS_EXTENDED_PROPERTIES, Events.RRULE, Events.RDATE,
			Events.EXRULE, Events.EXDATE, Events.ORIGINAL_SYNC_ID,
			Events.ORIGINAL_ID, Events.ORIGINAL_INSTANCE_TIME,
			Events.ORIGINAL_ALL_DAY, Events.LAST_DATE,
			Events.HAS_ATTENDEE_DATA, Events.CALENDAR_ID,

			Events.GUESTS_CAN_INVITE_OTHERS, Events.GUESTS_CAN_MODIFY,
			Events.GUESTS_CAN_SEE_GUESTS, Events.ORGANIZER,
			Events._SYNC_ID, "latitude", "longitude",
			"availabilityStatus" };

	/**
	 * A reminder entry carries only method and minutes; insertExtras adds the event id from the
	 * target row.
	 */
	static final String[] reminderColumns = { Reminders.METHOD, Reminders.MINUTES };

	static final String[] extendedPropertiesColumns = { ExtendedProperties.NAME, ExtendedProperties.VALUE };
	/**
	 * Single column of the map row; insertExtras reads it as a Base64 string and stores the
	 * decoded bytes under the same name.
	 */
	static final String[] mapColumns = { "map" };

	// List of operation applied per-batch
	ArrayList<ContentProviderOperation> mOperations = null;
	/**
	 * Calendar row id for this account, set once by the constructor; it is 0 when both the lookup
	 * and the creation fail.
	 */
	int mCalendarId;

	/*******************************************************
	 * Constructor
	 *******************************************************/
	public CalendarBuilder(ContentProviderClient provider, Account account, Context context) {
		super(provider, account, context);

		mOperations = new ArrayList<ContentProviderOperation>();
		// Must run after super has set mProvider and mAccount, because both the lookup and the
		// insert use them.
		getOrCreateCalendarId();
	}

	/*
	 * This will return the calendar id of the samsung calendar. If there is none it
	 * will create one.
	 */
	private void getOrCreateCalendarId() {

		Cursor cr = null;
		final String[] proj = new String[] { Calendars._ID };
		// Matches calendars by a fixed account type written into the SQL and by the account name,
		// which is the only bound argument.
		final String sel = "account_type ='com.osp.app.signin' AND account_name=?";
		final String[] selArgs = new String[] { mAccount.name };

		// Query and check for samsung calendar account in the calendar
		try {
			// On a RemoteException cr stays null, and the code below falls through to creating a
			// new calendar.
			cr = mProvider.query(Calendars.CONTENT_URI, proj, sel, selArgs, null);
		} catch (RemoteException e) {
			LOG.e(TAG, "getOrCreateCalendarId(): caught remote exception " + e.getMessage());
			e.printStackTrace();
		}

		/* If Calendar of the account exists then use it else create one and the use it */
		if (cr != null && cr.getCount() >= 1) {
			cr.moveToFirst();
			mCalendarId = cr.getInt(0);
		} else {
			// The result may be 0 here, and insert would then stamp events with calendar id 0.
			mCalendarId = insertSamsungCalendar();
		}

		if (cr != null) {
			cr.close();
		}
	}

	/**
	 * This will take the account name and the type general account.
	 * 
	 * @return The id of the calendar created, or 0 if it could not be created.
	 */
	private int insertSamsungCalendar() {
		// Add the account...the sync id of the calendar is hard coded as 1.

		int calendar_id = 0;
		final ContentValues contentvalues = new ContentValues();
		contentvalues.put(Calendars.ACCOUNT_NAME, mAccount.name);
		contentvalues.put(Calendars.ACCOUNT_TYPE, mAccount.type);
		contentvalues.put(Calendars._SYNC_ID, "1");
		contentvalues.put(Calendars.NAME, UtilConstants.CALENDAR_NAME);
		contentvalues.put(Calendars.CALENDAR_DISPLAY_NAME, UtilConstants.CALENDAR_DISPLAY);

		contentvalues.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);// 700
		contentvalues.put(Calendars.VISIBLE, 1);
		contentvalues.put(Calendars.SYNC_EVENTS, 1);
		// Colour of the new calendar, packed by Color.rgb into an opaque ARGB int.
		contentvalues.put(Calendars.CALENDAR_COLOR, Color.rgb(4, 181, 255));
		contentvalues.put(Calendars.OWNER_ACCOUNT, mAccount.name);

		// The calendar is inserted through the sync-adapter form of the URI with the account name
		// and type; every write URI in this class carries the same three query parameters.
		final Uri calendarUri = Uri.parse(Calendars.CONTENT_URI.toString()).buildUpon()
								.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
								.appendQueryParameter(Calendars.ACCOUNT_NAME, mAccount.name)
								.appendQueryParameter(Calendars.ACCOUNT_TYPE, mAccount.type).build();
		Uri calendar_uri;
		try {
			calendar_uri = mProvider.insert(calendarUri, contentvalues);
			if (calendar_uri != null) {
				// parseId reads the trailing numeric segment of the returned URI, and the long id
				// is narrowed to int.
				calendar_id = (int) ContentUris.parseId(calendar_uri);
			}

		} catch (Exception e) {
			LOG.e(TAG, "Exception in inserting Account Information in Calendar");
			e.printStackTrace();
		}
		return calendar_id;
	}

	/**
	 * Builds one JSON string for the event at the cursor's current row: EVENT from eventsColumns,
	 * REMINDERS only when HAS_ALARM is 1, EXTRAPROPERTIES only when HAS_EXTENDED_PROPERTIES is 1,
	 * and MAP whenever a map row exists. rowId must be the event's _id, since every child query
	 * filters on it. It returns null only for a null cursor; a failed child query or a JSON error
	 * just leaves that key out of the result.
	 */
	@Override
	public String parse(Cursor calDetailCursor, final Long rowId) {
		JSONObject jsonObjects = null;
		JSONObject events = new JSONObject();

		if (calDetailCursor == null)
			return null;

		// The parser's column list is shared state, so it is set before each conversion and reset
		// afterwards.
		mJsonParser.setColumsList(eventsColumns);

		try {
			jsonObjects = mJsonParser.toJSON(calDetailCursor);
			events.put(EVENT, jsonObjects);
		} catch (JSONException e) {
			LOG.e(TAG, "parse():Exception in parsing" + e.getMessage());
		} finally {
			// Reset in finally so that a later conversion never runs with the event columns.
			mJsonParser.setColumsList(null);
		}

		// if the event has alarms, add its reminders
		if (calDetailCursor.getInt(calDetailCursor.getColumnIndex(Events.HAS_ALARM)) == 1) {
			JSONArray reminderArray = new JSONArray();

			final String whereEntry = Reminders.EVENT_ID + "= ?";
			final String argsEntry[] = { Long.toString(rowId) };

			Cursor remCursor = null;
			try {
				// A RemoteException leaves remCursor null, and the event is then sent without a
				// REMINDERS key.
				remCursor = mProvider.query(Reminders.CONTENT_URI, reminderColumns, whereEntry, argsEntry, null);
			} catch (RemoteException e) {
				LOG.e(TAG, "getReminders: " + e.getMessage());
			}

			if (remCursor != null) {

				mJsonParser.setColumsList(reminderColumns);

				try {
					/* loop through multiple reminders if there is more than one */
					while (remCursor.moveToNext()) {
						JSONObject reminderObj = mJsonParser.toJSON(remCursor);
						// A reminder that converts to an empty object is logged and left out of
						// the array.
						if (reminderObj.length() == 0) {
							LOG.i(TAG, "GetReminders: Unable to parse ");
							continue;
						}
						reminderArray.put(reminderObj);
					}
					if (reminderArray != null)
						events.put(REMINDERS, reminderArray);
				} catch (JSONException e) {
					LOG.e(TAG, "getReminders: Unable to parse: " + e.getMessage());
				} finally {
					remCursor.close();
				}
			}
		}


		if (calDetailCursor.getInt(calDetailCursor.getColumnIndex(Events.HAS_EXTENDED_PROPERTIES)) == 1) {
			JSONArray extraArray = new JSONArray();

			final String whereEntry = ExtendedProperties.EVENT_ID + "= ?";
			final String argsEntry[] = { Long.toString(rowId) };

			Cursor extCursor = null;
			try {
				extCursor = mProvider.query(ExtendedProperties.CONTENT_URI, extendedPropertiesColumns,
						whereEntry, argsEntry, null);
			} catch (RemoteException e) {
				LOG.e(TAG, "getExtendedProperties: " + e.getMessage());
			}

			if (extCursor != null) {
				mJsonParser.setColumsList(extendedPropertiesColumns);
				try {
					/* loop through multiple extended properties if there is more than one */
					while (extCursor.moveToNext()) {
						JSONObject extObj = mJsonParser.toJSON(extCursor);
						if (extObj.length() == 0) {
							LOG.i(TAG, "getExtendedProperties: Unable to parse: ");
							continue;
						}
						extraArray.put(extObj);
					}
					if (extraArray != null)
						events.put(EXTRAPROPERTIES, extraArray);
				} catch (JSONException e) {
					LOG.e(TAG, "getExtendedProperties: Unable to parse: " + e.getMessage());
				} finally {
					extCursor.close();
				}
			}
		}

		// No flag on the event row marks a map, so the map table is queried for every event.
		final String whereEntry = "event_id" + " = ?";
		final String argsEntry[] = { Long.toString(rowId) };

		Cursor mapCursor = null;
		try {
			mapCursor = mProvider.query(MAPURI, mapColumns, whereEntry, argsEntry, null);
		} catch (RemoteException e) {
			LOG.e(TAG, "getExtendedProperties: " + e.getMessage());
		}

		if (mapCursor != null) {
			mJsonParser.setColumsList(mapColumns);
			try {
				// Only the first map row found for the event is sent.
				if (mapCursor.moveToFirst()) {
					JSONObject mapObj = mJsonParser.toJSON(mapCursor);
					if (mapObj.length() == 0) {
						LOG.i(TAG, "MAP: Unable to parse: ");
					} else if (mapObj != null) {
						events.put(MAP, mapObj);
					}
				}
			} catch (JSONException e) {
				LOG.e(TAG, "MAP: Unable to parse: " + e.getMessage());
			} finally {
				mapCursor.close();
			}
		}
		// Example: an event with alarms, two reminders and no map row gives an object holding
		// EVENT and a two-element REMINDERS array.
		return events.toString();
	}

	/**
	 * Replaces event row rowId with the EVENT object from data, then deletes its map, reminder and
	 * extended-property rows and re-inserts them from data. It returns false on a JSON syntax
	 * error, a missing or unconvertible EVENT, a RemoteException, or when no row matched; after a
	 * successful row update the result is that of insertExtras.
	 */
	@Override
	public boolean update(String data, final long modifiedTime, final long rowId, String key) {
		JSONObject jobj = null;
		try {
			jobj = (JSONObject) new JSONTokener(data).nextValue();
		} catch (JSONException e1) {
			e1.printStackTrace();
			LOG.e(TAG, "updateEvent(): " + e1.getMessage());
			return false;
		}

		ContentValues updateCalEvent = new ContentValues();
		mJsonParser.setColumsList(eventsColumns);
		try {
			// A missing EVENT key makes getJSONObject throw, which is caught below and returns
			// false.
			updateCalEvent = mJsonParser.fromJSON(jobj.getJSONObject(EVENT));
			mJsonParser.setColumsList(null);
			if (updateCalEvent == null) {
				LOG.i(TAG, "UpdateEvent: unable to parse;");
				return false;
			}
			// ORIGINAL_ID, SELF_ATTENDEE_STATUS and CALENDAR_ID from the JSON are dropped, so the
			// existing row keeps its own values for these columns.
			if (updateCalEvent.containsKey(Events.ORIGINAL_ID))
				updateCalEvent.remove(Events.ORIGINAL_ID);

			updateCalEvent.remove(Events.SELF_ATTENDEE_STATUS);
			updateCalEvent.remove(Events.CALENDAR_ID);

			// The modification time is kept in sync_data5, on update as on insert.
			updateCalEvent.put("sync_data5", modifiedTime);

		} catch (JSONException e) {
			LOG.e(TAG, "updateEvent(): unable to parse;");
			return false;
		}

		final Uri cpUri = Uri
				.parse(Events.CONTENT_URI.toString())
				.buildUpon()
				.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, mAccount.name)
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, mAccount.type)
				.build();

		try {

			// result counts the updated rows; 0 means no event has _id rowId, and the child rows
			// are then left as they were.
			int result = mProvider.update(cpUri, updateCalEvent, Events._ID + " = ? ", new String[] { Long.toString(rowId) });
			if (result == 0)
				return false;

		} catch (RemoteException e) {
			LOG.e(TAG, "updateEvent():" + e.getMessage());
			return false;
		}

		// A failure while deleting the old child rows is only logged, and the new ones are still
		// inserted.
		try {
			deleteExtras(rowId);
		} catch (RemoteException e) {
			e.printStackTrace();
			LOG.e(TAG, "updateEvent(): Unable to delete extra :" + e.getMessage());
		}

		return insertExtras(rowId, jobj);
	}


	/**
	 * Removes the map row, reminders and extended properties of event rowId, using one event_id
	 * selection for all three tables. Only the first map row found is deleted, by its _id, while
	 * reminders and extended properties are deleted in bulk. A RemoteException is thrown to the
	 * caller and stops the remaining deletes.
	 */
	private void deleteExtras(final long rowId) throws RemoteException {
		final String whereEntry = ExtendedProperties.EVENT_ID + " = ?";
		final String argsEntry[] = { Long.toString(rowId) };

		Uri cpUri = Uri
				.parse(ExtendedProperties.CONTENT_URI.toString())
				.buildUpon()
				.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, mAccount.name)
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, mAccount.type).build();

		Uri reminderUri = Uri
				.parse(Reminders.CONTENT_URI.toString())
				.buildUpon()
				.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, mAccount.name)
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, mAccount.type).build();

		Uri mapUri = Uri
				.parse(MAPURI.toString())
				.buildUpon()
				.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, mAccount.name)
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, mAccount.type).build();

		// A null projection returns all columns, so the _id column needed for the delete below is
		// present.
		Cursor mapCursor = mProvider.query(mapUri, null, whereEntry, argsEntry, null);

		if (mapCursor != null) {
			if (mapCursor.moveToFirst()) {
				int ev_idx = mapCursor.getColumnIndex("_id");

				long idValue = mapCursor.getLong(ev_idx);
				Uri mapDeleteUri = ContentUris.withAppendedId(mapUri, idValue);

				mProvider.delete(mapDeleteUri, null, null);

			}
			mapCursor.close();
		}

		mProvider.delete(reminderUri, whereEntry, argsEntry);
		mProvider.delete(cpUri, whereEntry, argsEntry);
	}

	/**
	 * Inserts a new event from data into this account's calendar with the given sync id and
	 * modification time, then adds its child rows. It returns false on a JSON syntax error, a
	 * missing or unconvertible EVENT, a RemoteException, or a null URI from the insert.
	 */
	@Override
	public boolean insert(String data, String sync_id, long modifiedTime) {
		JSONObject jobj = null;
		try {
			jobj = (JSONObject) new JSONTokener(data).nextValue();
		} catch (JSONException e1) {
			e1.printStackTrace();
			LOG.e(TAG, "insertEvent(): " + e1.getMessage());
			return false;
		}

		ContentValues newCalEvent = new ContentValues();
		mJsonParser.setColumsList(eventsColumns);
		try {
			newCalEvent = mJsonParser.fromJSON(jobj.getJSONObject(EVENT));

			mJsonParser.setColumsList(null);
			if (newCalEvent == null) {
				LOG.i(TAG, "insertEvent: unable to parse;");
				return false;
			}

			// ORIGINAL_SYNC_ID names the recurring event this one belongs to; its local _id is
			// looked up and stored as ORIGINAL_ID, which is -1 when no such event is found.
			if (newCalEvent.containsKey(Events.ORIGINAL_SYNC_ID)) {
				Long origId = findCorrectOriginalId(newCalEvent.getAsString(Events.ORIGINAL_SYNC_ID));
				newCalEvent.put(Events.ORIGINAL_ID, origId);
			}

			// Sync id, modification time and calendar id always come from this side, overriding
			// any values the EVENT object held for those columns.
			newCalEvent.put(Events._SYNC_ID, sync_id);

			newCalEvent.put("sync_data5", modifiedTime);

			newCalEvent.put(Events.CALENDAR_ID, mCalendarId);



		} catch (JSONException e) {
			LOG.e(TAG, "insertEvent: unable to parse;");
			return false;
		}

		final Uri cpUri = Uri
				.parse(Events.CONTENT_URI.toString())
				.buildUpon()
				.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, mAccount.name)
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, mAccount.type)
				.build();

		Uri newEventUri;
		try {

			newEventUri = mProvider.insert(cpUri, newCalEvent);
			if (newEventUri == null) {
				return false;

			}
		} catch (RemoteException e) {
			LOG.e(TAG, "insertEvent:" + e.getMessage());
			return false;
		}

		// When the parsed id is not positive, the child rows are skipped and the call still
		// reports true.
		long eventId = ContentUris.parseId(newEventUri);

		if (eventId > 0) {
			return insertExtras(eventId, jobj);
		}
		return true;
	}

	/**
	 * Looks up the local _id of the event whose _SYNC_ID equals sync_id, through the account's
	 * sync-adapter URI. It returns -1 when the query fails or nothing matches, and the first row's
	 * id when several match.
	 */
	private long findCorrectOriginalId(final String sync_id) {

		final Uri cpUri = Uri
				.parse(Events.CONTENT_URI.toString())
				.buildUpon()
				.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, mAccount.name)
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, mAccount.type)
				.build();


		final String queryColumns[] = { Events._ID };
		final String whereEntry = Events._SYNC_ID + " = ? ";
		final String argsEntry[] = { sync_id };

		Cursor cr = null;
		long origId = -1;

		try {
			cr = mProvider.query(cpUri, queryColumns, whereEntry, argsEntry, null);

		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if (cr != null) {
			if (cr.moveToFirst())
				origId = cr.getLong(0);
			cr.close();
		}

		return origId;
	}

	/**
	 * Inserts the EXTRAPROPERTIES, REMINDERS and MAP entries of jObj as child rows of event rowId,
	 * each section independent of the others. Entries that fail to convert or insert are logged
	 * and skipped, and every path returns true, so a true result from insert or update does not
	 * mean that each child row was written.
	 */
	private boolean insertExtras(final long rowId, JSONObject jObj) {

		if (jObj.has(EXTRAPROPERTIES)) { // Add extended properties if they exist

			ContentValues cvarray = new ContentValues();
			Uri cpUri = Uri
					.parse(ExtendedProperties.CONTENT_URI.toString())
					.buildUpon()
					.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
					.appendQueryParameter(Calendars.ACCOUNT_NAME, mAccount.name)
					.appendQueryParameter(Calendars.ACCOUNT_TYPE, mAccount.type)
					.build();

			try {
				JSONArray extArray = jObj.getJSONArray(EXTRAPROPERTIES);
				int count = extArray.length();

				mJsonParser.setColumsList(extendedPropertiesColumns);

				for (int i = 0; i < count; i++) {
					JSONObject extprop = extArray.optJSONObject(i);
					if (extprop == null) {
						LOG.i(TAG, "insertExtProperties: unable to parse;");
						continue;
					}
					cvarray.clear();

					cvarray = mJsonParser.fromJSON(extprop);
					if (cvarray == null) {
						LOG.i(TAG, "insertExtProperties: unable to parse;");
						continue;
					}

					// The event id always comes from rowId, so each row is linked to the event
					// just written.
					cvarray.put(ExtendedProperties.EVENT_ID, rowId);

					// A RemoteException on one row is printed, and the loop moves on to the next
					// entry.
					try {

						Uri uri = mProvider.insert(cpUri, cvarray);
						if (uri == null) {
							LOG.i(TAG, "insertExtProperties: unable to insert Extra properties");
							continue;
						}

					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				mJsonParser.setColumsList(null);
			} catch (JSONException e) {
				LOG.e(TAG, "insertExtProperties: " + e.getMessage());
			}
		}

		if (jObj.has(REMINDERS)) {

			ContentValues cvarray = new ContentValues();
			Uri cpUri = Uri
					.parse(Reminders.CONTENT_URI.toString())
					.buildUpon()
					.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
					.appendQueryParameter(Calendars.ACCOUNT_NAME, mAccount.name)
					.appendQueryParameter(Calendars.ACCOUNT_TYPE, mAccount.type)
					.build();

			// Here a non-object entry or a RemoteException ends the whole reminders section,
			// because the catch sits outside the loop.
			try {
				JSONArray remArray = jObj.getJSONArray(REMINDERS);
				int count = remArray.length();

				mJsonParser.setColumsList(reminderColumns);

				for (int i = 0; i < count; i++) {
					JSONObject remprop = remArray.getJSONObject(i);
					cvarray.clear();
					cvarray = mJsonParser.fromJSON(remprop);

					if (cvarray == null) {
						LOG.i(TAG, "reminderValue: unable to parse;");
						continue;
					}

					cvarray.put(Reminders.EVENT_ID, rowId);

					Uri uri = mProvider.insert(cpUri, cvarray);
					if (uri == null) {
						LOG.i(TAG, "reminderValue: Unable to insert Reminder");
						continue;
					}
				}
				mJsonParser.setColumsList(null);
			} catch (Exception e) {
				LOG.e(TAG, "reminderValue:" + e.getMessage());
			}
		}

		// optJSONObject gives null when MAP is absent or is not an object, so the section runs
		// only for an object value.
		if (jObj.optJSONObject(MAP) != null) {
			ContentValues cvarray = new ContentValues();

			JSONObject mapObj = null;
			try {
				mapObj = jObj.getJSONObject(MAP);
			} catch (JSONException e1) {
				e1.printStackTrace();
				LOG.e(TAG, "mapValues: " + e1.getMessage());
			}

			mJsonParser.setColumsList(mapColumns);
			try {
				cvarray = mJsonParser.fromJSON(mapObj);
			} catch (JSONException e1) {
				e1.printStackTrace();
				LOG.e(TAG, "mapValues: unable to parse: " + e1.getMessage());
			}
			mJsonParser.setColumsList(null);

			byte[] image = null;
			// With no value under the map column nothing is decoded or inserted.
			String strlob = cvarray.getAsString(mapColumns[0]);
			if (strlob != null) {
				// the map image travels as a Base64 string
				image = Base64.decode(strlob, Base64.DEFAULT);

				// The decoded bytes replace the Base64 string under the same key, and event_id
				// links the row to rowId.
				cvarray.put("map", image);
				cvarray.put("event_id", rowId);

				Uri cpUri = Uri
						.parse(MAPURI.toString())
						.buildUpon()
						.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
						.appendQueryParameter(Calendars.ACCOUNT_NAME, mAccount.name)
						.appendQueryParameter(Calendars.ACCOUNT_TYPE, mAccount.type)
						.build();

				try {
					Uri newMapUri = mProvider.insert(cpUri, cvarray);
					if (newMapUri == null) {
						LOG.i(TAG, "insertMaps: unable to insert map");
					}
				} catch (RemoteException e) {
					LOG.e(TAG, "insertMaps:" + e.getMessage());
				}
			}
		}

		return true;
	}

	/**
	 * Queues a delete of event rowId through a sync-adapter URI instead of performing it; nothing
	 * changes in the provider until executeOperations runs, and key is not used.
	 */
	@Override
	public void delete(final long rowId, String key) {
		Uri calUri = ContentUris.withAppendedId(Events.CONTENT_URI, rowId);

		calUri = calUri
				.buildUpon()
				.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, mAccount.name)
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, mAccount.type).build();


		mOperations.add(ContentProviderOperation.newDelete(calUri).build());
	}

	/**
	 * Lets a caller cancel queued deletes of eventId before executeOperations runs; every queued
	 * operation whose URI matches is removed.
	 */
	public void removeFromDeleteList(final long eventId) {
		Uri calUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);

		calUri = calUri
				.buildUpon()
				.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, mAccount.name)
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, mAccount.type).build();

		// Builds the same delete URI that delete() uses for eventId and drops the queued delete
		// with that URI. Operations compare by identity, so the URI is matched.
		for (int i = mOperations.size() - 1; i >= 0; i--) {
			if (mOperations.get(i).getUri().equals(calUri)) {
				// Walking from the end keeps the indexes of the entries not yet visited valid
				// after a removal.
				mOperations.remove(i);
			}
		}

	}

	/**
	 * Sends the queued operations to the provider in order, in slices of at most getBatchSize().
	 * Example: 250 queued with a batch size of 100 gives slices 0-99, 100-199 and 200-249. A
	 * failed slice is logged and the later slices still run; the result is false if any slice
	 * failed, and slices already applied stay applied.
	 */
	public boolean executeOperations() {

		boolean ret = true;
		int total_size = mOperations.size();
		int start = 0;

		final int maxBatchSize = getBatchSize();

		while (total_size > 0) {
			if (total_size > maxBatchSize) {
				try {
					ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>(mOperations.subList(start, maxBatchSize + start));
					// The counters move on before applyBatch, so a slice that throws is not
					// retried and the loop still ends.
					total_size = total_size - maxBatchSize;
					start = start + maxBatchSize;
					mProvider.applyBatch(cpo);
				} catch (Exception e) {
					LOG.e(TAG, "Exception" + e.getMessage());
					ret = false;
				}
			} else {
				try {
					ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>(mOperations.subList(start, start + total_size));
					total_size = 0;

					mProvider.applyBatch(cpo);
				} catch (Exception e) {
					LOG.e(TAG, "Exception" + e.getMessage());
					ret = false;
				}
			}
		}
		return ret;
	}
}
