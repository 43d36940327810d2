/*
 * Drives the backup sync adapters the way a backup app does. Each request hands Host.backupRequest
 * a service class, an authority and an extras Bundle whose operation is 1 for backup or 2 for
 * restore, along with a transaction id and, for restore, the source device id. Results are read
 * back from the provider's backup and backup_progress tables: status 2 follows a good run, 1 a
 * failed restore and 5 a full store. roundTrip is the shared path: insert a row, back up as
 * transaction 1, wipe the table and anything else the type depends on, restore as transaction 2,
 * and return the restored value.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import static com.sec.android.sCloudSync.Host.app;
import static com.sec.android.sCloudSync.Host.cloud;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.sec.android.sCloudSync.CloudTestBase;
import com.sec.android.sCloudSync.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** Backup and restore of SMS, MMS, system settings and call logs, as a backup app asks for them. */
@RunWith(RobolectricTestRunner.class)
public class AbstractBackupSyncAdapterTest extends CloudTestBase {
    /**
     * Device id that restores name as their source; the details test expects backups to be filed
     * under it.
     */
    private static final String DEVICE = "355000000000001";
    /**
     * The SMS service is used by most tests here, so it gets a short name.
     */
    private static final Class<? extends Service> SMS = com.sec.android.sCloudSync.SMSBackupSyncAdapter.SyncService.class;

    private Uri uri(String authority, String table) {
        return Uri.parse("content://" + authority + "/" + table);
    }

    /**
     * Runs one synchronous backup or restore pass and returns its SyncResult, which the failure
     * test inspects for auth and database errors.
     */
    private SyncResult request(Class<? extends Service> service, String authority, Bundle extras) throws Exception {
        return Host.backupRequest(service, mAccount, authority, extras);
    }

    /**
     * Operation 1 is a backup; no device id is passed.
     */
    private Bundle backup(int transaction) {
        return Host.backupExtras(1, transaction, null);
    }

    /**
     * Operation 2 restores from the backups of the given device. A null device is tested below and
     * leaves nothing restored.
     */
    private Bundle restore(int transaction, String device) {
        return Host.backupExtras(2, transaction, device);
    }

