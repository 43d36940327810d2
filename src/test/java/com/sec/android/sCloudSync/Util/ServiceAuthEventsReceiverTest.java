/*
 * Checks how the receiver reacts to account-change broadcasts and to backup start and cancel
 * requests. setUp installs providers for four authorities and adds one account. Each test then
 * sends broadcasts through Host and reads back the provider rows, the SyncMetaData preferences,
 * the sync settings and the broadcasts the app sent. Adding the account seeds one row per provider
 * and turns automatic sync on for the calendar; removing it clears the account's rows, a stored
 * image file and the auth data. A repeated account broadcast must change nothing, so each account
 * test sends it twice and expects 0 from Host.broadcast the second time.
 */
package com.sec.android.sCloudSync.Util;

import static com.sec.android.sCloudSync.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.sec.android.sCloudSync.Contracts.BrowserContract;
import com.sec.android.sCloudSync.Contracts.SMemoContract;
import com.sec.android.sCloudSync.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import standin.ProviderStandIn;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ServiceAuthEventsReceiverTest {
    /**
     * Carries no extras, so the intent itself does not say which account changed.
     */
    private static final Intent ACCOUNTS_CHANGED = new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
    /**
     * Backup request action; its boolean extra start chooses between starting syncs (true) and
     * cancelling them (false).
     */
    private static final String DATASYNCSTART = "com.sec.android.sCloudSync.Backup.DATASYNCSTART";

    private Account mAccount;

    @Before
    public void setUp() {
        // Every authority the receiver knows but the T Memo one is installed.
        ProviderStandIn.install("com.android.calendar", "com.android.contacts", "com.android.browser",
                "com.sec.android.widgetapp.q1_penmemo");
        mAccount = Host.addAccount("user@example.com");
    }

    private int count(Uri uri) {
        // Counts rows by a selection on account_name rather than by URI parameters, so it works on
        // any table that has that column.
        Cursor c = app().getContentResolver().query(uri, null, "account_name = ?",
                new String[] { mAccount.name }, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private SharedPreferences syncMeta() {
        // Mode 0 is MODE_PRIVATE; the receiver's account-added flag is read from these
        // preferences.
        return app().getSharedPreferences("SyncMetaData", 0);
    }

    @Test
    public void accountAddedSeedsItsRowsOnce() throws Exception {
        // The first broadcast after setUp sees the new account.
        assertEquals(1, Host.broadcast(ACCOUNTS_CHANGED));

        assertEquals(1, count(BrowserContract.Bookmarks.CONTENT_URI));
        assertEquals(1, count(CalendarContract.Calendars.CONTENT_URI));
        assertEquals(1, count(ContactsContract.Settings.CONTENT_URI));
        assertTrue(syncMeta().getBoolean("isSamsungAccountAdded", false));
        // Automatic sync is switched on for the calendar authority but stays off for the memo
        // authority of TMemoSyncAdapterTest, whose provider setUp leaves out.
        assertTrue(ContentResolver.getSyncAutomatically(mAccount, "com.android.calendar"));
        assertFalse(ContentResolver.getSyncAutomatically(mAccount, "com.samsung.sec.android"));

        // With the account already handled, the broadcast gives 0 and no second calendar row is
        // seeded.
        assertEquals(0, Host.broadcast(ACCOUNTS_CHANGED));
        assertEquals(1, count(CalendarContract.Calendars.CONTENT_URI));
    }

    @Test
    public void accountRemovedClearsItsDataOnce() throws Exception {
        // Seeds the account first, so that removal has rows and state to clear.
        Host.broadcast(ACCOUNTS_CHANGED);
        File image = new File(app().getFilesDir(), "switcher.png");
        // An empty file is enough, because only its deletion on account removal is checked.
        new FileOutputStream(image).close();
        ContentValues memo = new ContentValues();
        memo.put("account_name", mAccount.name);
        memo.put("account_type", mAccount.type);
        // The memo row points at the image file, which removal has to delete along with the row.
        memo.put("SwitcherImage", image.getPath());
        app().getContentResolver().insert(SMemoContract.SMEMO_URI, memo);

        // Stores auth data with a base URL, so the null getBaseUrl below shows that removal
        // cleared it.
        com.sec.android.sCloudSync.Auth.AuthManager.create().updateAuthInformation(0, "u", "r", "t", "http://cloud", null);

        Host.removeAccount(mAccount);
        // Removing the account changes nothing until the broadcast arrives; handling it gives 1.
        assertEquals(1, Host.broadcast(ACCOUNTS_CHANGED));

        // The app must announce the removal with its own AccountRemoved broadcast.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(
                i -> "com.sec.android.sCloudSync.Backup.AccountRemoved".equals(i.getAction())));
        assertFalse(syncMeta().getBoolean("isSamsungAccountAdded", false));
        // ProviderStandIn purges removed accounts only for the calendar and browser authorities,
        // so these empty contacts and memo tables show that the receiver cleared them itself.
        assertEquals(0, count(ContactsContract.Settings.CONTENT_URI));
        assertEquals(0, count(SMemoContract.SMEMO_URI));
        assertFalse(image.exists());
        assertNull(com.sec.android.sCloudSync.Auth.AuthManager.create().getBaseUrl());

        // A second broadcast with the account already gone gives 0, so clearing happens only once.
        assertEquals(0, Host.broadcast(ACCOUNTS_CHANGED));
    }

    @Test
    public void backupRequestStartsAndCancelsSyncs() throws Exception {
        Host.broadcast(new Intent(DATASYNCSTART).putExtra("start", true));
        // A start request asks for a sync of the browser authority but not of the memo authority.
        assertEquals(1, ShadowContentResolver.getStatus(mAccount, "com.android.browser").syncRequests);
        // The create flag true makes Robolectric return a fresh status rather than null for an
        // authority never requested, so 0 means no request was made.
        assertEquals(0, ShadowContentResolver.getStatus(mAccount, "com.samsung.sec.android", true).syncRequests);

        Host.broadcast(new Intent(DATASYNCSTART).putExtra("start", false));
        // Cancelling leaves no sync active for the browser authority.
        assertFalse(ContentResolver.isSyncActive(mAccount, "com.android.browser"));
    }

    @Test
    public void backupRequestWithoutAccountDoesNothing() throws Exception {
        Host.removeAccount(mAccount);
        // With the account removed there is no account to sync, so the start request must request
        // nothing.
        Host.broadcast(new Intent(DATASYNCSTART).putExtra("start", true));
        assertEquals(0, ShadowContentResolver.getStatus(mAccount, "com.android.browser", true).syncRequests);
    }
}
