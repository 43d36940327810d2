/*
 * Runs the memo sync adapter through three syncs against cloud and checks both sides after each
 * one. First, a memo inserted as the memo app does is uploaded. Next, a value written to the cloud
 * as another device would is downloaded. Last, deleting the first memo locally deletes its cloud
 * key without a new set. Every step calls Host.sync with SyncService and AUTHORITY, then reads
 * cloud.items(CID) and the memo rows ordered by _id. The steps share one account and build on each
 * other's state, so their order matters.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import static com.sec.android.sCloudSync.Host.app;
import static com.sec.android.sCloudSync.Host.cloud;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.sec.android.sCloudSync.Contracts.TMemoContract;
import com.sec.android.sCloudSync.CloudTestBase;
import com.sec.android.sCloudSync.Host;
import com.sec.android.sCloudSync.TMemoSyncAdapter.SyncService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.CloudServerStandIn.Item;

@RunWith(RobolectricTestRunner.class)
public class TMemoSyncAdapterTest extends CloudTestBase {
    /**
     * The cid whose store every cloud assertion reads; the adapter's items are expected there.
     */
    private static final String CID = "TMEMO_CID_PLACEHOLDER";
    private static final String AUTHORITY = "com.samsung.sec.android";

    /** Inserts a memo of the account as the memo app does. */
    static Uri insertMemo(Account account, String title) {
        ContentValues memo = new ContentValues();
        memo.put("title", title);
        // The account columns tie the memo to the account that the sync runs for.
        memo.put("account_name", account.name);
        memo.put("account_type", account.type);
        return app().getContentResolver().insert(TMemoContract.MEMO_URI, memo);
    }

    private Cursor memos() {
        // Sorted by _id, so the first row is the memo inserted locally and the last is the one
        // downloaded later.
        return app().getContentResolver().query(TMemoContract.MEMO_URI, null, null, null, "_id");
    }

    @Test
    public void memosSyncBothWays() throws Exception {
        // The returned URI is kept for the delete in the last step.
        Uri local = insertMemo(mAccount, "local memo");
        Host.sync(SyncService.class, mAccount, AUTHORITY);

        Map<String, Item> items = cloud.items(CID);
        assertEquals(1, items.size());
        // Only one item exists, so the first key is the uploaded memo's; the adapter builds that
        // key, so only its fixed prefix is checked.
        String key = items.keySet().iterator().next();
        assertTrue(key.startsWith("DATASYNC_TMEMO_355000000000001_"));
        assertEquals("local memo", new JSONObject(items.get(key).value).getString("title"));
        Cursor c = memos();
        c.moveToFirst();
        // After an upload the row is no longer dirty, sync1 holds the cloud key and sync2 the
        // timestamp the cloud gave the write, which ties the row to its item.
        assertEquals(0, c.getInt(c.getColumnIndex("dirty")));
        assertEquals(key, c.getString(c.getColumnIndex("sync1")));
        assertEquals(items.get(key).timestamp, c.getLong(c.getColumnIndex("sync2")));
        c.close();

        // The remote value itself carries dirty 1, yet the downloaded row must still end up with
        // dirty 0.
        cloud.set(CID, "DATASYNC_TMEMO_other_1", new JSONObject().put("title", "remote memo")
                .put("dirty", 1).put("account_name", mAccount.name).put("account_type", mAccount.type).toString());
        Host.sync(SyncService.class, mAccount, AUTHORITY);
        c = memos();
        assertEquals(2, c.getCount());
        c.moveToLast();
        assertEquals("remote memo", c.getString(c.getColumnIndex("title")));
        assertEquals("DATASYNC_TMEMO_other_1", c.getString(c.getColumnIndex("sync1")));
        assertEquals(0, c.getInt(c.getColumnIndex("dirty")));
        c.close();

        // The downloaded memo is not sent back: this sync only deletes.
        int served = cloud.requests().size();
        app().getContentResolver().delete(local, null, null);
        Host.sync(SyncService.class, mAccount, AUTHORITY);
        // The cloud keeps a deleted key as an item flagged deleted, so get(key) is not null here.
        assertTrue(cloud.items(CID).get(key).deleted);
        // Only requests after served are searched, so the set calls of the first sync don't count.
        assertFalse(cloud.requests().subList(served, cloud.requests().size()).contains("POST /kvs/?action=set"));
        c = memos();
        // Only the downloaded memo is left among the rows.
        assertEquals(1, c.getCount());
        c.close();
    }
}
