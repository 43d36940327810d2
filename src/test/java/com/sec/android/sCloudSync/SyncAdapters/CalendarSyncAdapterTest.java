/*
 * Checks the calendar sync in both directions. An event and its reminders go up as one JSON
 * record, with the event's columns under EVENT and its reminders as an array under REMINDERS. A
 * record of that shape coming down becomes an event row plus reminder rows linked by the new local
 * event id. A malformed record must not stop the sync.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import static com.sec.android.sCloudSync.Host.app;
import static com.sec.android.sCloudSync.Host.cloud;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.sec.android.sCloudSync.CalendarSyncAdapter.SyncService;
import com.sec.android.sCloudSync.CloudTestBase;
import com.sec.android.sCloudSync.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarSyncAdapterTest extends CloudTestBase {
    private static final String CID = "CALENDAR_CID_PLACEHOLDER";

    @Test
    public void eventsWithRemindersSyncBothWays() throws Exception {
        ContentValues event = new ContentValues();
        event.put(Events.TITLE, "dentist");
        event.put(Events.DTSTART, 1700000000000L);
        event.put(Events.HAS_ALARM, 1);
        // The reminder row is tied to the event by the event's local id through EVENT_ID.
        long eventId = ContentUris.parseId(app().getContentResolver().insert(Events.CONTENT_URI, event));
        ContentValues reminder = new ContentValues();
        reminder.put(Reminders.EVENT_ID, eventId);
        reminder.put(Reminders.MINUTES, 30);
        app().getContentResolver().insert(Reminders.CONTENT_URI, reminder);

        Host.sync(SyncService.class, mAccount, "com.android.calendar");
        // Only one record exists on the cloud after the first sync, so the first item is the
        // dentist event.
        JSONObject up = new JSONObject(cloud.items(CID).values().iterator().next().value);
        assertEquals("dentist", up.getJSONObject("EVENT").getString(Events.TITLE));
        assertEquals(30, up.getJSONArray("REMINDERS").getJSONObject(0).getInt(Reminders.MINUTES));

        // The record's key becomes the downloaded event's _SYNC_ID, which is how the test finds
        // the row.
        cloud.set(CID, "DATASYNC_CALENDAR_other_1", new JSONObject()
                .put("EVENT", new JSONObject().put(Events.TITLE, "flight").put(Events.HAS_ALARM, 1))
                .put("REMINDERS", new JSONArray().put(new JSONObject().put(Reminders.MINUTES, 90))).toString());
        Host.sync(SyncService.class, mAccount, "com.android.calendar");
        Cursor c = app().getContentResolver().query(Events.CONTENT_URI, null, Events._SYNC_ID + " = ?",
                new String[] { "DATASYNC_CALENDAR_other_1" }, null);
        c.moveToFirst();
        assertEquals("flight", c.getString(c.getColumnIndex(Events.TITLE)));
        long downId = c.getLong(c.getColumnIndex(Events._ID));
        c.close();
        // The reminder is looked up by the local id the downloaded event received, which proves
        // the link was rebuilt on this device.
        c = app().getContentResolver().query(Reminders.CONTENT_URI, null, Reminders.EVENT_ID + " = " + downId, null, null);
        c.moveToFirst();
        assertEquals(90, c.getInt(c.getColumnIndex(Reminders.MINUTES)));
        c.close();
    }

    @Test
    public void aRecordThatIsNotJsonIsSkipped() throws Exception {
        // The unparsable record is skipped, and the sync still completes and stores its CALENDAR
        // entry in SyncMetaData.
        cloud.set(CID, "DATASYNC_CALENDAR_other_1", "{");
        Host.sync(SyncService.class, mAccount, "com.android.calendar");
        assertTrue(app().getSharedPreferences("SyncMetaData", 0).contains("CALENDAR"));
    }
}
