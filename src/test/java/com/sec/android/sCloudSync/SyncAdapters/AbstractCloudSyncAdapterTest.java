/*
 * Checks the older sync core's error handling and paging through the T Memo service. Each test
 * arranges state on the in-memory cloud or the relay, runs one synchronous sync with sync(), and
 * inspects the SyncResult, the cloud's recorded requests and the memo table's dirty flags. A memo
 * that failed to go up must stay dirty so that a later sync can retry it.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import static com.sec.android.sCloudSync.Host.app;
import static com.sec.android.sCloudSync.Host.cloud;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;

import com.sec.android.sCloudSync.Contracts.TMemoContract;
import com.sec.android.sCloudSync.CloudTestBase;
import com.sec.android.sCloudSync.Host;
import com.sec.android.sCloudSync.TMemoSyncAdapter.SyncService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules and error paths of the old sync core, run through the T Memo sync service. */
@RunWith(RobolectricTestRunner.class)
public class AbstractCloudSyncAdapterTest extends CloudTestBase {
    private static final String CID = "TMEMO_CID_PLACEHOLDER";

    /**
     * Runs one sync pass for the memo authority and returns its result. Tests call it several
     * times to observe retries.
     */
    private SyncResult sync() throws Exception {
        return Host.sync(SyncService.class, mAccount, "com.samsung.sec.android");
    }

    /**
     * Counts memo rows matching a raw SQL selection; a null selection counts all rows.
     */
    private int count(String selection) {
        Cursor c = app().getContentResolver().query(TMemoContract.MEMO_URI, null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void refusedSignInSendsNothing() throws Exception {
        // With relay status 1 the sign-in is refused: the sync must report one auth exception and
        // send nothing to the cloud.
        Host.relay.status = 1;
        TMemoSyncAdapterTest.insertMemo(mAccount, "memo");
        assertEquals(1, sync().stats.numAuthExceptions);
        assertTrue(cloud.requests().isEmpty());
    }

    @Test
    public void staleTokenIsRefreshedForTheNextSync() throws Exception {
        // A first sync signs in so that a token exists before it is invalidated.
        sync();
        cloud.renewAccessToken();
        TMemoSyncAdapterTest.insertMemo(mAccount, "memo");
        // The first sync after renewAccessToken fails with an auth exception but leaves a fresh
        // token. The next sync succeeds and uploads the memo.
        assertEquals(1, sync().stats.numAuthExceptions);
        assertEquals(0, sync().stats.numAuthExceptions);
        assertEquals(1, cloud.items(CID).size());
    }

    @Test
    public void fullStorageIsReportedAndTheMemoStaysDirty() throws Exception {
        // With a 10-byte limit the memo can't be stored: databaseError is set, one notification is
        // posted, and the row stays dirty.
        cloud.setSizeLimit(10);
        TMemoSyncAdapterTest.insertMemo(mAccount, "a memo longer than ten bytes");
        assertTrue(sync().databaseError);
        assertEquals(1, shadowOf(app().getSystemService(NotificationManager.class)).size());
        assertEquals(1, count("dirty = 1"));
        assertTrue(cloud.items(CID).isEmpty());
    }

    @Test
    public void keysArePagedAndTheServerWinsAConflict() throws Exception {
        // 260 keys are meant to span more than one page of the key listing. Any key dropped or
        // repeated at a page boundary would change the count of 260.
        for (int i = 0; i < 260; i++) {
            cloud.set(CID, String.format("DATASYNC_TMEMO_other_%03d", i), new JSONObject().put("title", "remote " + i).toString());
        }
        sync();
        assertEquals(260, count(null));

        ContentValues edit = new ContentValues();
        edit.put("title", "local edit");
        // The memo is edited both locally and on the server before the next sync. The server copy
        // must win: the local title is overwritten, dirty is cleared, and the local edit is not
        // pushed back.
        app().getContentResolver().update(TMemoContract.MEMO_URI, edit, "sync1 = 'DATASYNC_TMEMO_other_000'", null);
        cloud.set(CID, "DATASYNC_TMEMO_other_000", new JSONObject().put("title", "server edit").toString());
        sync();
        assertEquals(1, count("title = 'server edit' AND dirty = 0"));
        assertEquals(0, count("title = 'local edit'"));
        assertEquals("server edit", new JSONObject(cloud.items(CID).get("DATASYNC_TMEMO_other_000").value).getString("title"));
    }

    @Test
    public void cancelStopsTheSync() throws Exception {
        TMemoSyncAdapterTest.insertMemo(mAccount, "memo");
        // Cancellation fires from inside a cloud request, so the sync must stop before any set
        // request and the memo stays dirty.
        Host.cancelOnRequest(SyncService.class);
        sync();
        assertFalse(cloud.requests().contains("POST /kvs/?action=set"));
        assertEquals(1, count("dirty = 1"));
    }
}
