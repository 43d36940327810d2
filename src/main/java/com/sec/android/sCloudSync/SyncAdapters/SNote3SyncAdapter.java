/*
 * Synchronizes the note records in the content provider with a cloud key-value store, and moves
 * each note's attached files to and from a per-note folder on a file service. AbstractSyncAdapter
 * drives the sync. This subclass supplies its columns, URIs and selection, and overrides the
 * server fetch, the pre-sync pruning, the upload and the local update so that files travel with
 * their records. SNote3Builder, held as mBuilder, gathers the lists these overrides read: files to
 * upload and delete, files to download, snb paths, JSON strings and pending provider operations.
 * Uploads read each file through the provider and push it to "/SNOTE3/<key>/". Downloads are
 * staged in a temp folder and written back through provider openFile calls. Notes whose files
 * failed are stripped from the pending batch before doApplyBatch.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncStats;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Builders.SNote3.SNote3Builder;
import com.sec.android.sCloudSync.Constants.SNote3Contract;
import com.sec.android.sCloudSync.Records.KVSItem;
import com.sec.android.sCloudSync.Records.ORSResponse;
import com.sec.android.sCloudSync.Records.RecordBase;
import com.sec.android.sCloudSync.Records.RecordItem;
import com.sec.android.sCloudSync.Records.RecordORSItem;
import com.sec.android.sCloudSync.Records.RecordSetItem;
import com.sec.android.sCloudSync.ServiceManagers.SCloudServiceManager;
import com.sec.android.sCloudSync.Tools.AppTool;
import com.sec.android.sCloudSync.Tools.FileTool;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.SyncException;
import com.sec.android.sCloudSync.Util.TimeManager;
import com.sec.android.sCloudSync.Util.UtilConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Nearly every provider effect here goes through getProvider().openFile on special SNote3Contract
 * URIs whose descriptor is ignored, so opening such a URI acts as a command keyed by the
 * "filename" and "privatekey" query parameters.
 */
public class SNote3SyncAdapter extends AbstractSyncAdapter {
    /**
     * Shared, unchanging values that set dirty to 1. removePreSyncedRecords applies them to every
     * file-detail row of a note whose server record is marked deleted.
     */
    private static final ContentValues DIRTY_VALUES = new ContentValues();

    static {
        DIRTY_VALUES.put("dirty", 1);
    }

    private static final String TAG = "SNote3SyncAdapter";
    /**
     * Final but set per instance in the constructor, because it depends on the context's data
     * directory; it holds downloaded files for existing notes until they are copied into the
     * provider.
     */
    private final String TEMP_FOLDER;
    /**
     * Every server file path is this prefix plus the note key, a slash and the file's last path
     * segment; key "k1" and local path "/a/b/p1.jpg" give "/SNOTE3/k1/p1.jpg".
     */
    private final String SERVER_SNOTE_FOLDER = "/SNOTE3/";
    /**
     * FILENAME, PRIVATEKEY, JSON and TIMESTAMP are query-parameter names appended to provider
     * URIs; CHECKSUM is the metadata name sent with each uploaded file.
     */
    private final String FILENAME = "filename";
    private final String SLASH = "/";
    private final String JSON = "json";
    private final String PRIVATEKEY = "privatekey";
    private final String CHECKSUM = "checksum";
    private final String TIMESTAMP = "timestamp";
    /**
     * Static read buffer of 1048576 bytes used by handleSetList, which copies each chunk into a
     * ByteArrayOutputStream, so a file of any size is read in chunks of at most this length.
     */
    private static byte[] mData = new byte[1024 * 1024];

    public SNote3SyncAdapter(final Context context) {
        // The service manager gets the same cid string that getCid returns, so both sides address
        // the same server collection.
        super(context, new SCloudServiceManager(context, "PM3HWwUYhP", true));

        // Gives "<dataDir>/files/temp/"; the trailing slash lets file names be appended directly.
        TEMP_FOLDER = context.getApplicationInfo().dataDir + "/files/temp/";
    }

    /**
     * Column of the sync-state row that the base class reads and writes.
     */
    @Override
    protected String getSyncStateDataColumn() {
        return "data";
    }

