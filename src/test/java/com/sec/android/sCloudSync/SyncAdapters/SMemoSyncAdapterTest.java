/*
 * Checks S Memo sync, where a memo row may name an image file under the memo app's folder. Rows go
 * to the cloud collection as records, files go up separately, and a file tracker table maps each
 * file path to the record key that owns it. Tests build rows and files, run sync(), and compare
 * the cloud's items and files, the tracker and the disk. emptyDevice simulates a new device before
 * a sync that must bring rows, files and folder links back. removeFiles deletes the folder after
 * every test so files can't leak into the next test.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import static com.sec.android.sCloudSync.Host.app;
import static com.sec.android.sCloudSync.Host.cloud;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.sec.android.sCloudSync.CloudTestBase;
import com.sec.android.sCloudSync.Contracts.SMemoContract;
import com.sec.android.sCloudSync.Host;
import com.sec.android.sCloudSync.SMemoSyncAdapter.SyncService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** S Memo's rows and the files they name, in the memo app's own folder. */
@RunWith(RobolectricTestRunner.class)
public class SMemoSyncAdapterTest extends CloudTestBase {
    /**
     * Collection key for S Memo records and files on the cloud.
     */
    private static final String CID = "X08g96bD1C";
    private static final File SMEMO = new File("/mnt/sdcard/Application/SMemo");
    private static final String IMAGE = "/mnt/sdcard/Application/SMemo/switcher/memo1.png";

