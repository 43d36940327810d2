/*
 * Synchronizes memo records and the files attached to them between the local memo provider and a
 * cloud record and file service, on top of AbstractSyncAdapter. When changes come down,
 * updateLocalDb lets the base class stage record operations in an SMemoBuilder. Then, for each
 * changed record, it compares tracked checksums, downloads new or changed files, updates the
 * file-tracker table, and swaps in or discards temp files. Failed records lose their staged
 * operations before the batch is applied. When changes go up, updatetoServer deletes server files
 * of removed records, then deletes and uploads files of changed records, and withdraws records
 * whose file work failed before the base class sends the rest. Every local file write or delete is
 * limited to paths under the SMemo folder, and the methods share mBuilder, mServerChangedRecords,
 * mLocalChangedRecords and mbSyncCanceled from the base class.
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
import android.os.RemoteException;
import android.util.SparseArray;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Builders.SMemo.SMemoBuilder;
import com.sec.android.sCloudSync.Contracts.SMemoContract;
import com.sec.android.sCloudSync.Records.KVSItem;
import com.sec.android.sCloudSync.Records.ORSResponse;
import com.sec.android.sCloudSync.Records.RecordBase;
import com.sec.android.sCloudSync.Records.RecordItem;
import com.sec.android.sCloudSync.Records.RecordORSItem;
import com.sec.android.sCloudSync.Records.RecordSetItem;
import com.sec.android.sCloudSync.ServiceManagers.IRecordServiceManager;
import com.sec.android.sCloudSync.ServiceManagers.SCloudServiceManager;
import com.sec.android.sCloudSync.Tools.AppTool;
import com.sec.android.sCloudSync.Tools.FileTool;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.SyncException;
import com.sec.android.sCloudSync.Util.TimeManager;
import com.sec.android.sCloudSync.Util.UtilConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The column names and identifiers returned by the getters below set up the base class's generic
 * record sync for the memo provider; the overridden transfer methods add file handling around it.
 */
public class SMemoSyncAdapter extends AbstractSyncAdapter {

    private static final String TAG = "SMemoSyncAdapter";
    /**
     * Files uploaded from exactly this directory also carry a metadata item that lists every file
     * of the memo (see handleUpload).
     */
    private final String SWITCHER_PATH = "/mnt/sdcard/Application/SMemo/switcher/";
    /**
     * Root that isInSMemoFolder confines all local file access to; createSMemoFolders also uses it
     * as the parent path of the last five folders.
     */
    private final String SMEMO_FOLDER_PATH = "/mnt/sdcard/Application/SMemo";
    /**
     * Suffix for downloads of an existing, non-deleted record, so the current file stays intact
     * until every file of that record has arrived; deleteLocalFiles then renames or deletes these
     * temp files.
     */
    private final String TEMP_FILE = "_temp";

    public SMemoSyncAdapter(Context context) {
        super(context, new SCloudServiceManager(context, "X08g96bD1C", true));
    }

    /**
     * fixParentIds treats rows whose value in this column is 1 or 2 as folders.
     */
    public String getFolderColumnName() {
        return "IsFolder";
    }

    @Override
    protected String getSyncStateDataColumn() {
        return null;
    }

    @Override
    protected Uri getSyncStateURI() {
        return null;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getSyncAdapterName() {
        return "SMEMO";
    }

    @Override
    protected Uri getContentUri() {
        return SMemoContract.SMEMO_URI;
    }

    @Override
    protected String getLocalUpdatesSelection() {
        // Example: account name a and type b give account_name = 'a' AND account_type = 'b' AND
        // dirty = 1.
        return getAccountName() + " = '" + getAccount().name + "'" + " AND " +
                getAccountType() + " = '" + getAccount().type + "'" + " AND " + getDirtyColumnName() + " = 1";
    }

    @Override
    protected String getDeletedColumnName() {
        return "deleted";
    }

    @Override
    protected String getKeyColumnName() {
        // The key column holds the server record key; every selection by key in this class (IN
        // lists, sMemoId lookups) uses these values.
        return "sync1";
    }

    @Override
    protected String getTimeStampColumnName() {
        // Read in removePreSyncedRecords as the time last uploaded to the server and compared with
        // the server item's timestamp.
        return "sync2";
    }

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
        return "X08g96bD1C";
    }

    @Override
    protected AbstractBuilder getBuilder() {
        // Each call builds a new builder; mBuilder is cast to SMemoBuilder throughout this class,
        // so this must keep returning that type.
        return new SMemoBuilder(getProvider(), getAccount(), getContext());
    }

    @Override
    protected String getCtidKey() {
        return "SM";
    }

    @Override
    protected String[] getProjection() {
        // Column order does not matter: removePreSyncedRecords looks indexes up by name.
        return new String[]{
                getIdColumnName(),
                getKeyColumnName(),
                getTimeStampColumnName(),
                getDeletedColumnName(),
                getDirtyColumnName()
        };
    }

    public String getSwitcherImageColumnName() {
        return "SwitcherImage";
    }