    /**
     * Provider URI where the base class keeps this adapter's sync state.
     */
    @Override
    protected Uri getSyncStateURI() {
        return SNote3Contract.SNOTE_SYNC_STATE_URI;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Adapter name reported to the base class.
     */
    @Override
    protected String getSyncAdapterName() {
        return "S-NOTE3";
    }

    /**
     * Note table URI; queries, deletes and updates on notes all start from it, with the caller and
     * account parameters added.
     */
    @Override
    protected Uri getContentUri() {
        return SNote3Contract.FILE_CONTENT_URI;
    }

    /**
     * Selects this account's dirty notes; account "a" of type "t" gives account_name = 'a' AND
     * account_type = 't' AND dirty = 1, with the values concatenated into the SQL as they are.
     */
    @Override
    protected String getLocalUpdatesSelection() {
        return getAccountName() + " = '" + getAccount().name + "'"
                + " AND "
                + getAccountType()
                + " = '"
                + getAccount().type
                + "'" + " AND " + getDirtyColumnName() + " = " + 1;
    }

    /**
     * The flag read in removePreSyncedRecords: a row with deleted 1 and dirty 0 is purged there.
     */
    @Override
    protected String getDeletedColumnName () {
        return "deleted";
    }

    /**
     * sync1 holds the server key of a note; removePreSyncedRecords and the failed-insert cleanup
     * match notes by it.
     */
    @Override
    protected String getKeyColumnName() {
        return "sync1";
    }

    /**
     * sync2 holds the timestamp last uploaded to the server; removePreSyncedRecords compares it
     * with the server item's timestamp.
     */
    @Override
    protected String getTimeStampColumnName() {
        return "sync2";
    }

    /**
     * Local row id; file-detail rows point at it through their spd_id column.
     */
    @Override
    protected String getIdColumnName() {
        return "_id";
    }

    @Override
    protected String getDirtyColumnName() {
        return "dirty";
    }

    @Override
    protected String getCallerSyncAdapter() {
        return UtilConstants.CALLER_IS_SYNCADAPTER;
    }

    @Override
    protected String getAccountName() {
        return "account_name";
    }

    @Override
    protected String getAccountType() {
        return "account_type";
    }

    @Override
    protected String getCid() {
        return "PM3HWwUYhP";
    }

    /**
     * A new builder is returned on every call, bound to the current provider, account and context;
     * the casts of mBuilder to SNote3Builder elsewhere rely on it being this type.
     */
    @Override
    protected AbstractBuilder getBuilder() {
        return new SNote3Builder(getProvider(), getAccount(), getContext());
    }

    /**
     * removePreSyncedRecords looks columns up by name, so the order of this projection does not
     * matter there.
     */
    @Override
    protected String[] getProjection() {
        return new String[]{getIdColumnName(), getKeyColumnName(),
                getTimeStampColumnName(), getDeletedColumnName(), getDirtyColumnName()};
    }

    /**
     * Reads column 0 of the first row of the sync-setting URI. Only a value of "true", in any
     * case, lets the sync go on. Any other value throws SyncException(15). A null cursor, no rows
     * or a RemoteException return false without throwing. Leftover snb files are cleared only on
     * the true path.
     */
    @Override
    protected boolean prepareSync() throws SyncException {
        boolean result = false;
        Uri uri = UriTool.addCallerIsSyncAdapterParameter(
                SNote3Contract.SYNC_SETTING_URI, getCallerSyncAdapter());
        Cursor cursor = null;

        try {
            // Null projection: the setting is taken from column 0, whatever the provider puts
            // first.
            cursor = getProvider().query(uri, null, null, null, null);
            if(null!=cursor) {
                if (cursor.moveToFirst()) {
                    String syncSetting = cursor.getString(0);

                    LOG.d(TAG, "SNote3 SyncSetting : " + syncSetting);
                    // parseBoolean gives false for null or for any text except "true", so a
                    // missing value counts as off.
                    result = Boolean.parseBoolean(syncSetting);

                    if (!result) {
                        throw new SyncException(15);
                    }
                }
            }

        } catch (RemoteException e) {
            e.printStackTrace();
            result = false;
            return result;
        } finally {
            if (cursor!=null) {
                cursor.close();
                cursor = null;
            }
        }

        if(result)
        {
            //delete snb files created earlier and stored in local storage
            clearGarbage();
        }

        return result;
    }

    /**
     * Opening DELETEALLSNB_CONTENT_URI asks the provider to remove the snb files left in local
     * storage. The descriptor is not kept, the three exception types are logged and swallowed, and
     * the result is always true.
     */
    private boolean clearGarbage()
    {
        Uri clearGarbage = SNote3Contract.DELETEALLSNB_CONTENT_URI.buildUpon().build();
        try {
            getProvider().openFile(clearGarbage, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }

        return true ;
    }


    /**
     * Only the count decides, and uploadsize is not read: 3 of 5 gives true, 5 of 5 gives false.
     */
    @Override
    protected boolean checkUploadLimit(long uploadsize, long totalSize, long currentCount) {
        boolean result = false;

        if (currentCount<totalSize) {
            result = true;
        }
        return result;
    }


    //Function takes care of TMEMO2 separation
    @Override
    protected Map<String, KVSItem> getServerUpdates() throws SyncException
    {
        // When the provider reports a supported application whose name contains "TMEMO2", every
        // server key without "_TMEMO2" is dropped. Keys "a_TMEMO2" and "b" leave only "a_TMEMO2".
        // Otherwise the base class's map is returned unchanged.
        Map<String, KVSItem> itemsToBeRemoved;
        Map <String, KVSItem> serverRecords = super.getServerUpdates();
        itemsToBeRemoved = new HashMap<String, KVSItem>();

        if(null != serverRecords && !serverRecords.isEmpty())
        {
            // getAppSupportUri supplies APP_INFO_URI; a null name leaves all records in place.
            String appName = AppTool.getSupportedApplication(getProvider(), getAppSupportUri());

            if(null != appName && appName.contains("TMEMO2"))
            {
                Set<String> keyset = serverRecords.keySet();

                for(String key : keyset)
                {
                    if(!key.contains("_TMEMO2"))
                    {
                        itemsToBeRemoved.put(key,serverRecords.get(key));
                    }

                }
            }

            // Removal happens in this second pass because removing from serverRecords while
            // walking its key set would throw ConcurrentModificationException.
            if(!itemsToBeRemoved.isEmpty())
            {
                Set<String> keyset = itemsToBeRemoved.keySet();
                for(String key : keyset)
                {
                    serverRecords.remove(key);
                }
            }
        }
        return serverRecords;
    }


    /**
     * Prunes local notes already matching the server before the base class runs its own pruning.
     * It returns false for null or empty input, on a RemoteException from the query, or when the
     * cursor is null. In that last case the base class is also skipped. An empty cursor still
     * reaches the base-class call.
     */
    @Override
    protected boolean removePreSyncedRecords(Map<String, KVSItem> uServerRecords) {
        boolean bReturn = false;

        if (null != uServerRecords && !uServerRecords.isEmpty()) {

            Set<String> keyset = uServerRecords.keySet();
            // About 260 characters are reserved per key, so the selection seldom needs to grow.
            StringBuilder serversyncIds = new StringBuilder(
                    (keyset.size() + 1) * 260);

            serversyncIds.append(getKeyColumnName()).append(" IN (");
            // AppTool.appendIds formats the key list inside the parentheses, giving sync1 IN
            // (...).
            AppTool.appendIds(serversyncIds, keyset);
            serversyncIds.append(')');

            Uri syncUri = null;

            Uri notesUri = getContentUri();

            // The query URI carries the sync-adapter caller flag and the account, and the same URI
            // is used for the delete below.
            syncUri = UriTool.addCallerIsSyncAdapterParameter(notesUri,
                    getCallerSyncAdapter());
            syncUri = syncUri
                    .buildUpon()
                    .appendQueryParameter(getAccountName(), getAccount().name)
                    .appendQueryParameter(getAccountType(), getAccount().type)
                    .build();

            Cursor cursor = null;

            try {
                cursor = getProvider().query(syncUri, getProjection(),
                        serversyncIds.toString(), null, null);
            } catch (RemoteException e) {
                LOG.e(getTag(), "RemovePreSyncedRecords: Exception in calling query " + e.getMessage());
                bReturn = false;
                return bReturn;
            }

            if (cursor == null) {
                LOG.i(getTag(), "RemovePreSyncedRecords: (ERROR)Cursor is null");
            } else {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    LOG.i(getTag(), "RemovePreSyncedRecords: there is nothing to be removed.");
                } else {
                    String key;
                    KVSItem kvsItem;

                    int id_index = cursor.getColumnIndex(getIdColumnName());
                    int key_index = cursor.getColumnIndex(getKeyColumnName());
                    int time_index = cursor.getColumnIndex(getTimeStampColumnName());
                    int dirtyIndex = cursor.getColumnIndex(getDirtyColumnName());
                    int deletedIndex = cursor.getColumnIndex(getDeletedColumnName());
                    do {
                        int id = cursor.getInt(id_index);
                        long modifiedTimeUploadedtoServer = cursor.getLong(time_index);
                        key = cursor.getString(key_index);
                        int dirtyField = cursor.getInt(dirtyIndex);
                        int deletedField = cursor.getInt(deletedIndex);

                        // A row whose key has no item in the map is only logged.
                        if ((kvsItem = uServerRecords.get(key)) != null) {
                            // Only rows whose uploaded timestamp is at least the server's are
                            // handled: local 200 against server 150 is processed, while server 250
                            // leaves the row alone.
                            if ( modifiedTimeUploadedtoServer >= kvsItem.getTimeStamp()) {
                                if (kvsItem.isDeleted()) {
                                    // A deleted server item marks all of this note's file-detail
                                    // rows dirty. This update goes through the context's
                                    // ContentResolver rather than getProvider().
                                    Uri notesfileDetailsUri = UriTool.addCallerIsSyncAdapterParameter(
                                                                    SNote3Contract.FILEDETAIL_CONTENT_URI, getCallerSyncAdapter()
                                                                ).buildUpon().build();

                                    int count = getContext().getContentResolver().update(notesfileDetailsUri, DIRTY_VALUES, "spd_id = " + id,null);
                                    LOG.f(getTag(), "UPDATE Detail DIRTY, Key : " + key + ", count : " + count);
                                }

                                // Only a row that is clean (dirty 0) and locally deleted (deleted
                                // 1) is purged; dirty rows stay so their changes are not lost.
                                if ( dirtyField == 0 && deletedField == 1 ) {
                                    try {
                                        // delete the record from provider if it is in deleted status.
                                        getProvider().delete(syncUri, getKeyColumnName() + "=" + "'" + key + "'",null);
                                        Uri notesfileDetailsUri = UriTool.addCallerIsSyncAdapterParameter(
                                                SNote3Contract.FILEDETAIL_CONTENT_URI, getCallerSyncAdapter()
                                        ).buildUpon().build();
                                        // File-detail rows are tied to the note through spd_id,
                                        // the note's _id read above, quoted here.
                                        getContext().getContentResolver().delete(notesfileDetailsUri, "spd_id=" + "'"+ id + "'",null);

                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            LOG.i(TAG, "Sync Broken : There is a duplicated record on Local.");
                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                }

                // Base-class pruning runs after this pass whenever the cursor was non-null.
                super.removePreSyncedRecords(uServerRecords);
                bReturn = true;
            }
        }
        return bReturn;
    }

    /**
     * Applies one server change to an existing local row. A server deletion calls mBuilder.delete
     * with the local id and counts a delete. Otherwise a non-null value that mBuilder.update
     * accepts counts an update. Anything else is only logged. False is returned only when the
     * delete throws RemoteException, so a failed update still reports true.
     */
    @Override public boolean doUpdateDelete(KVSItem item, RecordItem recItem, SyncStats stats) {

        if (recItem.isDeleted()) {
            try {
                mBuilder.delete(null, item.getID(), null, recItem.getKEY());
                stats.numDeletes++;
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        } else if (recItem.getValue() != null
                && mBuilder.update(recItem.getValue(),
                recItem.getTimeStamp(), item.getID(),
                recItem.getKEY())) {
            stats.numUpdates++;
        } else {
            LOG.i(TAG,
                    "Unable to update record with key:"
                            + recItem.getKEY());
        }

        return true ;
    }


    @Override
    public void updatetoServer(List<RecordSetItem> setList,
                               List<RecordBase> deleteList) throws SyncException, RemoteException {
        // Files are read from external storage, so a sync without mounted media stops with
        // SyncException(8) before any upload.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            throw new SyncException(8);
        }
        // SNote requires special upload handling because it needs to upload
        // files to the server.
        if(!handleSetList(setList))
        {
            // Reached only when handleSetList reports no failed file upload; after any failure the
            // records in setList and deleteList are not sent in this pass.
            super.updatetoServer(setList, deleteList);  //Let usual supper class upload records to Server
        }
    }


    /**
     * Has two modes and returns true if any server file delete failed. With a non-empty
     * deleteList, each note's file paths come from its file-detail rows. They are deleted on the
     * server one by one, and the local rows are removed to match. Otherwise, if setList has items
     * and the builder has a fileDeleteList, each listed file is deleted from the folder of every
     * item in setList.
     */
    @Override
    protected boolean handleDeleteList(List<RecordBase> deleteList, List<RecordSetItem> setList) throws SyncException, RemoteException {

        boolean bfileDeleteFailed = false;
        RecordBase recordItem;
        ORSResponse orsResponse;

        Uri notesFileDetailsUri = UriTool.addCallerIsSyncAdapterParameter(SNote3Contract.FILEDETAIL_CONTENT_URI, getCallerSyncAdapter());
        // The builder's list of server files to delete; it is used only in the second branch.
        List<String> fileDeleteList = ((SNote3Builder) mBuilder).getServerFileDeleteList();


        if (null != deleteList && !deleteList.isEmpty()) {
            String noteFileKey = null;

            StringBuilder clientNoteId = new StringBuilder();
            String[] projection = new String[] {"path"};

            Iterator<RecordBase> itrList = deleteList.iterator();
            while (itrList.hasNext()) {
                recordItem = itrList.next();
                // mLocalChangedRecords maps a server key to the local note id, which is used as
                // spd_id in the query below.
                Long key1 = mLocalChangedRecords.get(recordItem.getKEY());

                Cursor cur = getProvider().query(
                        notesFileDetailsUri,
                        projection,
                        "spd_id = " + key1,
                        null,
                        null );

                if (null != cur ) {
                    // The builder is reused for every note, so it is cleared before each "path IN
                    // (" selection is rebuilt.
                    clientNoteId.setLength(0);
                    boolean atleast1PathAdded = false;
                    clientNoteId.append("path").append(" IN (");

                    while (cur.moveToNext()) {
                        String fPath = cur.getString(cur.getColumnIndex("path"));
                        // Only the last path segment names the server file: "/x/y/p1.jpg" becomes
                        // "p1.jpg".
                        String[] str = fPath.split(SLASH);
                        String fname = str[str.length-1];
                        noteFileKey = recordItem.getKEY();

                        // Cancellation is checked before each network call, and the cursor is
                        // closed first so it is not left open when the exception escapes.
                        if (mbSyncCanceled) {
                            cur.close();
                            throw new SyncException(9);
                        }
                        orsResponse = getCloudServiceManager().getFileServiceManager().deleteFile(SERVER_SNOTE_FOLDER +noteFileKey + SLASH + fname);

                        int nRespCode = orsResponse.getResponseCode();
                        // Codes 0, 32002 and 32006 all count as done, so the local row for that
                        // path may be removed; any other code stops this note's loop.
                        if (0 == nRespCode || 32002 == nRespCode || 32006 == nRespCode) {
                            // Each path is quoted with its single quotes doubled, so it can sit
                            // inside the SQL IN list.
                            clientNoteId.append('\'').append(filterSingleQuote(fPath)).append('\'').append(',');
                            atleast1PathAdded = true;
                        } else {
                            // set delete status here
                            bfileDeleteFailed = true;
                            break;
                        }
                    }

                    cur.close();
                    int length = clientNoteId.length();
                    // Drops the trailing comma only when a path was added: "path IN ('a','b',"
                    // becomes "path IN ('a','b')", while no paths gives "path IN ()".
                    clientNoteId.setLength(length - (atleast1PathAdded?1:0));
                    clientNoteId.append(')');
                }
                // After a failure only the rows whose server files were removed are deleted, so
                // the others stay and are tried again; otherwise all rows with this spd_id go.
                if (bfileDeleteFailed) {
                    // remove only the file details whose files were deleted on the server.
                    getProvider().delete(notesFileDetailsUri, clientNoteId.toString(),null);
                } else {
                    getProvider().delete(notesFileDetailsUri,  "spd_id = " + key1,null);
                }
            }

            /*This is for Server side delete*/
        } else if (null != setList && !setList.isEmpty() && null != fileDeleteList) {


            String noteFileKey = null;

            Iterator<RecordSetItem> itrList = setList.iterator();
            while (itrList.hasNext()) {
                RecordSetItem setItem = itrList.next();
                noteFileKey = setItem.getKEY();

                for (String s : fileDeleteList) {
                    String[] str = s.split(SLASH);
                    String fname = str[str.length - 1];

                    if (mbSyncCanceled) {
                        throw new SyncException(9);
                    }

                    orsResponse = getCloudServiceManager().getFileServiceManager().deleteFile(SERVER_SNOTE_FOLDER+noteFileKey + SLASH + fname);

                    int nRespCode = orsResponse.getResponseCode();
                    // A failed delete keeps its local row and the loop moves on to the next file.
                    if (0 != nRespCode && 32002 != nRespCode && 32006 != nRespCode) {
                        // set delete status here
                        bfileDeleteFailed = true;
                        continue;
                    }

                    s = filterSingleQuote(s);
                    getProvider().delete(notesFileDetailsUri, "path" + " = " + "'" + s + "'", null);
                }
            }
        }
        return bfileDeleteFailed;
    }

    /**
     * For every item in setList, the same builder fileUploadList (path to checksum) is uploaded to
     * that item's server folder. Each file carries its checksum as metadata and its bytes are read
     * through the provider. A success clears the dirty flag of its file-detail row. The note's snb
     * file is then removed. True means at least one upload failed.
     */
    private boolean handleSetList(List<RecordSetItem> setList) throws SyncException,RemoteException {

        boolean bFileUploadFailed = false;
        ORSResponse orsResponse;

        Uri notesFileDetailsUri = UriTool.addCallerIsSyncAdapterParameter(SNote3Contract.FILEDETAIL_CONTENT_URI, getCallerSyncAdapter());


        if (null != setList && !setList.isEmpty()) {
            Map<String, String> fileUploadList = ((SNote3Builder)mBuilder).getFileUploadList(); //key - filePath, value - checksum
            // A single snb path from the builder is used in the delete request for every note key.
            String snbFileName = ((SNote3Builder)mBuilder).getSNBFilePath();
            String noteFileKey = null;
            List<RecordORSItem> recordMetaDataList = new ArrayList<RecordORSItem>();
            Uri snbUri = null;

            Iterator<RecordSetItem> itrList = setList.iterator();
            while (itrList.hasNext()) {
                RecordSetItem setItem = itrList.next();
                noteFileKey = setItem.getKEY();

                if (null != fileUploadList && !fileUploadList.isEmpty()) {
                    for (Map.Entry<String, String> entry : fileUploadList.entrySet()) {
                        String localFilepath = entry.getKey();
                        String checkSum = entry.getValue();
                        String[] str = localFilepath.split(SLASH);
                        String fname = str[str.length - 1];

                        // The metadata list is emptied per file, so each upload carries only its
                        // own checksum.
                        recordMetaDataList.clear();
                        recordMetaDataList.add(
                                new RecordORSItem(
                                            CHECKSUM,
                                            checkSum )
                                    );

                        ParcelFileDescriptor pfd = null;
                        InputStream fis = null;
                        ByteArrayOutputStream bios = null ;

                        try {

                            if (mbSyncCanceled) {
                                throw new SyncException(9);
                            }
                            // The provider opens the file by its local path and the note key.
                            Uri uri = SNote3Contract.FILEDETAIL_CONTENT_URI.buildUpon().appendQueryParameter(FILENAME, localFilepath).appendQueryParameter(PRIVATEKEY, noteFileKey).build();
                            pfd = getProvider().openFile(uri, null);
                            fis = new FileInputStream(pfd.getFileDescriptor());
                            bios = new ByteArrayOutputStream();
                            int nRead;

                            // Reads chunks of up to mData.length bytes until read returns -1, so
                            // the whole file ends up in bios before the upload.
                            while ((nRead = fis.read(mData, 0, mData.length)) != -1)
                            {
                                bios.write(mData, 0, nRead);
                            }

                            orsResponse = getCloudServiceManager()
                                    .getFileServiceManager()
                                    .uploadFile(
                                            recordMetaDataList,
                                            fname,
                                            String.valueOf(TimeManager.getCurrentTime(getContext())),
                                            SERVER_SNOTE_FOLDER+noteFileKey + SLASH,
                                            localFilepath,
                                            false,
                                            bios.toByteArray() );

                        } catch (Exception e) {
                            e.printStackTrace();
                            if (mbSyncCanceled) {
                                throw new SyncException(9);
                            }
                            bFileUploadFailed = true;
                            break;
                        } finally {
                            // The descriptor and stream are closed here whatever happened; a
                            // failure while closing is only logged.
                            try {
                                if (null != pfd)
                                {
                                    pfd.close();
                                }

                                if (null != fis)
                                {
                                    fis.close();
                                }

                                if(null != bios)
                                {
                                    bios.flush();
                                }
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                LOG.f(TAG, "IOException when closing/flushing data");
                            }
                        }

                        // Code 0 clears dirty on the file-detail row matched by its quote-escaped
                        // path.
                        if (0 == orsResponse.getResponseCode()) {

                            ContentValues values = new ContentValues();
                            values.put("dirty", 0);

                            localFilepath = filterSingleQuote(localFilepath);
                            getProvider().update(notesFileDetailsUri, values, "path" + " = " + "'" + (localFilepath) + "'", null);
                        } else if (32000 == orsResponse.getResponseCode()) {
                            bFileUploadFailed = true;
                            createSNoteFolderStructure();
                        } else if (20003 == orsResponse
                                .getResponseCode() || 20004 == orsResponse
                                .getResponseCode()) {
                            bFileUploadFailed = true;
                            notifyServerStoragefull();
                        } else {
                            // Any other code stops the uploads for this note.
                            bFileUploadFailed = true;
                            break;
                        }
                        recordMetaDataList.clear();
                    }
                }

                //SNB FILE DELETE
                snbUri = SNote3Contract.DELETESNB_CONTENT_URI.buildUpon().appendQueryParameter(FILENAME, snbFileName).appendQueryParameter(PRIVATEKEY, noteFileKey).build();
                try {
                    getProvider().openFile(snbUri, null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return bFileUploadFailed;
    }

    /**
     * Doubles every single quote so the text can sit inside a SQL string literal: "it's" becomes
     * "it''s". A null or empty argument gives null.
     */
    private String filterSingleQuote(String str)
    {
        StringBuilder sb = new StringBuilder();
        String s = null;

        if(null != str && str.length() >= 1)
        {
            for (int j = 0; j < str.length(); j++) {
                if (str.charAt(j) == '\'') {
                    sb.append("''");
                } else {
                    sb.append(str.charAt(j));
                }
            }
            s = sb.toString();
        }

        return s;
    }



    /**
     * Besides the base-class cancel, the file service manager is closed as well.
     */
    @Override
    public void cancelSync() {
        super.cancelSync();
        getCloudServiceManager().getFileServiceManager().close();
    }

    /**
     * Brings server file changes into local storage after the base class has handled the records.
     * For each note key with downloads, unchanged files are skipped by checksum and the rest are
     * downloaded. They are written into the provider, local files no longer on the server are
     * removed, and the snb is rebuilt. Notes with failed downloads are then pulled from the
     * pending batch, or deleted if they were new, around doApplyBatch.
     */
    @Override
    public void updateLocalDb( final SyncStats stats ) throws SyncException {

        // The builder lists read below are read only after the base class has run.
        super.updateLocalDb(stats);

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The last sync time is reset before throwing, so the next sync starts again from the
            // earlier point.
            resetLastSyncTime();
            throw new SyncException(8);
        }

        ORSResponse orsResponse = null;
        String key;
        KVSItem kvsItem;

        Map<String, List<String>> fileDownloadList = ((SNote3Builder) mBuilder).getFileDownloadList();
        Map<String, String> snbFileDownloadList = ((SNote3Builder) mBuilder).getSNBFilePathDownloadList();
        Map<String, String> jsonString = ((SNote3Builder)mBuilder).getjsonString();

        // failedDownloads gathers every note key whose files failed; failDownloads keeps only the
        // ones without a local row (id not positive), which are deleted after the batch.
        Set<String> failedDownloads = new HashSet<String>();
        Set<String> failDownloads = new HashSet<String>();
        boolean hasInsertFailed = false;
        Uri noteUri;



        Set<String> keySet = fileDownloadList.keySet();
        Uri notesFileDetailsUri = UriTool.addCallerIsSyncAdapterParameter(SNote3Contract.FILEDETAIL_CONTENT_URI, getCallerSyncAdapter());
        noteUri = UriTool.addCallerIsSyncAdapterParameter(getContentUri(), getCallerSyncAdapter());
        noteUri = noteUri.buildUpon().appendQueryParameter(getAccountName(), getAccount().name).appendQueryParameter(getAccountType(), getAccount().type).build();

        Iterator<String> itList;
        Iterator<String> itDel;

        for ( String noteFileKey : keySet) {
            boolean bFileToDownLoad = false;

            List<String> fileList = fileDownloadList.get(noteFileKey);
            // kvsItem comes from mServerChangedRecords; a positive id is the local note row used
            // as spd_id, and -1 takes the insert path further down.
            kvsItem = mServerChangedRecords.get(noteFileKey);
            List<String> delFileList = new ArrayList<String>();

            boolean isFailure = false;

            if ( kvsItem.getID() > 0 && !kvsItem.isDeleted() ) {

                String snbFileName = snbFileDownloadList.get(noteFileKey);

                // Opening EXTRACTSNB asks the provider to unpack the note's current snb; a
                // FileNotFoundException sets bFileToDownLoad, which skips the checksum comparison
                // so every listed file is downloaded.
                Uri snbUri = SNote3Contract.EXTRACTSNB_CONTENT_URI.buildUpon().appendQueryParameter(FILENAME, snbFileName).appendQueryParameter(PRIVATEKEY, noteFileKey).build();
                if (null != snbFileName) {
                    try {
                        getProvider().openFile(snbUri, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        bFileToDownLoad = true;
                        LOG.e(TAG, "FileNotFoundException occurs from provider : " + e.getMessage());
                    }
                }
            }

            if (!bFileToDownLoad) {
                Cursor cur = null;
                if ( kvsItem.getID() > 0 && !kvsItem.isDeleted() ) {
                    try {
                        // Only existing, non-deleted notes are compared; for other notes cur stays
                        // null and the whole fileList is downloaded.
                        cur = getProvider().query(notesFileDetailsUri,
                                new String[]{"path", "checksum"},
                                "spd_id = " + kvsItem.getID(),
                                null,
                                null);

                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                }

                if (null != cur) {
                    while (cur.moveToNext()) {
                        String fPath = cur.getString(cur.getColumnIndex("path"));
                        String localCheckSum = cur.getString(cur.getColumnIndex("checksum"));

                        // A local path also in the server list is a download candidate; a local
                        // path missing from it goes to delFileList for removal.
                        if (fileList.contains(fPath)) {

                            if (mbSyncCanceled) {
                                cur.close();
                                throw new SyncException(9);
                            }

                            String[] str = fPath.split(SLASH);
                            String fname = str[str.length - 1];

                            // Asks the server for the file's metadata; a server checksum equal to
                            // the local one removes the path from fileList, so that file is not
                            // downloaded.
                            orsResponse = getCloudServiceManager().getFileServiceManager().getMetadata(SERVER_SNOTE_FOLDER+noteFileKey + SLASH + fname, null);
                            int ret_code = orsResponse.getResponseCode();

                            if (0 == ret_code) {
                                RecordORSItem recordItem = orsResponse.getORSResponse();
                                if (null != recordItem) {
                                    String serverCheckSum = recordItem.getValue();
                                    if (serverCheckSum.equals(localCheckSum)) {
                                        //file need not be downloaded
                                        fileList.remove(fPath);
                                    }
                                }

                            }
                        } else {
                            delFileList.add(fPath);
                        }
                    }
                    cur.close();
                }
            } else {
                LOG.f(TAG, "FullDownload because of FileNotFound from Provider - " + noteFileKey + ", " + fileList.size() + " files");
            }

            itList = fileList.iterator();

            while (itList.hasNext()) {
                String filePath = itList.next();
                String[] str = filePath.split(SLASH);
                String fname = str[str.length - 1];

                if (mbSyncCanceled) {
                    throw new SyncException(9);
                }

                try {
                    // Existing notes download into TEMP_FOLDER with flag false. Notes without a
                    // positive id download straight to the file path with flag true and are
                    // written into the provider from the service buffer below.
                    if ( kvsItem.getID() > 0 ) {
                        if ( !kvsItem.isDeleted() ) {
                            orsResponse = getCloudServiceManager().getFileServiceManager().downloadFile(SERVER_SNOTE_FOLDER + noteFileKey + SLASH + fname, TEMP_FOLDER + fname, false);
                        }
                    } else {
                        orsResponse = getCloudServiceManager().getFileServiceManager().downloadFile(SERVER_SNOTE_FOLDER + noteFileKey + SLASH + fname, filePath, true);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    failedDownloads.add(noteFileKey);
                    isFailure = true;
                    LOG.f(TAG, "IOexception when trying to download file");
                    // On the first failure the note's remaining downloads are skipped and the key
                    // is recorded for the cleanup after the loop.
                    break;
                }


                if (0 != orsResponse.getResponseCode()) {
                    failedDownloads.add(noteFileKey);
                    LOG.f(TAG, "failed to download snote file. Rcode is " + orsResponse.getResponseCode());
                    LOG.f(TAG, "Key is " + noteFileKey + " file name = " + fname);
                    isFailure = true;
                    break;
                } else {
                    // For a note with id -1, the DELETEDETAIL request goes first, then the
                    // FILEDETAIL descriptor is opened and filled from the file service manager's
                    // buffer.
                    if(kvsItem.getID() == -1)
                    {
                        Uri uriDel = SNote3Contract.DELETEDETAIL_CONTENT_URI.buildUpon().appendQueryParameter(FILENAME, filePath).appendQueryParameter(PRIVATEKEY, noteFileKey).build();
                        ParcelFileDescriptor pfd = null;
                        FileOutputStream fos = null;
                        try {
                            getProvider().openFile(uriDel, null);

                            Uri uri = SNote3Contract.FILEDETAIL_CONTENT_URI.buildUpon().appendQueryParameter(FILENAME, filePath).appendQueryParameter(PRIVATEKEY, noteFileKey).build();
                            pfd = getProvider().openFile(uri, null);
                            if (pfd != null)
                            {
                                fos = new FileOutputStream(pfd.getFileDescriptor());
                                fos.write(getCloudServiceManager().getFileServiceManager().getBuffer());
                            } else {
                                // A null descriptor counts as a failed download for this note.
                                failedDownloads.add(noteFileKey);
                                isFailure = true;
                                break;
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            failedDownloads.add(noteFileKey);
                            isFailure = true;
                            break;
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            failedDownloads.add(noteFileKey);
                            isFailure = true;
                            break;
                        } catch (IOException e) {
                            e.printStackTrace();
                            failedDownloads.add(noteFileKey);
                            isFailure = true;
                            break;
                        } finally {
                            try {
                                if (null != pfd)
                                {
                                    pfd.close();
                                }

                                if (null != fos)
                                {
                                    fos.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                LOG.f(TAG, "IOException when closing ParcelFileDescriptor");
                            }
                        }
                    }
                }
            }

            // Existing notes copy their staged files into the provider only when every download
            // succeeded, so a partial set is never written.
            if (kvsItem.getID() > 0 && !kvsItem.isDeleted()) {
                if (!isFailure) {
                    itList = fileList.iterator();
                    File tempFile = null;

                    while (itList.hasNext()) {
                        String filePath = itList.next();
                        String[] str = filePath.split(SLASH);
                        String fname = str[str.length - 1];
                        tempFile = new File(TEMP_FOLDER + fname);
                        ParcelFileDescriptor pfd = null;
                        FileOutputStream fos = null;
                        InputStream in = null;

                        try {
                            in = new FileInputStream(tempFile);
                            byte[] buffer = FileTool.getByteArr(in);

                            // For each file the DELETEDETAIL request runs before the FILEDETAIL
                            // descriptor is opened and the staged bytes are written.
                            Uri uriDel = SNote3Contract.DELETEDETAIL_CONTENT_URI.buildUpon().appendQueryParameter(FILENAME, filePath).appendQueryParameter(PRIVATEKEY, noteFileKey).build();
                            Uri uri = SNote3Contract.FILEDETAIL_CONTENT_URI.buildUpon().appendQueryParameter(FILENAME, filePath).appendQueryParameter(PRIVATEKEY, noteFileKey).build();
                            getProvider().openFile(uriDel, null);
                            pfd = getProvider().openFile(uri, null);
                            fos = new FileOutputStream(pfd.getFileDescriptor());
                            fos.write(buffer);

                        } catch (Exception e) {
                            e.printStackTrace();
                            failedDownloads.add(noteFileKey);
                            isFailure = true;
                            break;
                        } finally {
                            try {
                                if (null != pfd)
                                {
                                    pfd.close();
                                }

                                if (null != in)
                                {
                                    in.close();
                                }

                                if (null != fos)
                                {
                                    fos.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                LOG.f(TAG, "IOException when closing ParcelFileDescriptor");
                            }
                        }
                    }
                }
                // The temp copies and then the temp folder are removed on success and on failure
                // alike; File.delete on a folder removes it only if it is empty.
                List<String> tempFileList = new ArrayList<String>();
                itList = fileList.iterator();
                while (itList.hasNext()) {
                    String filePath = itList.next();
                    String[] str = filePath.split(SLASH);
                    String fname = str[str.length - 1];
                    tempFileList.add(TEMP_FOLDER + fname);
                }
                deleteFiles(tempFileList);

                File dir = new File(TEMP_FOLDER);
                if (dir.exists()) {
                    dir.delete();
                }
            }

            // Files known locally but missing from the server list are removed through
            // DELETEDETAIL; errors are logged and the loop goes on.
            if (null != delFileList && !delFileList.isEmpty()) {
                itDel = delFileList.iterator();
                while (itDel.hasNext()) {
                    String fPath = itDel.next();

                    Uri uriDel = SNote3Contract.DELETEDETAIL_CONTENT_URI.buildUpon().appendQueryParameter(FILENAME, fPath).appendQueryParameter(PRIVATEKEY, noteFileKey).build();

                    try {
                        getProvider().openFile(uriDel, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }

            /*************************************
             SNB creation if files are there inside snb temp store
             **************************************/
            String snbTempFile = snbFileDownloadList.get(noteFileKey);

            Uri createsnbUri;

            // With no failure, CREATESNB rebuilds the snb from the note's JSON, key and server
            // timestamp, and a new note (id -1) gets deleted reset to 0. After a failure the
            // temporary snb is deleted instead.
            if ( null != snbTempFile) {
                try {
                    if ( !isFailure ) {
                        /*************************************
                         make the createSNB method call if no error occured
                         **************************************/
                        createsnbUri = SNote3Contract.CREATESNB_CONTENT_URI.buildUpon().appendQueryParameter(JSON, jsonString.get(noteFileKey)).appendQueryParameter(PRIVATEKEY, noteFileKey).appendQueryParameter(TIMESTAMP, Long.toString(mServerChangedRecords.get(noteFileKey).getTimeStamp())).build();
                        getProvider().openFile(createsnbUri, null);

                        if (kvsItem.getID() == -1) {
                            ContentValues cv = new ContentValues();
                            cv.put("deleted", 0);

                            try {
                                getProvider().update(noteUri, cv, getKeyColumnName() + " = " + "'" + noteFileKey + "'", null);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        /*************************************
                         remove the file if any error occured
                         **************************************/
                        Uri snbUri = SNote3Contract.DELETESNB_CONTENT_URI.buildUpon().appendQueryParameter(FILENAME, snbTempFile).appendQueryParameter(PRIVATEKEY, noteFileKey).build();
                        getProvider().openFile(snbUri, null);
                    }

                } catch (RemoteException e) {
                    e.printStackTrace();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        // Any failure resets the last sync time, so the next sync starts again from the earlier
        // point.
        if (null != failedDownloads && !failedDownloads.isEmpty()) {

            resetLastSyncTime();

            Iterator<String> it = failedDownloads.iterator();
            ArrayList<ContentProviderOperation> operations;

            ArrayList<ContentProviderOperation> deleteOperation = null;

            while (it.hasNext()) {
                key = it.next();
                kvsItem = mServerChangedRecords.get(key);


                // Existing notes keep their row but lose their pending operations; new notes go to
                // failDownloads and are deleted after the batch.
                if (kvsItem.getID() > 0) {
                    if (!kvsItem.isDeleted()) {
                        Uri uri = ContentUris.withAppendedId(getContentUri(), kvsItem.getID());
                        uri = UriTool.addCallerIsSyncAdapterParameter(uri, getCallerSyncAdapter());
                        uri = uri.buildUpon().appendQueryParameter(getAccountName(), getAccount().name).appendQueryParameter(getAccountType(), getAccount().type).build();


                        operations = ((SNote3Builder) mBuilder).getOperations();
                        Iterator<ContentProviderOperation> itOperation = operations.iterator();

                        deleteOperation = new ArrayList<ContentProviderOperation>();
                        while (itOperation.hasNext()) {
                            ContentProviderOperation opItem = itOperation.next();

                            // An operation is dropped if its text contains this note's full URI,
                            // which includes the id, the caller and the account parameters.
                            if (opItem.toString().contains(uri.toString())) {
                                deleteOperation.add(opItem);
                            }

                            // (?s) lets the pattern match across line breaks, and \b stops a
                            // prefix match: for id 12, "spd_id=12," matches but "spd_id=123" does
                            // not.
                            if (opItem.toString().matches("(?s).*spd_id=" + kvsItem.getID() + "\\b.*")) {
                                deleteOperation.add(opItem);
                            }
                        }

                        // Operations are removed in a second pass, so the list is not changed
                        // while it is being walked.
                        Iterator<ContentProviderOperation> itDeleteOperation = deleteOperation.iterator();

                        while (itDeleteOperation.hasNext()) {

                            ContentProviderOperation opItem = itDeleteOperation.next();
                            operations.remove(opItem);
                        }

                        fileDownloadList.remove(key);
                    }
                } else {
                    failDownloads.add(key);
                    hasInsertFailed = true;
                }
            }
        }

        // The batch runs only after the failed notes' operations are taken out, so those notes
        // keep their earlier local state.
        mBuilder.doApplyBatch();

        // Remove the notes whose insert failed, together with their file details.
        if (hasInsertFailed) {
            // The _id values are read before the notes are deleted, because they are needed
            // afterwards to delete the file-detail rows by spd_id.
            Cursor cursor = null;
            Set<Long> fileNoteId = new HashSet<Long>();
            Iterator<Long> iNotefileId;

            StringBuilder clientNoteid = new StringBuilder(
                    (failDownloads.size() + 1) * 260);

            clientNoteid.append(getKeyColumnName()).append(" IN (");
            AppTool.appendIds(clientNoteid, failDownloads);
            clientNoteid.append(')');
            try {
                cursor = getProvider().query(noteUri, new String[]{"_id",}, clientNoteid.toString(), null, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            if (null != cursor) {

                while (cursor.moveToNext()) {
                    fileNoteId.add(cursor.getLong(0));
                }
                cursor.close();
            }

            try {
                getProvider().delete(noteUri, clientNoteid.toString(), null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            clientNoteid.setLength(0);
            clientNoteid.append("spd_id").append(" IN (");

            iNotefileId = fileNoteId.iterator();
            while (iNotefileId.hasNext()) {
                clientNoteid.append(iNotefileId.next()).append(',');
            }

            // The trailing comma is cut only when ids were added; with none the selection is
            // "spd_id IN ()".
            if (fileNoteId.size() > 0) {
                clientNoteid.setLength(clientNoteid.length() - 1);
            }
            clientNoteid.append(')');
            try {
                getProvider().delete(notesFileDetailsUri, clientNoteid.toString(), null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes each listed path that exists; the result of File.delete is not checked.
     */
    private void deleteFiles(List<String> deleteFileList) {
        Iterator<String> it = deleteFileList.iterator();

        while (it.hasNext()) {
            File filetoDelete = new File(it.next());
            if (filetoDelete.exists()) {
                filetoDelete.delete();
            }
        }
    }


    // Creates the SNote folder on the server.
    private boolean createSNoteFolderStructure() throws SyncException
    {
        // Asks the file service to create folder "SNOTE3" under "/" with one metadata item and the
        // current time. Code 0 and code 31000 are only logged, and the response code does not
        // change the result. False is returned only when createFolder throws SyncException.
        ORSResponse response = null;
        List<RecordORSItem> recordMetaDataList = new ArrayList<RecordORSItem>();
        recordMetaDataList.add(new RecordORSItem("FolderPath : /","SNOTE3"));

        try
        {
            response = getCloudServiceManager()
                    .getFileServiceManager()
                    .createFolder(
                            recordMetaDataList,
                            "/",
                            "SNOTE3",
                            String.valueOf(TimeManager.getCurrentTime(getContext())) );


            if( response.getResponseCode() == 0 )
            {
                LOG.i(TAG,"Folder created successfully ");
            }
            else if(response.getResponseCode() == 31000)
            {
                LOG.i(TAG,"Folder already exists ");
            }
            else
            {
                LOG.i(TAG,"Folder creation failed ");
            }

        } catch (SyncException e) {
            e.printStackTrace();
            LOG.e(TAG,"Create Folder Exception received :- "+e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * getServerUpdates passes this URI to AppTool.getSupportedApplication to read the supported
     * application name.
     */
    private Uri getAppSupportUri() {
        return SNote3Contract.APP_INFO_URI;
    }

    /**
     * Value "N3" handed to the base class.
     */
    @Override
    protected String getCtidKey() {
        return "N3";
    }


}