    @After
    public void removeFiles() throws Exception {
        // Walking in reverse order visits children before their directories, so each directory is
        // already empty when it is deleted.
        if (SMEMO.exists()) Files.walk(SMEMO.toPath()).sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    private void sync() throws Exception {
        Host.sync(SyncService.class, mAccount, "com.sec.android.widgetapp.q1_penmemo");
    }

    private static void write(String path, byte[] bytes) throws Exception {
        // Creates missing parent folders first, because Files.write fails when the directory
        // doesn't exist.
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), bytes);
    }

    /**
     * Inserts a memo owned by the test account. folder 1 marks a folder row, and folderKey fills
     * sync4; the restore test shows the parent link survives a round trip.
     */
    private long insertMemo(String title, String image, long parent, int folder, String folderKey) {
        ContentValues memo = new ContentValues();
        memo.put("Title", title);
        memo.put("SwitcherImage", image);
        memo.put("ParentID", parent);
        memo.put("IsFolder", folder);
        memo.put("sync4", folderKey);
        memo.put("account_name", mAccount.name);
        memo.put("account_type", mAccount.type);
        return ContentUris.parseId(app().getContentResolver().insert(SMemoContract.SMEMO_URI, memo));
    }

    /**
     * Returns one column of the first non-deleted memo with that title, or null. The deleted = 0
     * condition skips rows that are only flagged for deletion.
     */
    private String memo(String column, String title) {
        Cursor c = app().getContentResolver().query(SMemoContract.SMEMO_URI, new String[] { column },
                "Title = ? AND deleted = 0", new String[] { title }, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    /** The device loses its memos, their files and its sync time, as a new device would. */
    private void emptyDevice() {
        // Removes all memos with the sync-adapter flag. The tracker, sync metadata and image go as
        // well, so the next sync runs with no record of earlier uploads.
        app().getContentResolver().delete(SMemoContract.SMEMO_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true").build(), null, null);
        app().getContentResolver().delete(SMemoContract.FILETRACKER_URI, null, null);
        app().getSharedPreferences("SyncMetaData", 0).edit().clear().commit();
        new File(IMAGE).delete();
    }

    /**
     * Counts upload requests only, to see which syncs send files.
     */
    private long uploads() {
        return cloud.requests().stream().filter(r -> r.endsWith("?action=upload")).count();
    }

    @Test
    public void memoAndItsFileSyncBothWays() throws Exception {
        write(IMAGE, new byte[] { 7, 8, 9 });
        long folder = insertMemo("Shopping", null, 0, 1, "folder-1");
        long memo = insertMemo("groceries", IMAGE, folder, 0, null);
        sync();

        // Two items are expected, the folder and the memo.
        assertEquals(2, cloud.items(CID).size());
        assertArrayEquals(new byte[] { 7, 8, 9 }, cloud.files(CID).get(IMAGE));
        Cursor tracker = app().getContentResolver().query(SMemoContract.FILETRACKER_URI, null, "FilePath = ?",
                new String[] { IMAGE }, null);
        assertTrue(tracker.moveToFirst());
        String key = tracker.getString(tracker.getColumnIndex("sMemoId"));
        tracker.close();
        // The tracker row for the image names the memo's record key on the cloud. That key is
        // reused below to check the deletion.
        assertTrue(cloud.items(CID).containsKey(key));

        emptyDevice();
        sync();
        assertArrayEquals(new byte[] { 7, 8, 9 }, Files.readAllBytes(new File(IMAGE).toPath()));
        // The restored child's ParentID must equal the restored folder's new local _id, which
        // proves the link was rebuilt from keys rather than old ids.
        assertEquals(memo("_id", "Shopping"), memo("ParentID", "groceries"));

        // An ordinary delete, without the sync-adapter flag, is what the next sync turns into a
        // deleted record and a removed server file.
        app().getContentResolver().delete(SMemoContract.SMEMO_URI, "Title = 'groceries'", null);
        sync();
        assertTrue(cloud.items(CID).get(key).deleted);
        assertNull(cloud.files(CID).get(IMAGE));
    }

    @Test
    public void filesGoUpOnlyWhenChangedIntoFoldersMadeOnce() throws Exception {
        write(IMAGE, new byte[] { 1 });
        long memo = insertMemo("note", IMAGE, 0, 0, null);
        sync();
        // The first sync makes two upload requests and creates the folder once with ors create.
        assertEquals(2, uploads());
        assertTrue(cloud.requests().contains("POST /ors/?action=create"));

        Uri row = ContentUris.withAppendedId(SMemoContract.SMEMO_URI, memo);
        ContentValues edit = new ContentValues();
        edit.put("Title", "note, edited");
        app().getContentResolver().update(row, edit, null, null);
        // Changing only the title must not send the file again, so the upload count stays 2.
        sync();
        assertEquals(2, uploads());

        // New bytes plus a row update make the file go up once more: 3 uploads, and the server
        // holds the new content.
        write(IMAGE, new byte[] { 2 });
        app().getContentResolver().update(row, edit, null, null);
        sync();
        assertEquals(3, uploads());
        assertArrayEquals(new byte[] { 2 }, cloud.files(CID).get(IMAGE));
    }

    @Test
    public void aMemoWhoseFileIsMissingOnTheServerIsDropped() throws Exception {
        // The record names an image the cloud has no file for. The memo must not be stored, and
        // the server record ends up deleted.
        cloud.set(CID, "DATASYNC_SMEMO_other_1", new JSONObject().put("PENMEMO", new JSONObject()
                .put("Title", "orphan").put("IsFolder", 0).put("SwitcherImage", IMAGE)).put("EXTDATA", new org.json.JSONArray()).toString());
        sync();
        assertNull(memo("_id", "orphan"));
        assertTrue(cloud.items(CID).get("DATASYNC_SMEMO_other_1").deleted);
    }

    @Test
    public void aMemoWithoutFolderFlagOrExtraDataPathIsStored() throws Exception {
        // A record without IsFolder, whose EXTDATA entry carries no path, must still be stored.
        cloud.set(CID, "DATASYNC_SMEMO_other_2", new JSONObject().put("PENMEMO", new JSONObject().put("Title", "plain"))
                .put("EXTDATA", new org.json.JSONArray().put(new JSONObject().put("Type", 3))).toString());
        sync();
        assertTrue(memo("_id", "plain") != null);
    }

    @Test
    public void cancelStopsTheSync() throws Exception {
        insertMemo("note", null, 0, 0, null);
        // The cancel fires on a cloud request, so no set request may follow.
        Host.cancelOnRequest(SyncService.class);
        sync();
        assertFalse(cloud.requests().contains("POST /kvs/?action=set"));
    }
}
