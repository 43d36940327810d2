package com.sec.android.sCloudSync;

import static com.sec.android.sCloudSync.Host.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.sec.android.sCloudSync.Contracts.BrowserContract;
import com.sec.android.sCloudSync.Contracts.SMemoContract;
import com.sec.android.sCloudSync.Contracts.TMemoContract;
import com.sec.android.sCloudSync.Util.TimeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import standin.CloudServerStandIn.Item;

/**
 * Starts the app in its host as a phone would and prints one line per step with what came back:
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static void print(String step, Object result) {
        System.out.println("[AppStart] " + step + ": " + result);
    }

    /**
     * Lists the account's rows in the given columns as {col=value, ...}, or (none) when nothing
     * matches. It expects the provider to return a cursor.
     */
    private static String rows(Uri uri, Account account, String... columns) {
        StringBuilder out = new StringBuilder();
        Cursor c = app().getContentResolver().query(uri, columns, "account_name = ?",
                new String[] { account.name }, null);
        while (c.moveToNext()) {
            out.append('{');
            for (int i = 0; i < columns.length; i++) {
                // Every column is read with getString, so numbers print as text and nulls print as
                // null.
                out.append(i > 0 ? ", " : "").append(columns[i]).append('=').append(c.getString(i));
            }
            out.append('}');
        }
        c.close();
        return out.length() == 0 ? "(none)" : out.toString();
    }

    private static void printAccountRows(Account account) {
        // Shows the rows the account's services made in other providers; the call is repeated
        // after removal to show what is left.
        print("bookmark folder", rows(BrowserContract.Bookmarks.CONTENT_URI, account, "_id", "title", "sync3"));
        print("calendar", rows(CalendarContract.Calendars.CONTENT_URI, account, "_id", "name", "calendar_displayName"));
        print("contacts settings", rows(ContactsContract.Settings.CONTENT_URI, account, "_id", "ungrouped_visible"));
    }

    @Test
    public void start() throws Exception {
        Host.installProviders();
        print("providers installed", String.join(", ", Host.AUTHORITIES));

        Account account = Host.addAccount("user@example.com");
        Intent accountsChanged = new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
        // The number printed is how many services the broadcast started and ran.
        print("account added, services run", Host.broadcast(accountsChanged));
        printAccountRows(account);
        StringBuilder auto = new StringBuilder();
        // Shows whether the account-added services turned on automatic sync for each authority.
        for (String authority : new String[] { "com.android.calendar", "com.android.contacts",
                "com.android.browser", "com.sec.android.widgetapp.q1_penmemo", "com.samsung.sec.android" }) {
            auto.append(authority).append('=').append(ContentResolver.getSyncAutomatically(account, authority)).append(' ');
        }
        print("auto-sync", auto.toString().trim());

        // Each broadcast is followed by a read of the server-aligned time, so a jump between the
        // two printed times shows that the offset changed.
        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        print("boot completed, server-aligned time", TimeManager.getCurrentTime(app()));
        Host.broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        print("time set, server-aligned time", TimeManager.getCurrentTime(app()));

        // The cloud starts only here, so the account and clock steps above ran with no server
        // behind them.
        Host.startCloud();
        print("cloud stand-in", Host.cloud.getBaseUrl());
        ContentValues memo = new ContentValues();
        memo.put("title", "shopping list");
        memo.put("content", "milk, bread");
        memo.put("account_name", account.name);
        memo.put("account_type", account.type);
        // A memo for the account is inserted before the T Memo sync; printCloud then lists what
        // the cloud holds under that cid.
        app().getContentResolver().insert(TMemoContract.MEMO_URI, memo);
        print("T Memo sync", Host.sync(com.sec.android.sCloudSync.TMemoSyncAdapter.SyncService.class, account, "com.samsung.sec.android"));
        printCloud("TMEMO_CID_PLACEHOLDER");

        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.TITLE, "team meeting");
        event.put(CalendarContract.Events.DTSTART, 1800000000000L);
        app().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        print("calendar sync", Host.sync(com.sec.android.sCloudSync.CalendarSyncAdapter.SyncService.class, account, "com.android.calendar"));
        printCloud("CALENDAR_CID_PLACEHOLDER");

        // Each entry holds the service class, the provider authority, the source table, and one
        // column with a value for a test row.
        Object[][] backups = {
                { com.sec.android.sCloudSync.SMSBackupSyncAdapter.SyncService.class, "sms", "sms", "body", "see you at 8" },
                { com.sec.android.sCloudSync.MMSBackupSyncAdapter.SyncService.class, "mms", "pdu", "sub", "photo" },
                { com.sec.android.sCloudSync.SettingsBackupSyncAdapter.SyncService.class, "settings", "system", "value", "120" },
                { com.sec.android.sCloudSync.CallLogsBackupSyncAdapter.SyncService.class, "call_log", "calls", "number", "+15550100" } };
        for (Object[] b : backups) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> service = (Class<? extends Service>) b[0];
            String authority = (String) b[1];
            Uri source = Uri.parse("content://" + authority + "/" + b[2]);
            ContentValues row = new ContentValues();
            row.put((String) b[3], (String) b[4]);
            app().getContentResolver().insert(source, row);
            // Backup as transaction 101: Host first writes status row 101 and then the service
            // runs, so the printed row shows what the service wrote into it.
            Host.backupRequest(service, account, authority, Host.backupExtras(1, 101, null));
            print(authority + " backup, status row", table(Uri.parse("content://" + authority + "/backup"), "_id = 101"));
            // Operation 2 with GetbackupDetails set and no transaction id, so Host writes no
            // status row; the printed rows are the ones that carry a device_id.
            Bundle details = new Bundle();
            details.putInt("Operation", 2);
            details.putBoolean("GetbackupDetails", true);
            Host.backupRequest(service, account, authority, details);
            print(authority + " backup details", table(Uri.parse("content://" + authority + "/backup"), "device_id IS NOT NULL"));
            // Empties the source table as a sync adapter, so the restore that follows starts from
            // no rows.
            app().getContentResolver().delete(source.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), null, null);
            // Restores transaction 201 using the device id that startCloud gave this phone, then
            // lists the source table to show what came back.
            Host.backupRequest(service, account, authority, Host.backupExtras(2, 201, "355000000000001"));
            print(authority + " restore, status row", table(Uri.parse("content://" + authority + "/backup"), "_id = 201"));
            print(authority + " rows restored", table(source, null));
        }

        Host.installBrowserApp();
        // Internet sync, bookmarks and open pages are on and saved pages are off; a row goes into
        // each table so the three cloud stores can be compared.
        Host.setBrowserSync("sync_internet_data", 1);
        Host.setBrowserSync("sync_bookmarks", 1);
        Host.setBrowserSync("sync_open_pages", 1);
        Host.setBrowserSync("sync_saved_pages", 0);
        Host.insertBrowserRow("bookmarks", "Docs", "http://docs.example.com");
        Host.insertBrowserRow("tabs", "Mail", "http://mail.example.com");
        Host.insertBrowserRow("savedpages", "Recipe", "http://food.example.com");
        print("browser-data sync (bookmarks, tabs; saved pages off)", Host.browserSync(account));
        // Each store prints its item count and then its items.
        for (String cid : new String[] { "4OuNBe4y9z", "TABS_CID_PLACEHOLDER", "SAVEDPAGES_CID_PLACEHOLDER" }) {
            print("cloud store " + cid, Host.cloud.items(cid).size() + " item(s)");
            printCloud(cid);
        }

        // The memo app keeps its files in its own folder on the SD card.
        File image = new File("/mnt/sdcard/Application/SMemo/switcher/memo1.png");
        // Writes a small file in the memo app's switcher folder and a memo row pointing to it, so
        // the sync has a file to handle.
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), "a drawing".getBytes());
        ContentValues smemo = new ContentValues();
        smemo.put("Title", "sketch");
        smemo.put("SwitcherImage", image.getPath());
        smemo.put("account_name", account.name);
        smemo.put("account_type", account.type);
        app().getContentResolver().insert(SMemoContract.SMEMO_URI, smemo);
        Class<? extends Service> smemoService = com.sec.android.sCloudSync.SMemoSyncAdapter.SyncService.class;
        print("S Memo sync", Host.sync(smemoService, account, "com.sec.android.widgetapp.q1_penmemo"));
        printCloud("X08g96bD1C");
        // The keys of the cloud's file store for this cid show which files were uploaded.
        print("  cloud files", Host.cloud.files("X08g96bD1C").keySet());
        // Clears the device: the memo rows, the file tracker, the SMEMO entry in SyncMetaData and
        // the file itself, so the next sync runs with none of that local state.
        app().getContentResolver().delete(SMemoContract.SMEMO_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true").build(), null, null);
        app().getContentResolver().delete(SMemoContract.FILETRACKER_URI, null, null);
        app().getSharedPreferences("SyncMetaData", 0).edit().remove("SMEMO").commit();
        image.delete();
        print("S Memo sync on an emptied device", Host.sync(smemoService, account, "com.sec.android.widgetapp.q1_penmemo"));
        print("  memo rows", table(SMemoContract.SMEMO_URI, null));
        // Prints the file's text if the sync brought it back, otherwise (missing).
        print("  file " + image, image.exists() ? new String(Files.readAllBytes(image.toPath())) : "(missing)");
        image.delete();

        // Removes the account and sends the accounts-changed broadcast again, so the services can
        // react; the listings that follow show which account rows and metadata remain.
        Host.removeAccount(account);
        print("account removed, services run", Host.broadcast(accountsChanged));
        printAccountRows(account);
        print("SyncMetaData", app().getSharedPreferences("SyncMetaData", 0).getAll());
        Host.stopCloud();
    }

    /**
     * Lists every row matching selection with its non-null columns. setCharAt turns each row's
     * trailing space into '}', and a row whose columns are all null turns " {" into " }".
     */
    private static String table(Uri uri, String selection) {
        Cursor c = app().getContentResolver().query(uri, null, selection, null, null);
        StringBuilder out = new StringBuilder(c.getCount() + " row(s)");
        while (c.moveToNext()) {
            out.append(" {");
            for (int i = 0; i < c.getColumnCount(); i++) {
                if (!c.isNull(i)) {
                    out.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
                }
            }
            out.setCharAt(out.length() - 1, '}');
        }
        c.close();
        return out.toString();
    }

    private static void printCloud(String cid) {
        // Each item prints as key @timestamp followed by either deleted or its value.
        for (Map.Entry<String, Item> item : Host.cloud.items(cid).entrySet()) {
            print("  cloud holds", item.getKey() + " @" + item.getValue().timestamp
                    + (item.getValue().deleted ? " deleted" : " " + item.getValue().value));
        }
    }
}
