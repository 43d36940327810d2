/*
 * Covers the newer sync core's stop and retry paths through the browser tabs collection.
 * setUpBrowser enables internet data and open pages and inserts one tab, which starts out dirty.
 * Each test then alters the in-memory cloud and runs a browser sync. Outcomes are read from the
 * cloud's request log, the notification count, the tabs' dirty flags and the provider's syncstate
 * table.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import static com.sec.android.sCloudSync.Host.app;
import static com.sec.android.sCloudSync.Host.cloud;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;

import com.sec.android.sCloudSync.CloudTestBase;
import com.sec.android.sCloudSync.Host;
import com.sec.android.sCloudSync.IDataSync.IDataSync;
import com.sec.android.sCloudSync.Services.SBrowserSyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SyncManagerShadow;

/** The rules and error paths of the new sync core, run through the browser-data service's tabs. */
@RunWith(RobolectricTestRunner.class)
public class AbstractSyncAdapterTest extends CloudTestBase {
    private static final String CID = "TABS_CID_PLACEHOLDER";
    /**
     * The browser provider's tabs table, queried directly to count rows still marked dirty.
     */
    private static final Uri TABS = Uri.parse("content://com.sec.android.app.sbrowser/tabs");

    @Before
    public void setUpBrowser() {
        Host.installBrowserApp();
        Host.setBrowserSync("sync_internet_data", 1);
        Host.setBrowserSync("sync_open_pages", 1);
        Host.insertBrowserRow("tabs", "Mail", "http://mail.example.com");
    }

    private int dirtyTabs() {
        Cursor c = app().getContentResolver().query(TABS, null, "dirty = 1", null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void maintenanceStopsTheSync() throws Exception {
        // While a maintenance window is set, the sync must send no set request, post one
        // notification, and leave the tab dirty.
        cloud.maintenance = "1800000000000,1800003600000";
        Host.browserSync(mAccount);
        assertFalse(cloud.requests().contains("POST /kvs/?action=set"));
        assertEquals(1, shadowOf(app().getSystemService(NotificationManager.class)).size());
        assertEquals(1, dirtyTabs());
    }

    @Test
    public void fullStorageIsReportedAndTheSyncTimeSaved() throws Exception {
        cloud.setSizeLimit(10);
        // One remote tab is waiting to be downloaded while the 10-byte limit blocks the upload.
        // The download still counts as an insert and the local tab stays dirty.
        cloud.set(CID, "DATASYNC_TABS_other_1", "{\"title\":\"Maps\"}");
        SyncResult result = Host.browserSync(mAccount);
        assertTrue(result.databaseError);
        assertEquals(1, dirtyTabs());
        assertEquals(1, result.stats.numInserts);
        // A syncstate row starting with TABS shows the sync time was saved even though the result
        // flags databaseError.
        Cursor c = app().getContentResolver().query(Uri.parse("content://com.sec.android.app.sbrowser/syncstate"),
                new String[] { "data" }, null, null, null);
        assertTrue(c.moveToFirst() && c.getString(0).startsWith("TABS"));
        c.close();
    }

    @Test
    public void staleTokenIsRefreshedForTheNextSync() throws Exception {
        Host.browserSync(mAccount);
        cloud.renewAccessToken();
        // A second tab is added before the failing sync. After the retry the cloud must hold both
        // the earlier tab and the new one.
        Host.insertBrowserRow("tabs", "News", "http://news.example.com");
        assertEquals(1, Host.browserSync(mAccount).stats.numAuthExceptions);
        assertEquals(0, Host.browserSync(mAccount).stats.numAuthExceptions);
        assertEquals(2, cloud.items(CID).size());
    }

    @Test
    public void cancelStopsTheSync() throws Exception {
        // The hook runs when the cloud receives a request. It binds to the running service and
        // calls cancelSync mid-sync, rethrowing any failure so the test can't pass when the cancel
        // never happened.
        cloud.onRequest = () -> {
            try {
                IDataSync.Stub.asInterface(SyncManagerShadow.bind(SBrowserSyncService.class)).cancelSync();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
        Host.browserSync(mAccount);
        assertFalse(cloud.requests().contains("POST /kvs/?action=set"));
        assertEquals(1, dirtyTabs());
    }
}
