package com.sec.android.sCloudSync;

import static com.sec.android.sCloudSync.Host.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.sec.android.sCloudSync.Contracts.BrowserContract;
import com.sec.android.sCloudSync.Util.TimeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host as a phone would and prints one line per step with what came back:
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static void print(String step, Object result) {
        System.out.println("[AppStart] " + step + ": " + result);
    }

    private static String rows(Uri uri, Account account, String... columns) {
        StringBuilder out = new StringBuilder();
        Cursor c = app().getContentResolver().query(uri, columns, "account_name = ?",
                new String[] { account.name }, null);
        while (c.moveToNext()) {
            out.append('{');
            for (int i = 0; i < columns.length; i++) {
                out.append(i > 0 ? ", " : "").append(columns[i]).append('=').append(c.getString(i));
            }
            out.append('}');
        }
        c.close();
        return out.length() == 0 ? "(none)" : out.toString();
    }

    private static void printAccountRows(Account account) {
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
        print("account added, services run", Host.broadcast(accountsChanged));
        printAccountRows(account);
        StringBuilder auto = new StringBuilder();
        for (String authority : new String[] { "com.android.calendar", "com.android.contacts",
                "com.android.browser", "com.sec.android.widgetapp.q1_penmemo", "com.samsung.sec.android" }) {
            auto.append(authority).append('=').append(ContentResolver.getSyncAutomatically(account, authority)).append(' ');
        }
        print("auto-sync", auto.toString().trim());

        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        print("boot completed, server-aligned time", TimeManager.getCurrentTime(app()));
        Host.broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        print("time set, server-aligned time", TimeManager.getCurrentTime(app()));

        Host.removeAccount(account);
        print("account removed, services run", Host.broadcast(accountsChanged));
        printAccountRows(account);
        print("SyncMetaData", app().getSharedPreferences("SyncMetaData", 0).getAll());
    }
}