    /**
     * Returns the first matching row's value as a string, or null when no row matches, which is
     * how tests assert that a status row never appeared.
     */
    private String value(Uri uri, String column, String selection) {
        Cursor c = app().getContentResolver().query(uri, new String[] { column }, selection, null, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    private int count(Uri uri) {
        Cursor c = app().getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Deletes every row with caller_is_syncadapter set, so the rows vanish as on a reset device
     * rather than through an ordinary user deletion.
     */
    private void clear(Uri uri) {
        app().getContentResolver().delete(uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), null, null);
    }

    /**
     * True if any broadcast sent so far in the test carried the given SyncState. Broadcasts
     * accumulate, so this can't tell which request sent it.
     */
    private boolean broadcast(String syncState) {
        return shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> syncState.equals(i.getStringExtra("SyncState")));
    }

    /**
     * Counts SyncFailed broadcasts over the whole test, so the last test checks running totals: 1
     * after the failed restore, 2 after the full-store backup.
     */
    private long failures() {
        return shadowOf(app()).getBroadcastIntents().stream().filter(i -> "SyncFailed".equals(i.getStringExtra("SyncState"))).count();
    }

    /**
     * Backs up one row, empties the table (and the rest of the device) and restores it; returns
     * the restored row's column.
     */
    private String roundTrip(Class<? extends Service> service, String authority, String table, ContentValues row,
            String column, Callable<?> emptyTheRest) throws Exception {
        Uri source = uri(authority, table);
        app().getContentResolver().insert(source, row);
        request(service, authority, backup(1));
        // Transaction 1 must reach status 2 and report remoteProgress 100 before the data is
        // removed; otherwise the restore below would have nothing to fetch.
        assertEquals("2", value(uri(authority, "backup"), "status", "_id = 1"));
        assertEquals("100", value(uri(authority, "backup_progress"), "remoteProgress", "transaction_id = 1"));

        clear(source);
        // Hook for types whose data lives in more than one place, such as MMS addresses, parts and
        // files. Plain types pass a lambda that does nothing.
        emptyTheRest.call();
        // The restore is transaction 2 and names DEVICE as the source, matching the id the backup
        // was filed under.
        request(service, authority, restore(2, DEVICE));
        assertEquals("2", value(uri(authority, "backup"), "status", "_id = 2"));
        // Exactly one row proves the restore neither skipped the row nor wrote it twice.
        assertEquals(1, count(source));
        return value(source, column, null);
    }

    @Test
    public void smsComesBack() throws Exception {
        ContentValues sms = new ContentValues();
        sms.put("address", "+15550100");
        sms.put("body", "see you at 8");
        assertEquals("see you at 8", roundTrip(SMS, "sms", "sms", sms, "body", () -> null));
    }

    @Test
    public void mmsComesBackWithItsAttachment() throws Exception {
        // The part row below points at this file through its _data path, and the restore must
        // bring its three bytes back.
        Uri file = Uri.parse("content://mms?filename=PART_1");
        FileOutputStream out = new FileOutputStream(app().getContentResolver().openFileDescriptor(file, "w").getFileDescriptor());
        out.write(new byte[] { 1, 2, 3 });
        out.close();
        ContentValues address = new ContentValues();
        // msg_id 7 and mid 7 tie the address and the part to the message whose source_id is 7. The
        // checks after the restore look them up by the same 7.
        address.put("msg_id", 7);
        address.put("address", "+15550100");
        app().getContentResolver().insert(uri("mms", "addr"), address);
        ContentValues part = new ContentValues();
        part.put("mid", 7);
        part.put("ct", "image/png");
        part.put("_data", "/data/mms/PART_1");
        app().getContentResolver().insert(uri("mms", "part"), part);
        ContentValues mms = new ContentValues();
        mms.put("source_id", 7);
        mms.put("sub", "photo");
        String subject = roundTrip(com.sec.android.sCloudSync.MMSBackupSyncAdapter.SyncService.class, "mms", "pdu",
                mms, "sub", () -> {
                    clear(uri("mms", "addr"));
                    clear(uri("mms", "part"));
                    // Mode "wt" truncates the file to zero length, so any bytes read afterwards
                    // can only come from the restore.
                    new FileOutputStream(app().getContentResolver().openFileDescriptor(file, "wt").getFileDescriptor()).close();
                    return null;
                });

        assertEquals("photo", subject);
        assertEquals("+15550100", value(uri("mms", "addr"), "address", "msg_id = 7"));
        assertEquals("image/png", value(uri("mms", "part"), "ct", "mid = 7"));
        // The four-byte buffer catches extra data: read must return 3 and the last byte must stay
        // 0.
        byte[] bytes = new byte[4];
        FileInputStream in = new FileInputStream(app().getContentResolver().openFileDescriptor(file, "r").getFileDescriptor());
        assertEquals(3, in.read(bytes));
        in.close();
        assertArrayEquals(new byte[] { 1, 2, 3, 0 }, bytes);
    }

    @Test
    public void settingComesBack() throws Exception {
        ContentValues setting = new ContentValues();
        setting.put("name", "screen_brightness");
        setting.put("value", "120");
        assertEquals("120", roundTrip(com.sec.android.sCloudSync.SettingsBackupSyncAdapter.SyncService.class,
                "settings", "system", setting, "value", () -> null));
    }

    @Test
    public void callLogComesBack() throws Exception {
        ContentValues call = new ContentValues();
        call.put("number", "+15550100");
        call.put("duration", 42);
        assertEquals("42", roundTrip(com.sec.android.sCloudSync.CallLogsBackupSyncAdapter.SyncService.class,
                "call_log", "calls", call, "duration", () -> null));
    }

    private void insertSms(String body) {
        ContentValues sms = new ContentValues();
        sms.put("body", body);
        app().getContentResolver().insert(uri("sms", "sms"), sms);
    }

    @Test
    public void backupDetailsListTheDevice() throws Exception {
        insertSms("hello");
        request(SMS, "sms", backup(1));
        Bundle details = new Bundle();
        details.putInt("Operation", 2);
        details.putBoolean("GetbackupDetails", true);
        request(SMS, "sms", details);
        assertEquals("BACKUP_SMS_DETAILS_" + DEVICE, value(uri("sms", "backup"), "key", "device_id = '" + DEVICE + "'"));
        assertTrue(broadcast("RestoreReady"));
    }

    @Test
    public void requestsWithoutTransactionOrDeviceChangeNothing() throws Exception {
        insertSms("hello");
        // Transaction 0 counts as no request: nothing at all is sent to the cloud.
        request(SMS, "sms", backup(0));
        assertTrue(cloud.requests().isEmpty());
        request(SMS, "sms", backup(1));
        clear(uri("sms", "sms"));
        // A restore without a device id must neither bring rows back nor create a status row for
        // transaction 2.
        request(SMS, "sms", restore(2, null));
        assertEquals(0, count(uri("sms", "sms")));
        assertEquals(null, value(uri("sms", "backup"), "status", "_id = 2"));
    }

    @Test
    public void firstBackupReplacesTheEarlierOne() throws Exception {
        insertSms("old");
        request(SMS, "sms", backup(1));
        // The device is reset: its messages are gone without a trace.
        clear(uri("sms", "sms"));
        insertSms("new");
        // FirstBackup on transaction 2 replaces the backup that held "old". The single restored
        // row checks that the old message doesn't come back alongside the new one.
        Bundle first = backup(2);
        first.putBoolean("FirstBackup", true);
        request(SMS, "sms", first);

        clear(uri("sms", "sms"));
        request(SMS, "sms", restore(3, DEVICE));
        assertEquals("new", value(uri("sms", "sms"), "body", null));
        assertEquals(1, count(uri("sms", "sms")));
        assertEquals("2", value(uri("sms", "backup"), "status", "_id = 3"));
    }

    @Test
    public void aBackupRecordThatIsNotJsonLeavesNoRow() throws Exception {
        insertSms("hello");
        request(SMS, "sms", backup(1));
        // A malformed record is stored beside the valid backup under the same device. The restore
        // must still create no row lacking a key.
        cloud.set("CLIENT_ID_PLACEHOLDER", "BACKUP_SMS_" + DEVICE + "_broken", "{");
        clear(uri("sms", "sms"));
        request(SMS, "sms", restore(2, DEVICE));
        assertEquals(null, value(uri("sms", "sms"), "_id", "key IS NULL"));
    }

    @Test
    public void userFailuresAreBroadcastAndAFullStoreIsStatus5() throws Exception {
        insertSms("hello");
        Bundle auto = backup(1);
        auto.putBoolean("AutoBackup", true);
        // This automatic backup only puts data on the server; no failure broadcast is expected
        // from it, which is why the counts below start at 1.
        request(SMS, "sms", auto);

        // Invalidating the token makes the restore fail with one auth exception, status 1 for
        // transaction 2 and one SyncFailed broadcast.
        cloud.renewAccessToken();
        assertEquals(1, request(SMS, "sms", restore(2, DEVICE)).stats.numAuthExceptions);
        assertEquals("1", value(uri("sms", "backup"), "status", "_id = 2"));
        assertEquals(1, failures());

        // With a 10-byte limit the longer message can't be stored. The result flags databaseError,
        // both tables record status 5 for transaction 3, and the running failure count reaches 2.
        cloud.setSizeLimit(10);
        insertSms("a message longer than ten bytes");
        assertTrue(request(SMS, "sms", backup(3)).databaseError);
        assertEquals("5", value(uri("sms", "backup"), "status", "_id = 3"));
        assertEquals("5", value(uri("sms", "backup_progress"), "remoteStatus", "transaction_id = 3"));
        assertEquals(2, failures());
    }
}