    @Override
    protected boolean removePreSyncedRecords(Map<String, KVSItem> uServerRecords) {
        if (uServerRecords != null && !uServerRecords.isEmpty()) {

            final Set<String> keyset = uServerRecords.keySet();
            // Initial capacity of 260 characters per key plus one; it is only a starting size and
            // the builder grows as needed.
            final StringBuilder where = new StringBuilder((keyset.size() + 1) * 260);
            where.append(getKeyColumnName());
            where.append(" IN (");
            AppTool.appendIds(where, keyset);
            where.append(')');

            // Marks the call as coming from the sync adapter and adds account name and type as
            // query parameters; handleFailedDownload, handleInsertFail and updateLocalDb build the
            // same URI shape.
            final Uri uriFromSyncAdapter = UriTool.addCallerIsSyncAdapterParameter(getContentUri(), getCallerSyncAdapter())
                    .buildUpon()
                    .appendQueryParameter(getAccountName(), getAccount().name)
                    .appendQueryParameter(getAccountType(), getAccount().type)
                    .build();

            Cursor preCursor;
            try {
                preCursor = getProvider().query(uriFromSyncAdapter, getProjection(), where.toString(), null, null);
            } catch (RemoteException e) {
                LOG.e(getTag(), "RemovePreSyncedRecords: (Exception)Exception in calling query " + e.getMessage());
                return false;
            }

            if (preCursor == null) {
                LOG.i(getTag(), "RemovePreSyncedRecords: (ERROR)Cursor is null");
                return false;
            }

            // No local row matches any server key, so the map is left unchanged and false is
            // returned.
            if (!preCursor.moveToFirst()) {
                preCursor.close();
                LOG.i(getTag(), "RemovePreSyncedRecords: there is nothing to be removed.");
                return false;
            }

            final int id_index = preCursor.getColumnIndex(getIdColumnName());
            final int key_index = preCursor.getColumnIndex(getKeyColumnName());
            final int time_index = preCursor.getColumnIndex(getTimeStampColumnName());
            final int dirtyIndex = preCursor.getColumnIndex(getDirtyColumnName());
            final int deletedIndex = preCursor.getColumnIndex(getDeletedColumnName());

            do {
                final long modifiedTimeUploadedtoServer = preCursor.getLong(time_index);
                final String key = preCursor.getString(key_index);
                int dirtyField = preCursor.getInt(dirtyIndex);
                int deletedField = preCursor.getInt(deletedIndex);

                final KVSItem serverItem = uServerRecords.get(key);

                if (serverItem != null) {
                    // Example: local sync2 of 1500 against a server timestamp of 1200 takes this
                    // stale branch; against 1800 it takes the else branch and records the local
                    // id.
                    if (modifiedTimeUploadedtoServer >= serverItem.getTimeStamp()) {

                        if (serverItem.isDeleted()) {
                            getContext().getContentResolver().delete(SMemoContract.FILETRACKER_URI, "sMemoId=?", new String[]{key});
                        }

                        // Only a row already marked deleted locally and not dirty is physically
                        // removed; its key stays in uServerRecords.
                        if (dirtyField == 0 && deletedField == 1) {
                        	try {
                                getProvider().delete(uriFromSyncAdapter, getKeyColumnName() + "=?", new String[]{key});
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Dropping the entry here means the base sync will not apply this
                            // server change locally.
                            uServerRecords.remove(key);

                        }
                    } else {
                        // A positive id marks the item as an existing local row;
                        // compareFileCheckSum, downloadFile, updateFileTracker and
                        // deleteLocalFiles all branch on getID() > 0.
                        uServerRecords.get(key).setID(preCursor.getLong(id_index));
                    }
                } else {
                    // The query returned a key that is no longer in the map, e.g. a second local
                    // row with the same key after the first row's stale branch removed that key.
                    LOG.i(TAG, "Sync Broken : There is a duplicated record on Local.");
                }

            } while (preCursor.moveToNext());

            preCursor.close();
            return true;

        }
        return false;
    }

    /**
     * This method downloads the file from the server and stores it in the
     * given path specified by localpath, it also fills up checksum of the
     * File that was downloaded.
     *
     * @param member
     * @param container
     * @param fileDownloadList
     * @param fileList
     * @param checkSumMap      - Map of Checksum of downloaded files
     * @param failedDownloads
     * @return true if file was downloaded
     */
    private boolean downloadFile(KVSItem member, String container, Map<String, List<String>> fileDownloadList, List<String> fileList, Map<String, String> checkSumMap, Set<String> failedDownloads) throws SyncException {

        // Existing, non-deleted records download each file to path plus the temp suffix, new
        // records (id not positive) go straight to the final path, and existing deleted records
        // skip every file. The first failure adds the container key to failedDownloads and returns
        // false, leaving later files of that record untouched.
        for (String filePath : fileList) {

            if (mbSyncCanceled) {
                // The cancel flag is checked before every file, so a canceled sync stops between
                // transfers.
                throw new SyncException(9);
            }

            String localPath = null;
            long id = member.getID();
            if (id > 0L) {
                if (member.isDeleted()) {
                    localPath = null;
                } else {
                    localPath = filePath + TEMP_FILE;
                }

            } else {
                localPath = filePath;
            }

            if (localPath == null) {
                continue;
            }

            // Both the server path and the local target must resolve inside the SMemo folder;
            // otherwise the whole record counts as failed.
            if (!isInSMemoFolder(filePath) || !isInSMemoFolder(localPath)) {
                LOG.e(getTag(), "downloadFile: path outside SMemo folder: " + filePath);
                failedDownloads.add(container);
                return false;
            }

            try {
                final ORSResponse orsResponse =
                        getCloudServiceManager().getFileServiceManager().downloadFile(filePath, localPath, false);

                // If compareFileCheckSum already stored the server checksum for this path, that
                // value is kept and the downloaded file is not hashed.
                if (checkSumMap.get(filePath) == null && orsResponse.getResponseCode() == 0) {
                    checkSumMap.put(filePath, FileTool.getMessageDigest(localPath));
                }

                if (orsResponse.getResponseCode() == 0) {
                    continue;
                }

                // For these two codes the record's listed files and the record itself are deleted
                // from the server; the record still counts as failed locally.
                if (orsResponse.getResponseCode() == 32006 || orsResponse.getResponseCode() == 32002) {
                    removeGarbagefromServer(container, fileDownloadList.get(container));
                }

                failedDownloads.add(container);
                return false;

            } catch (Exception e) {
                e.printStackTrace();
                failedDownloads.add(container);
                return false;
            }
        }
        // Reached when every path was downloaded or skipped, which includes an empty file list.
        return true;
    }

    /**
     * Works only for an existing, non-deleted record. For each tracker row of the memo whose path
     * is still in fileList, it fetches the server checksum, stores it in checkSumMap, and removes
     * the path from fileList when the checksum equals the tracked one. Tracker rows whose paths
     * are not in fileList go to delFileList for local deletion. fileList is the list held in
     * fileDownloadList, so changes made here also affect later steps.
     */
    private void compareFileCheckSum(KVSItem member, String container, List<String> fileList, List<String> delFileList, Map<String, String> checkSumMap) throws SyncException {
    	long id = member.getID();
        if (!(id <= 0L) && !member.isDeleted()) {
            //This block is trying to get the Checksum from our Local Database and compare the
            //Checksum with the server's checksum
            //If the File has been removed then dont add it to fileList to be downloaded from the server
            final Cursor cursor = getContext().getContentResolver().query(
                    SMemoContract.FILETRACKER_URI,
                    new String[]{"FilePath", "Checksum"},
                    "sMemoId=?", new String[]{container}, null
            );

            if (cursor != null) {
                String serverCheckSum;
                String fPath;
                while (cursor.moveToNext()) {
                    fPath = cursor.getString(cursor.getColumnIndex("FilePath"));
                    String localCheckSum = cursor.getString(cursor.getColumnIndex("Checksum"));
                    if (fileList.contains(fPath)) {
                        if (mbSyncCanceled) {
                            cursor.close();
                            throw new SyncException(9);
                        }
                        //Get Metadata from the server
                        final ORSResponse orsResponse = getCloudServiceManager().getFileServiceManager().getMetadata(fPath, fPath);
                        final int ret_code = orsResponse.getResponseCode();
                        // On a failed metadata call the path stays in fileList with no checksum,
                        // so downloadFile fetches it and hashes the result.
                        if (ret_code == 0) {
                            final RecordORSItem metadataRecords = orsResponse.getORSResponse();
                            serverCheckSum = metadataRecords.getValue();
                            checkSumMap.put(fPath, serverCheckSum);
                            if (serverCheckSum.equals(localCheckSum)) {
                                // The unchanged file is not downloaded, but its checksum stays in
                                // checkSumMap, so updateFileTracker rewrites the same value.
                                fileList.remove(fPath); //Remove from DownloadList
                            }
                        }
                    } else {
                        delFileList.add(fPath);
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * Called only after every file of the record downloaded. For each path in checkSumMap,
     * including unchanged ones, it writes the checksum into the tracker and inserts a row when the
     * update matched none.
     */
    private void updateFileTracker(KVSItem member, String container, Map<String, String> checkSumMap) {

        final ContentValues values = new ContentValues();
        final Set<String> checkSumkeySet = checkSumMap.keySet();
        for (String checkSumFilePath : checkSumkeySet) {

            //File was successfully downloaded,
            //Update the FileTracker for Checksum - if the file was new then
            //FileTracker wont have any row for it, so we have to add it as well.

            values.put("Checksum", checkSumMap.get(checkSumFilePath));

            // For an existing, non-deleted record, a cache file replaces drawn content. The stroke
            // file stroke<id>.sfm in the same directory is removed:
            // /mnt/sdcard/Application/SMemo/cache/a.png with id 7 leads to
            // /mnt/sdcard/Application/SMemo/cache/stroke7.sfm.
            if (checkSumFilePath.contains("/cache/")) {
                long id = member.getID();
                if (!(id <= 0L) && !member.isDeleted()) {

                    /* Delete stroke files corresponding to memo files */
                    final String []tempSplit = checkSumFilePath.split("/");
                    final String fileName = tempSplit[tempSplit.length - 1];
                    // Subtracting the file name length keeps the trailing slash of the directory.
                    String strokeFilePath = checkSumFilePath.substring(0, checkSumFilePath.length() - fileName.length());
                    strokeFilePath += "stroke" + member.getID() + ".sfm";

                    final File filetoDelete = new File(strokeFilePath);
                    if (isInSMemoFolder(strokeFilePath) && filetoDelete.exists()) {
                        filetoDelete.delete();
                    }
                }
            }

            // Updating checksum in FileTracker
            int count = getContext().getContentResolver().update(
                    SMemoContract.FILETRACKER_URI,
                    values,
                    "FilePath=?",
                    new String[]{checkSumFilePath}
            );

            // values still holds the checksum, so the insert writes Checksum, FilePath and sMemoId
            // together.
            if (count == 0) {
                // No row for this file yet, insert one
                values.put("FilePath", checkSumFilePath);
                values.put("sMemoId", container);

                getContext().getContentResolver().insert(
                        SMemoContract.FILETRACKER_URI,
                        values
                );
            }

            // Cleared so the next path's update does not also set the previous FilePath and
            // sMemoId.
            values.clear();
        }
    }

    /**
     * First removes files the server no longer lists, together with their tracker rows. Then, for
     * an existing non-deleted record, it either promotes every temp file to its final name on
     * success or deletes the temp files on failure. New records were downloaded directly, so
     * nothing is renamed for them.
     */
    private void deleteLocalFiles(KVSItem member, List<String> fileList, List<String> delFileList, boolean hasDownloadFailed) {

        // Delete the Files from Local File System which have been deleted from Server
        // and also remove the File Entry from our File Tracker
        if (delFileList != null && !delFileList.isEmpty()) {

            deleteFiles(delFileList);

            final StringBuilder where = new StringBuilder();
            where.append("FilePath");
            where.append(" IN (");

            for (String file : delFileList) {
                where.append('\'').append(file).append('\'').append(',');
            }

            // delFileList is non-empty inside this block, so the trailing comma is always trimmed.
            if (delFileList.size() > 0) {
                where.setLength(where.length() - 1);
            }

            where.append(')');

            getContext().getContentResolver().delete(
                    SMemoContract.FILETRACKER_URI,
                    where.toString(),
                    null
            );
        }
        long id = member.getID();
        if (!(id <= 0L) && !member.isDeleted()) {
            if (!hasDownloadFailed) {
                // fileList now holds only files actually downloaded, because compareFileCheckSum
                // removed unchanged ones; only those have temp files.
                for (String filePath : fileList) {
                    // A path outside the SMemo folder is neither deleted nor renamed.
                    if (!isInSMemoFolder(filePath) || !isInSMemoFolder(filePath + TEMP_FILE)) {
                        continue;
                    }
                    final File tempFile = new File(filePath + TEMP_FILE);
                    final File origFile = new File(filePath);
                    // The old file is removed before the rename so the temp file can take its
                    // name.
                    if (origFile.exists()) {
                        origFile.delete();
                    }
                    tempFile.renameTo(origFile);
                }
            } else {
                final ArrayList<String> tempFileList = new ArrayList<String>();
                for (String filePath : fileList) {
                    tempFileList.add(filePath + TEMP_FILE);
                }
                deleteFiles(tempFileList);
            }
        }
    }

    /**
     * For each failed key, existing deleted records are skipped. New records (id not positive) go
     * into handledFailDownloads, and the method reports true so handleInsertFail removes them
     * after the batch. For existing records, staged operations that target the memo URI or its
     * MemoID are removed from the builder, and the key leaves fileDownloadList so its deleted flag
     * is not reset later.
     */
    private boolean handleFailedDownload(Set<String> failedDownloads, Set<String> handledFailDownloads, Map<String, List<String>> fileDownloadList) {

        boolean hasInsertFailed = false;
        if (failedDownloads != null && !failedDownloads.isEmpty()) {

            resetLastSyncTime();
            Uri uri;
            final ArrayList<ContentProviderOperation> deleteOperation = new ArrayList<ContentProviderOperation>();

            for (String failed : failedDownloads) {
                KVSItem itm = mServerChangedRecords.get(failed);

                if (itm.getID() > 0L) {
                    if (itm.isDeleted()) {
                        continue;
                    } else {
                        uri = ContentUris.withAppendedId(SMemoContract.SMEMO_URI, itm.getID());
                        uri = UriTool.addCallerIsSyncAdapterParameter(uri, getCallerSyncAdapter())
                                .buildUpon()
                                .appendQueryParameter(getAccountName(), getAccount().name)
                                .appendQueryParameter(getAccountType(), getAccount().type)
                                .build();
                    }
                } else {
                    handledFailDownloads.add(failed);
                    hasInsertFailed = true;
                    continue;
                }

                // The builder's own operation list is changed in place; this has to happen before
                // doApplyBatch in updateLocalDb.
                final ArrayList<ContentProviderOperation> operations = ((SMemoBuilder) mBuilder).getOperations();
                final Iterator<ContentProviderOperation> iterator = operations.iterator();
                deleteOperation.clear();
                while (iterator.hasNext()) {
                    final ContentProviderOperation operation = iterator.next();
                    if (operation.toString().contains(uri.toString())) {
                        deleteOperation.add(operation);
                    }
                    if (operation.toString().contains("MemoID=" + itm.getID())) {
                        deleteOperation.add(operation);
                    }
                }

                // Matches are collected first and removed afterwards, because removing inside the
                // iteration would throw ConcurrentModificationException.
                final Iterator<ContentProviderOperation> it = deleteOperation.iterator();
                while (it.hasNext()) {
                    operations.remove(it.next());
                }

                fileDownloadList.remove(failed);
            }
        }
        return hasInsertFailed;
    }

    /**
     * Runs after the batch for new records whose files failed. It reads their inserted row ids,
     * deletes the memo rows, deletes ext-data rows with those MemoIDs, and deletes the downloaded
     * files while removing the keys from fileDownloadList.
     */
    private void handleInsertFail(Set<String> handledFailDownloads, Map<String, List<String>> fileDownloadList) {

        Uri memoUri = UriTool.addCallerIsSyncAdapterParameter(getContentUri(), getCallerSyncAdapter())
                .buildUpon()
                .appendQueryParameter(getAccountName(), getAccount().name)
                .appendQueryParameter(getAccountType(), getAccount().type)
                .build();

        final StringBuilder where = new StringBuilder((handledFailDownloads.size() + 1) * 260);
        where.append(getKeyColumnName());
        where.append(" IN (");
        AppTool.appendIds(where, handledFailDownloads);
        where.append(')');

        Cursor cursor = null;

        try {
            // The ids have to be read before the delete below, because they are needed for the
            // ext-data delete afterwards.
            cursor = getProvider().query(memoUri, new String[]{getIdColumnName()}, where.toString(), null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        final Set<Long> ids = new HashSet<Long>();

        if (cursor != null) {

            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }

            cursor.close();
        }

        try {
            getProvider().delete(memoUri, where.toString(), null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        where.setLength(0);

        where.append("MemoID");
        where.append(" IN (");

        for (Long id : ids) {
            where.append(id).append(',');
        }

        if (ids.size() > 0) {
            where.setLength(where.length() - 1);
        }

        where.append(')');

        try {
            getProvider().delete(SMemoContract.SMEMO_EXTDATA_URI, where.toString(), null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        List<String> deleteFileList = new ArrayList<String>();

        // Removing the key keeps these records out of the deleted = 0 update in updateLocalDb.
        for (String key : handledFailDownloads) {
            deleteFileList = fileDownloadList.get(key);
            fileDownloadList.remove(key);
            deleteFiles(deleteFileList);
        }
    }

    @Override
    public void updateLocalDb(SyncStats stats) throws SyncException {
        // The base step runs first; the file list and staged operations read below come from
        // mBuilder after it.
        super.updateLocalDb(stats);

        // Without mounted external storage, the last sync time is reset and SyncException(8) is
        // thrown before any file or batch work.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            resetLastSyncTime();
            throw new SyncException(8);
        }

        if (mBuilder == null) {
            LOG.i(getTag(), "SMemo Builder is NULL");
        } else {
            final Map<String, List<String>> fileDownloadList = ((SMemoBuilder) mBuilder).getFileDownloadList();

            final Set<String> failedDownloads = new HashSet<String>();
            final Set<String> handledFailDownloads = new HashSet<String>();

            final Set<String> keySet = fileDownloadList.keySet();

            List<String> fileList = null;
            List<String> delFileList = new ArrayList<String>();
            Map<String, String> checkSumMap = new HashMap<String, String>();

            for (final String key : keySet) {

                // delFileList and checkSumMap are reused for every key, so they are cleared each
                // pass.
                delFileList.clear();
                checkSumMap.clear();

                fileList = fileDownloadList.get(key);
                // Every key in the download list is expected to have an entry in
                // mServerChangedRecords; compareFileCheckSum and downloadFile read it without a
                // null check.
                KVSItem item = mServerChangedRecords.get(key);
                compareFileCheckSum(item, key, fileList, delFileList, checkSumMap);

                // A failed record does not stop the loop; later records are still processed.
                boolean hasDownloadFailed = !downloadFile(item, key, fileDownloadList, fileList, checkSumMap, failedDownloads);

                if (!hasDownloadFailed) {
                    updateFileTracker(item, key, checkSumMap);
                }

                deleteLocalFiles(item, fileList, delFileList, hasDownloadFailed);
            }

            boolean hasInsertFailed = handleFailedDownload(failedDownloads, handledFailDownloads, fileDownloadList);

            // Applied after failed existing records lost their operations, so those memos keep
            // their current local content.
            mBuilder.doApplyBatch();

            if (hasInsertFailed) {
                handleInsertFail(handledFailDownloads, fileDownloadList);
            }

            // Keys left here are records whose files all succeeded (plus new records that did not
            // fail). Their rows get deleted = 0; for example keys a and b give sync1 IN (a, b).
            if (fileDownloadList != null && !fileDownloadList.isEmpty()) {

                ContentValues values;

                Uri memoUri = UriTool.addCallerIsSyncAdapterParameter(getContentUri(), getCallerSyncAdapter())
                        .buildUpon()
                        .appendQueryParameter(getAccountName(), getAccount().name)
                        .appendQueryParameter(getAccountType(), getAccount().type)
                        .build();

                final StringBuilder whereSuccess = new StringBuilder((fileDownloadList.size() + 1) * 260);
                whereSuccess.append(getKeyColumnName());
                whereSuccess.append(" IN (");
                AppTool.appendIds(whereSuccess, fileDownloadList.keySet());
                whereSuccess.append(')');

                values = new ContentValues();
                values.put(getDeletedColumnName(), 0);

                try {
                    getProvider().update(memoUri, values, whereSuccess.toString(), null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // Runs after the batch so newly inserted folder rows already have ids.
            fixParentIds(stats);
        }
    }

    /**
     * For each record to delete, every tracked file is deleted from the server, and codes 0 and
     * 32002 count as done. If all succeed, the memo's tracker rows go. On the first other code,
     * only the rows of files already deleted go, and a key also in mLocalChangedRecords is
     * withdrawn from that map and from recordsToDeleteList so the record delete is not sent.
     */
    private void deleteFromServerORS(List<RecordBase> recordsToDeleteList) throws SyncException, RemoteException {

        if (recordsToDeleteList != null && !(recordsToDeleteList.isEmpty())) {

            final ArrayList<String> keysTobeRemoved = new ArrayList<String>();

            for (final RecordBase deleteItem : recordsToDeleteList) {

                boolean hasDeleteFailed = false;

                final ArrayList<String> deleteSuccess = new ArrayList<String>();

                String deletePath;

                final String key = deleteItem.getKEY();

                final Cursor cursor = getContext().getContentResolver().query(
                        SMemoContract.FILETRACKER_URI,
                        new String[]{"FilePath"},
                        "sMemoId = ?", new String[]{key}, null
                );

                if (cursor != null) {

                    ORSResponse orsResponse;

                    while (cursor.moveToNext()) {

                        deletePath = cursor.getString(cursor.getColumnIndex("FilePath"));

                        if (mbSyncCanceled) {
                            cursor.close();
                            throw new SyncException(9);
                        }

                        orsResponse = getCloudServiceManager().getFileServiceManager().deleteFile(deletePath);
                        if (orsResponse.getResponseCode() == 0 || orsResponse.getResponseCode() == 32002) {
                            deleteSuccess.add(deletePath);
                        } else {
                        	// A key not in mLocalChangedRecords stays in recordsToDeleteList, so
                        	// its record delete is still sent even though a file delete failed.
                        	if (mLocalChangedRecords.get(key) != null) {
                        		keysTobeRemoved.add(key);
                        	}
                            hasDeleteFailed = true;
                            break;
                        }
                    }
                    cursor.close();
                }

                // A null cursor also lands here, so the tracker rows are removed as if every file
                // were deleted.
                if (!hasDeleteFailed) {
                    getContext().getContentResolver().delete(
                            SMemoContract.FILETRACKER_URI,
                            "sMemoId=?",
                            new String[]{key}
                    );
                    continue;
                }

                final StringBuilder where = new StringBuilder();
                where.append("FilePath");
                where.append(" IN (");

                for (String file : deleteSuccess) {
                    where.append('\'').append(file).append('\'').append(',');
                }

                if (deleteSuccess.size() > 0) {
                    where.setLength(where.length() - 1);
                }

                where.append(')');

                getContext().getContentResolver().delete(
                        SMemoContract.FILETRACKER_URI,
                        where.toString(),
                        null
                );
            }

	        // Withdrawn keys are removed only after the loop over records has finished.
	        Iterator<String> iter = keysTobeRemoved.iterator();
	        while (iter.hasNext()) {
	        	mLocalChangedRecords.remove(iter.next());
	        }
	        
	        final Iterator <RecordBase> deleteListIterator = recordsToDeleteList.iterator();
	        final ArrayList<RecordBase> recsTobeRemoved = new ArrayList<RecordBase>();
	        while (deleteListIterator.hasNext()) {
	            RecordBase deleteItem = deleteListIterator.next();
	            if (keysTobeRemoved.contains(deleteItem.getKEY())) {
	                recsTobeRemoved.add(deleteItem);
	            }
	        }
	        
	        final Iterator<RecordBase> ie = recsTobeRemoved.iterator();
	        while (ie.hasNext()) {
	        	recordsToDeleteList.remove(ie.next());
	        }
	        
	        keysTobeRemoved.clear();
	        recsTobeRemoved.clear();
        }
    }

    /**
     * Deletes each listed server file and removes its tracker row only on code 0. Other codes are
     * ignored and do not block the upload that follows; a null list does nothing.
     */
    private void handleDelete(List<String> deleteFileList) throws SyncException {

        if (deleteFileList != null) {
            ORSResponse orsResponse;
            for (String deletefile : deleteFileList) {
                if (mbSyncCanceled) {
                    throw new SyncException(9);
                }
                orsResponse = getCloudServiceManager().getFileServiceManager().deleteFile(deletefile);
                if (orsResponse.getResponseCode() == 0) {
                    getContext().getContentResolver().delete(
                            SMemoContract.FILETRACKER_URI,
                            "FilePath=?",
                            new String[]{deletefile}
                    );
                }
            }
        }
    }

    /**
     * Uploads a record's files in order, each with metadata holding its path and digest; switcher
     * files also carry a record keyed by the memo key with a comma list of all files. On success
     * the checksum is written to the tracker, inserting a row if needed. Code 20003 or 20004
     * reports full storage and moves to the next file. A digest failure, cancellation or other
     * code adds the key to keysTobeRemoved and stops this record.
     */
    private void handleUpload(String key, List<String> fileList, List<String> keysTobeRemoved) throws SyncException {

        if (fileList != null && !fileList.isEmpty()) {

            String localFilepath, fileName, filePath, messageDigest;

            final ContentValues values = new ContentValues();

            List<RecordORSItem> recordORSItemList = new ArrayList<RecordORSItem>();
            // Built once from the full list and added before each switcher file's own item.
            final RecordORSItem switcherRecord = new RecordORSItem(key, createAllFileList(fileList));

            final int fileListSize = fileList.size();
            int folderRetryIndex = -1;

            for (int i = 0; i < fileListSize; i++) {

                localFilepath = fileList.get(i);

                final String[] split = localFilepath.split("/");
                fileName = split[split.length - 1];
                // Example: /mnt/sdcard/Application/SMemo/switcher/s.png gives fileName s.png and
                // filePath /mnt/sdcard/Application/SMemo/switcher/, which equals SWITCHER_PATH.
                filePath = localFilepath.substring(0, localFilepath.length() - fileName.length());
                try {
                    messageDigest = FileTool.getMessageDigest(localFilepath);
                } catch (Exception e) {
                    e.printStackTrace();
                    keysTobeRemoved.add(key);
                    break;
                }
                if (filePath.equals(SWITCHER_PATH)) {
                    recordORSItemList.add(switcherRecord);
                }
                recordORSItemList.add(new RecordORSItem(localFilepath, messageDigest));

                int responseCode;

                try {
                    // The exception thrown here is caught just below, so a cancel only withdraws
                    // this record. The next record's handleDelete then throws it to the caller.
                    if (mbSyncCanceled) {
                        throw new SyncException(9);
                    }
                    responseCode = getCloudServiceManager().getFileServiceManager().uploadFile(
                            recordORSItemList, fileName,
                            String.valueOf(TimeManager.getCurrentTime(getContext())),
                            filePath, localFilepath, true, null
                    ).getResponseCode();
                } catch (SyncException e) {
                    e.printStackTrace();
                    keysTobeRemoved.add(key);
                    break;
                }

                if (responseCode == 0) {
                    values.clear();
                    values.put("Checksum", messageDigest);

                    int count = getContext().getContentResolver().update(
                            SMemoContract.FILETRACKER_URI,
                            values,
                            "FilePath=?",
                            new String[]{localFilepath}
                    );

                    if (count == 0) {
                        values.put("sMemoId", key);
                        values.put("FilePath", localFilepath);
                        getContext().getContentResolver().insert(
                                SMemoContract.FILETRACKER_URI,
                                values
                        );
                    }

                } else if (responseCode == 32000 && folderRetryIndex != i && createSMemoFolders(filePath)) {
                    // Each index gets at most one folder-creation retry: at i = 2 a 32000 sets
                    // folderRetryIndex to 2, i-- and the loop increment rerun index 2, and a
                    // second 32000 there falls through to the later branches.
                    folderRetryIndex = i;
                    i--;
                } else if (responseCode == 20003 || responseCode == 20004) {
                    notifyServerStoragefull();
                } else {
                    keysTobeRemoved.add(key);
                    break;
                }

                // Cleared every pass so each upload carries only its own metadata; the retry path
                // rebuilds it for the same file.
                recordORSItemList.clear();
            }

        }
    }

    /**
     * Walks mLocalChangedRecords, not recordstoSetList. For each key it deletes that record's
     * pending server files, then uploads its files. Keys whose upload failed are then removed from
     * mLocalChangedRecords and from recordstoSetList.
     */
    private void uploadToServerORS(List<RecordSetItem> recordstoSetList) throws SyncException {

        if (recordstoSetList != null && !recordstoSetList.isEmpty()) {

            final List<String> keysTobeRemoved = new ArrayList<String>();
            final SparseArray<List<String>> fileUploadList = ((SMemoBuilder) mBuilder).getFileUploadList();
            final SparseArray<List<String>> fileDeleteList = ((SMemoBuilder) mBuilder).getServerFileDeleteList();

			Set<String> keySet = mLocalChangedRecords.keySet();
			for (final String key : keySet) {

                List<String> fileList = null;
                // The map value, taken as an int, indexes both SparseArrays; a missing entry
                // yields null lists, which handleDelete and handleUpload skip.
                final int id = mLocalChangedRecords.get(key).intValue();
                fileList = fileUploadList.get(id);
                
                List<String> deleteFileList = null;
                deleteFileList = fileDeleteList.get(id);

                handleDelete(deleteFileList);
                handleUpload(key, fileList, keysTobeRemoved);
            }
            
            // Removed after the keySet loop ends, because removing while iterating that view would
            // break the iteration.
            Iterator<String> iter = keysTobeRemoved.iterator();
	        while (iter.hasNext()) {
	        	mLocalChangedRecords.remove(iter.next());
	        }
	        
	        handleRecordNeedToBeRemoved(keysTobeRemoved, recordstoSetList);
        }
    }
    
    /**
     * Removes every set item whose key is listed, then clears keysTobeRemoved, so callers must be
     * done with that list before calling.
     */
    private void handleRecordNeedToBeRemoved(List<String> keysTobeRemoved, List<RecordSetItem> recordstoSetList) {
    	final Iterator <RecordSetItem> setListIterator = recordstoSetList.iterator();
        final List<RecordSetItem> recordsTobeRemoved = new ArrayList<RecordSetItem>();
        while(setListIterator.hasNext()) {
            RecordSetItem item = setListIterator.next();
            if(keysTobeRemoved.contains(item.getKEY())) {
                recordsTobeRemoved.add(item);
            }
        }
        
        final Iterator<RecordSetItem> ir = recordsTobeRemoved.iterator();
        while (ir.hasNext()) {
        	recordstoSetList.remove(ir.next());
        }
        
        keysTobeRemoved.clear();
        recordsTobeRemoved.clear();
    }

    @Override
    public void updatetoServer(List<RecordSetItem> recordstoSetList, List<RecordBase> recordsToDeleteList) throws SyncException, RemoteException {

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            throw new SyncException(8);
        }

        deleteFromServerORS(recordsToDeleteList);
        uploadToServerORS(recordstoSetList);
        super.updatetoServer(recordstoSetList, recordsToDeleteList);
    }


    @Override
    public boolean doUpdateDelete(KVSItem item, RecordItem record, SyncStats stats) {

        if (record.isDeleted()) {
            stats.numDeletes++;
            try {
                mBuilder.delete(null, item.getID(), null, record.getKEY());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (record.getValue() != null && mBuilder.update(record.getValue(), record.getTimeStamp(), item.getID(), record.getKEY())) {
            stats.numUpdates++;
        } else {
            LOG.i(TAG, "Unable to update record with key:" + record.getKEY());
        }

        return true;
    }

    @Override
    public void cancelSync() {
        super.cancelSync();
        getCloudServiceManager().getFileServiceManager().close();
    }

    /**
     * This function is used to create all the folders in the dummy
     * file system that we have in ORS to maintain our data from SMemo into.
     * Check for the response code to see if the folder had already been created
     * or not
     *
     */
    private boolean createSMemoFolders(String path) throws SyncException {

        final String[] folderNames = {"mnt", "sdcard", "Application", "SMemo", "cache", "color", "image", "sound", "switcher"};
        // Pairs by index: / holds mnt, /mnt/ holds sdcard, and so on; the SMemo folder holds
        // cache, color, image, sound and switcher.
        String[] folderPaths = {"/", "/mnt/", "/mnt/sdcard/", "/mnt/sdcard/Application/", SMEMO_FOLDER_PATH, SMEMO_FOLDER_PATH, SMEMO_FOLDER_PATH, SMEMO_FOLDER_PATH, SMEMO_FOLDER_PATH};

        final List<RecordORSItem> recordMetaDataList = new ArrayList<RecordORSItem>();
        final int length = folderNames.length;
        final String currentTimeString = String.valueOf(TimeManager.getCurrentTime(getContext()));

        for (int i = 0; i < length; i++) {

            String folderName = folderNames[i];
            String folderPath = folderPaths[i];

            recordMetaDataList.add(new RecordORSItem("FolderPath : /" + folderPath, folderName));

            ORSResponse createFolderResponse;
            try {

                createFolderResponse = getCloudServiceManager().getFileServiceManager().createFolder(recordMetaDataList, folderPath, folderName, currentTimeString);

            } catch (SyncException e) {
                e.printStackTrace();
                LOG.e(getTag(), "Create Folder Exception received :- " + e.getMessage());
                return false;
            }

            if (createFolderResponse.getResponseCode() == 0) {
                LOG.i(getTag(), "Folder " + folderName + " created successfully ");
            } else if (createFolderResponse.getResponseCode() == 31000) {
                LOG.i(getTag(), "Folder " + folderName + " already exists ");
            } else {
                LOG.i(getTag(), "Folder " + folderName + " creation failed ");
            }
        }

        return true;
    }

    /**
     * For every folder row of the account (IsFolder 1 or 2), it sets ParentID to that folder's _id
     * on all rows whose sync3 equals the folder's sync4. The number of changed rows is added to
     * stats.numUpdates.
     */
    private void fixParentIds(SyncStats stats) {

        final Uri uri = getLocalupdatesUri();
        final String[] projection = new String[]{
                getIdColumnName(),
                "sync4"
        };
        final String where = getAccountName() + " = '" + getAccount().name + "'" + " AND " +
                getAccountType() + " = '" + getAccount().type + "'" + " AND (" +
                getFolderColumnName() + " = 1" + " OR " +
                getFolderColumnName() + " = 2)";

        Cursor cursor;
        try {
            cursor = getProvider().query(uri, projection, where, null, null);
            // A null cursor or a remote failure ends the step silently and leaves parent ids as
            // they were.
            if (cursor == null) {
                return;
            }
        } catch (RemoteException e) {
            LOG.e(getTag(), "fixParentIds(): " + e.getMessage());
            return;
        }

        final int parentidIndex = cursor.getColumnIndex(getIdColumnName());
        final int parentKeyIndex = cursor.getColumnIndex("sync4");

        final ContentValues values = new ContentValues();

        while (cursor.moveToNext()) {
            values.clear();
            final long parentId = cursor.getLong(parentidIndex);
            final String parentkey = cursor.getString(parentKeyIndex);

            values.put("ParentID", parentId);

            try {
                // Example: a folder with _id 5 and sync4 k1 gives ParentID 5 to every row whose
                // sync3 is k1.
                stats.numUpdates += getProvider().update(uri, values, "sync3 = ?", new String[]{parentkey});
            } catch (RemoteException e) {
                LOG.e(getTag(), "fixParentIds(): " + e.getMessage());
            }
        }

        cursor.close();
    }

    /**
     * Paths outside the SMemo folder are skipped, missing files are ignored, and the result of
     * delete is not checked.
     */
    private void deleteFiles(List<String> deleteFileList) {
        for (String path : deleteFileList) {
            if (!isInSMemoFolder(path)) {
                continue;
            }
            final File filetoDelete = new File(path);
            if (filetoDelete.exists()) {
                filetoDelete.delete();
            }
        }
    }

    /**
     * Canonical paths resolve .. and symbolic links before the prefix test. Requiring a separator
     * after the base rejects the SMemo folder itself and siblings such as
     * /mnt/sdcard/Application/SMemoX/a. A path like /mnt/sdcard/Application/SMemo/../x resolves
     * outside and also returns false.
     */
    private boolean isInSMemoFolder(String path) {
        if (path == null) {
            return false;
        }
        try {
            final String base = new File(SMEMO_FOLDER_PATH).getCanonicalPath();
            final String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Joins the paths with commas and no trailing comma; an empty list gives an empty string.
     */
    private String createAllFileList(List<String> filelist) {

        final StringBuilder str = new StringBuilder();

        for (String file : filelist) {
            str.append(file).append(',');
        }

        if (filelist.size() > 0) {
            str.setLength(str.length() - 1);
        }

        return str.toString();
    }

    /**
     * Remove garbage data from the server
     */
    private void removeGarbagefromServer(String key, List<String> fileList) throws SyncException {

        // Deletes each listed file from the server, ignoring the response codes, then deletes the
        // record stamped with the current time. A SyncException from the record delete is logged
        // and rethrown; downloadFile catches it.
        LOG.i(getTag(), "Removing Garbage Data for SMemo Key: " + key);

        for (String path : fileList) {
            getCloudServiceManager().getFileServiceManager().deleteFile(path);
        }

        final List<RecordBase> deleteList = new ArrayList<RecordBase>();
        deleteList.add(new RecordBase(key, TimeManager.getCurrentTime(getContext())));

        try {
            final IRecordServiceManager recordServiceManager = getCloudServiceManager().getRecordServiceManager();
            recordServiceManager.deleteItems(deleteList);
        } catch (SyncException e) {
            LOG.e(getTag(), "SYNC EXCEPTION: " + e.getMessage());
            throw e;
        }
    }
}
