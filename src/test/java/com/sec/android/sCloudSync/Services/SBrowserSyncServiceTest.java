/*
 * Exercises the browser-data sync end to end against the in-memory cloud held by Host. It inserts
 * bookmark, tab and saved-page rows into the browser provider, runs a sync for the account from
 * CloudTestBase, and checks both what reached the server and what came back down. Every test
 * starts from setUpBrowser, which turns on the master internet-data switch and the bookmark and
 * open-page switches but leaves saved pages off. Each expectation about which collection gets
 * filled follows from those four settings.
 */
package com.sec.android.sCloudSync.Services;

import static com.sec.android.sCloudSync.Host.app;
import static com.sec.android.sCloudSync.Host.cloud;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.sec.android.sCloudSync.CloudTestBase;
import com.sec.android.sCloudSync.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SBrowserSyncServiceTest extends CloudTestBase {
    /**
     * Cloud collection key for bookmarks. Folders and bookmarks both land here, so the first sync
     * expects two items.
     */
    static final String BOOKMARKS_CID = "4OuNBe4y9z";

    @Before
    public void setUpBrowser() {
        Host.installBrowserApp();
        Host.setBrowserSync("sync_internet_data", 1);
        Host.setBrowserSync("sync_bookmarks", 1);
        Host.setBrowserSync("sync_open_pages", 1);
        // Saved pages stay off, which is why the savedpages row inserted in the first test never
        // reaches the server.
        Host.setBrowserSync("sync_saved_pages", 0);
    }

    @Test
    public void enabledBrowserDataSyncsBothWays() throws Exception {
        ContentValues folder = new ContentValues();
        folder.put("title", "Work");
        folder.put("folder", 1);
        // At least one uploaded record must carry this folder key under sync3, which the assertion
        // after the first sync checks.
        folder.put("sync4", "folder-1");
        long folderId = Host.insertBrowserRow("bookmarks", folder);
        ContentValues bookmark = new ContentValues();
        bookmark.put("title", "Docs");
        bookmark.put("url", "http://docs.example.com");
        bookmark.put("parent", folderId);
        Host.insertBrowserRow("bookmarks", bookmark);
        Host.insertBrowserRow("tabs", "Mail", "http://mail.example.com");
        Host.insertBrowserRow("savedpages", "Recipe", "http://food.example.com");

        Host.browserSync(mAccount);
        assertEquals(2, cloud.items(BOOKMARKS_CID).size());
        assertTrue(cloud.items(BOOKMARKS_CID).values().stream().anyMatch(i -> i.value.contains("\"sync3\":\"folder-1\"")));
        assertEquals("Mail", new JSONObject(cloud.items("TABS_CID_PLACEHOLDER").values().iterator().next().value).getString("title"));
        assertTrue(cloud.items("SAVEDPAGES_CID_PLACEHOLDER").isEmpty());

        // News names the existing folder by its key, so after the download its local parent must
        // resolve to folderId.
        cloud.set(BOOKMARKS_CID, "DATASYNC_BROWSER_other_1", new JSONObject().put("title", "News")
                .put("url", "http://news.example.com").put("folder", 0).put("sync3", "folder-1").toString());
        // Blog names an unknown folder key and a raw parent of 57. The expected parent of 0 shows
        // that the remote parent id is not used, and an unresolved key files the bookmark at the
        // top level.
        cloud.set(BOOKMARKS_CID, "DATASYNC_BROWSER_other_2", new JSONObject().put("title", "Blog")
                .put("url", "http://blog.example.com").put("folder", 0).put("parent", 57).put("sync3", "folder-9").toString());
        Host.browserSync(mAccount);
        assertEquals(folderId, parentOf("News"));
        assertEquals(0, parentOf("Blog"));
    }

    /**
     * Reads the parent column of the bookmark with the given title. It fails the test if no row
     * matches, and returns the first row's value if several match.
     */
    private static long parentOf(String title) {
        Cursor c = app().getContentResolver().query(Uri.withAppendedPath(Host.BROWSER, "bookmarks"), new String[] { "parent" },
                "title = ?", new String[] { title }, null);
        assertTrue(c.moveToFirst());
        long parent = c.getLong(0);
        c.close();
        return parent;
    }

    /**
     * With the master switch off, the per-type switches set in setUpBrowser don't matter: the
     * cloud must record no request at all.
     */
    @Test
    public void nothingSyncsWhenInternetDataIsOff() throws Exception {
        Host.setBrowserSync("sync_internet_data", 0);
        Host.insertBrowserRow("tabs", "Mail", "http://mail.example.com");
        Host.browserSync(mAccount);
        assertTrue(cloud.requests().isEmpty());
    }
}
