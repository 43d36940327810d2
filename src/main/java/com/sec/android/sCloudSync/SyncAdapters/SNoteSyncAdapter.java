/*
 * Synchronises note records, and the files attached to them, between a local content provider and
 * a cloud key-value and file service, building on the record-level flow inherited from
 * AbstractSyncAdapter. prepareSync first asks the provider to clear leftover packages. On upload,
 * updatetoServer pushes each file in the SNoteBuilder's upload map to a per-key server folder
 * before the base class sends records, and handleDeleteList removes server files for deleted
 * records or discarded attachments. On download, updateLocalDb lets the base class apply record
 * changes, fetches the files whose server checksum differs, writes them through provider file
 * URIs, rebuilds each package, and rolls back records whose files failed. The builder's file lists
 * and pending operations, together with the inherited mLocalChangedRecords, mServerChangedRecords
 * and mbSyncCanceled, are the state these steps share.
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
import com.sec.android.sCloudSync.Builders.SNote.SNoteBuilder;
import com.sec.android.sCloudSync.Constants.SNoteContract;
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
 * Supplies the adapter-specific columns, URIs and keys to the base class, and overrides the
 * upload, delete and download steps to move attachment files along with the records.
 */
public class SNoteSyncAdapter extends AbstractSyncAdapter {

    /**
     * Source of every provider URI used here: the note table, the file detail table, and URIs that
     * are opened only for a side effect (create, extract, delete package, delete detail file).
     */
    private SNoteContract mContract;

    private static final String TAG = "SNoteSyncAdapter";
    /**
     * Prefix of the server-side tree. Each record's files sit at prefix + key + "/" + file name,
     * e.g. key abc and file x.png give /storage/sdcard0/SNote/abc/x.png.
     */
    private final String SERVER_SNOTE_FOLDER = "/storage/sdcard0/SNote/";
    private final String FILENAME = "filename";
    private final String SLASH = "/";
    private final String JSON = "json";
    /**
     * Built in a field initialiser, which runs after the super constructor, so getContext() is
     * already usable here. Files downloaded for existing records are staged here by bare file name
     * before being copied into the provider.
     */
    private final String TEMP_FOLDER = getContext().getApplicationInfo().dataDir
            + "/files/temp/";
    private final String PRIVATEKEY = "privatekey";
    private final String CHECKSUM = "checksum";
    private final String TIMESTAMP = "timestamp";
    /**
     * 1 MiB chunk buffer that handleSetList uses to read each upload file. Because it is static,
     * every instance of the adapter shares it.
     */
    private static byte[] mData = new byte[1024 * 1024];
    /**
     * One shared dirty = 1 value set, reused to mark the detail rows of a note whose server copy
     * was deleted.
     */
    private static final ContentValues DIRTY_VALUES = new ContentValues();
    static {
        DIRTY_VALUES.put("dirty", 1);
    }

    public SNoteSyncAdapter(Context context) {
        // The same client id string is returned by getCid, so the service manager and the base
        // class work with one value.
        super(context, new SCloudServiceManager(context, "YOUR_SCLOUD_CID", true));
        mContract = SNoteContract.getInstance(context);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getSyncAdapterName() {
        return "SNOTE";
    }

    @Override
    protected Uri getContentUri() {
        return mContract.FILE_CONTENT_URI;
    }

    @Override
    protected String getLocalUpdatesSelection() {
        // Raw selection limited to this account's dirty rows. For example, account a of type t
        // gives: account_name = 'a' AND account_type = 't' AND dirty = 1.
        return getAccountName() + " = '" + getAccount().name
                + "' AND " + getAccountType() + " = '" + getAccount().type
                + "' AND " + getDirtyColumnName() + " = 1";
    }

    @Override
    protected String getDeletedColumnName() {
        return "deleted";
    }

    @Override
    protected String getKeyColumnName() {
        // Column holding the server key of a note row. It is also the column that
        // removePreSyncedRecords and the failed-insert cleanup in updateLocalDb match against.
        return "sync1";
    }

    @Override
    protected String getTimeStampColumnName() {
        // Column holding the timestamp last sent to the server. removePreSyncedRecords compares it
        // with the server item's timestamp.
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
        return SNoteContract.CALLER_IS_SYNCADAPTER;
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
        return "YOUR_SCLOUD_CID";
    }

    @Override
    protected String getCtidKey() {
        return "SN";
    }

    @Override
    protected AbstractBuilder getBuilder() {
        return new SNoteBuilder(getProvider(), getAccount(), getContext());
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
    protected String[] getProjection() {
        // Columns read by removePreSyncedRecords. That method looks each column up by name, so
        // their order here does not matter.
        return new String[] {
                getIdColumnName(), getKeyColumnName(), getTimeStampColumnName(), getDeletedColumnName(), getDirtyColumnName()
        };
    }

    @Override
    protected boolean prepareSync() throws SyncException {
        // Always returns true, because clearGarbage catches its own exceptions, so a failed
        // cleanup never stops the sync.
        return clearGarbage();
    }

    private boolean clearGarbage() {
        // Opens the delete-all URI only for the provider's side effect. The returned descriptor is
        // not used, and any remote, missing-file or unsupported error is only printed.
        Uri uri = mContract.DELETEALLSNB_CONTENT_URI.buildUpon().build();

        try {
            getProvider().openFile(uri, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    protected boolean checkUploadLimit(long uploadsize, long totalSize, long currentCount) {
        // Ignores uploadsize. An upload is allowed only while currentCount is below totalSize:
        // with totalSize 10, counts 0 to 9 pass and 10 is refused.
        boolean ret = false;
        if (currentCount < totalSize)
            ret = true;
        return ret;
    }

    @Override
    protected Map<String, KVSItem> getServerUpdates() throws SyncException {
        // When the provider reports a supported application name containing TMEMO2, only server
        // keys containing _TMEMO2 are kept. A null or empty result is returned unchanged.
        Map<String, KVSItem> result = super.getServerUpdates();
        Map<String, KVSItem> itemsToBeRemoved = new HashMap<String, KVSItem>();
        if (result != null && !result.isEmpty()) {
            String adapterName = AppTool.getSupportedApplication(getProvider(), getAppSupportUri());
            // Keys to drop are first collected into a separate map and removed afterwards, so the
            // key set of result is never changed while it is being iterated.
            if (adapterName != null && adapterName.contains("TMEMO2")) {
                Set<String> items = result.keySet();
                for (String item : items) {
                    if (!item.contains("_TMEMO2")) {
                        itemsToBeRemoved.put(item, result.get(item));
                    }
                }
            }
            if (!itemsToBeRemoved.isEmpty()) {
                Set<String> items = itemsToBeRemoved.keySet();
                for (String item : items) {
                    result.remove(item);
                }
            }
        }
        return result;
    }

    @Override
    protected String generateKey(Long rowId, Cursor cursor) throws SyncException {
        String result = super.generateKey(rowId, cursor);
        // Appends _TMEMO2 to the base key when the row's path contains /tmemo/ or /TMemo/; for
        // example, key K with path /x/TMemo/a.snb becomes K_TMEMO2. This suffix is what
        // getServerUpdates filters on. The adapter-name check always passes in this class and only
        // matters if a subclass overrides getSyncAdapterName.
        if (cursor.getColumnIndex("path") >= 0 && getSyncAdapterName().equals("SNOTE")) {
            String path = cursor.getString(cursor.getColumnIndex("path"));
            if (path != null && (path.contains("/tmemo/") || path.contains("/TMemo/"))) {
                result += "_TMEMO2";
            }
        }
        return result;
    }
    
    @Override
    protected boolean removePreSyncedRecords(Map<String, KVSItem> uServerRecords) {
        // With no server records, returns false and never calls the base removal.
        if (uServerRecords == null || uServerRecords.isEmpty()) {
            return false;
        }
        
        Set<String> keyset = uServerRecords.keySet();
        // Sized at 260 characters per key as a capacity hint only; the builder still grows if the
        // IN list is longer.
        StringBuilder where = new StringBuilder((keyset.size() + 1) * 260);
        where.append(getKeyColumnName()).append(" IN (");
        AppTool.appendIds(where, keyset);
        where.append(')');

        Uri uriFromSyncAdapter = UriTool.addCallerIsSyncAdapterParameter(
                getContentUri(), getCallerSyncAdapter());
        // This account-qualified URI is used both for the query below and for the note delete
        // inside the loop.
        uriFromSyncAdapter = uriFromSyncAdapter.buildUpon().appendQueryParameter(getAccountName(), getAccount().name)
                .appendQueryParameter(getAccountType(), getAccount().type).build();
        
        Cursor preCursor = null;
        try {
            preCursor = getProvider().query(uriFromSyncAdapter, getProjection(), where.toString(), null, null);
        } catch (RemoteException e) {
            LOG.e(getTag(), "RemovePreSyncedRecords: Exception in calling query " + e.getMessage());
            return false;
        }

        if (preCursor == null) {
            LOG.i(getTag(), "RemovePreSyncedRecords: (ERROR)Cursor is null");
            return false;
        }

        // An empty cursor is closed here, but the method still falls through to the base removal.
        if (!preCursor.moveToFirst()) {
            preCursor.close();
            LOG.i(getTag(), "RemovePreSyncedRecords: there is nothing to be removed.");
        } else {
            int id_index = preCursor.getColumnIndex(getIdColumnName());
            int key_index = preCursor.getColumnIndex(getKeyColumnName());
            int time_index = preCursor.getColumnIndex(getTimeStampColumnName());
            int dirtyIndex = preCursor.getColumnIndex(getDirtyColumnName());
            int deletedIndex = preCursor.getColumnIndex(getDeletedColumnName());
            do {
                int id = preCursor.getInt(id_index);
                long modifiedTimeUploadedtoServer = preCursor.getLong(time_index);
                String key = preCursor.getString(key_index);
                int dirtyField = preCursor.getInt(dirtyIndex);
                int deletedField = preCursor.getInt(deletedIndex);
                KVSItem serverItem = uServerRecords.get(key);

                if (serverItem != null) {
                    // Acts only when the locally stored upload timestamp is at least the server's:
                    // local 1000 against server 900 or 1000 proceeds, while server 1100 skips both
                    // steps below.
                    if (modifiedTimeUploadedtoServer >= serverItem.getTimeStamp()) {
                        // Change Detail dirty field
                        if (serverItem.isDeleted()) {
                            // When the server item is deleted, every detail row of this note
                            // (snb_id equal to the local _id) is marked dirty. This update goes
                            // through the context's ContentResolver, not the provider client.
                            Uri uri = UriTool.addCallerIsSyncAdapterParameter(mContract.FILEDETAIL_CONTENT_URI, getCallerSyncAdapter());
                            int count = getContext().getContentResolver().update(uri, DIRTY_VALUES, "snb_id" + " = " + id, null);
                            LOG.f(getTag(), "UPDATE Detail DIRTY, Key : " + key + ", count : " + count);
                        }
                        // Only a row that is locally deleted and not dirty is removed, first from
                        // the note table by key and then its detail rows by snb_id. A
                        // RemoteException from the note delete skips the detail delete.
                        if (dirtyField == 0 && deletedField == 1) {
                            // Remove record from Note
                            try {
                                getProvider().delete(uriFromSyncAdapter,
                                        getKeyColumnName() + " = ?", new String[] { key });
                                // Remove record from Detail
                                Uri uri = UriTool.addCallerIsSyncAdapterParameter(
                                        mContract.FILEDETAIL_CONTENT_URI, getCallerSyncAdapter());

                                getContext().getContentResolver().delete(uri,
                                        "snb_id" + "='" + id + "'", null);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // A local row whose key has no server entry is only logged; nothing is changed
                    // for it.
                    LOG.i(TAG, "Sync Broken : There is a duplicated record on Local.");
                }
            } while (preCursor.moveToNext());
            preCursor.close();
        }

        // The base removal runs after the adapter-specific cleanup. The method then returns true
        // whenever server records were given, whatever happened in the loop.
        super.removePreSyncedRecords(uServerRecords);
        
        return true;
    }

    @Override
    public boolean doUpdateDelete(KVSItem item, RecordItem record, SyncStats stats) {
        // A deleted record is removed through the builder by local id and key, and only a
        // RemoteException there returns false. An update with a null value, or one the builder
        // rejects, is only logged and the method still returns true.
        if (record.isDeleted()) {
            try {
                mBuilder.delete(null, item.getID(), null, record.getKEY());
                stats.numDeletes++;
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            if (record.getValue() != null
                    && mBuilder.update(record.getValue(), record.getTimeStamp(),
                            item.getID(), record.getKEY())) {
                stats.numUpdates++;
            } else {
                LOG.i("SNoteSyncAdapter", "Unable to update record with key:" + record.getKEY());
            }
        }
        return true;
    }

    @Override
    public void updatetoServer(List<RecordSetItem> setList, List<RecordBase
            > deleteList) throws SyncException, RemoteException {

        // Throws SyncException 8 before any upload when external storage is not mounted.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            throw new SyncException(8);
        }
        
        // If any file upload failed, the method returns here and super.updatetoServer is not
        // called, so no records are sent in this pass.
        if (handleSetList(setList)) {
            return;
        }

        super.updatetoServer(setList, deleteList);
    }

    @Override
    protected boolean handleDeleteList(List<RecordBase> deleteList, List<RecordSetItem> setList) throws SyncException,
            RemoteException {
        // Returns whether any server file deletion failed. Deleted records take priority: the
        // builder's file delete list for changed records is handled only when deleteList is null
        // or empty.
        Uri uri = UriTool.addCallerIsSyncAdapterParameter(mContract.FILEDETAIL_CONTENT_URI, getCallerSyncAdapter());

        boolean hasDeleteFailed = false;
        // Server-relative file paths that the builder marked for removal from changed records.
        List<String> fileDeleteList = ((SNoteBuilder) mBuilder).getServerFileDeleteList();

        ORSResponse fileDeleteResponse;
        if (deleteList != null && !deleteList.isEmpty()) {
            // For each deleted RECORD in Note
            StringBuilder where = new StringBuilder();
            String[] projection = new String[] {
                "path"
            };

            for (RecordBase deleteItem : deleteList) {
                // Local row id of the deleted record, taken from the base class's changed-record
                // map by key. It selects the record's detail rows.
                Long id = mLocalChangedRecords.get(deleteItem.getKEY());
                Cursor cursor = getProvider().query(uri,
                        projection, "snb_id" + " = " + id, null, null);

                if (cursor != null) {
                    boolean hasRead = false;
                    where.setLength(0);
                    where.append("path").append(" IN (");
                    // For each deleted FILE in Detail
                    while (cursor.moveToNext()) {
                        String deletePath = cursor.getString(cursor.getColumnIndex("path"));
                        // The file name is the last path segment, e.g. /a/b/c.png gives c.png. The
                        // server path is the folder prefix, the record key and that name.
                        String[] split = deletePath.split(SLASH);
                        String fileName = split[split.length - 1];

                        if (mbSyncCanceled) {
                            cursor.close();
                            throw new SyncException(9);
                        } else {
                            // A cancel found between files closes the cursor and throws
                            // SyncException 9 before any further server call.
                            fileDeleteResponse = getCloudServiceManager()
                                    .getFileServiceManager().deleteFile(
                                            SERVER_SNOTE_FOLDER + deleteItem.getKEY() + "/"
                                                    + fileName);

                            // Failed to delete file in server
                            if (fileDeleteResponse.getResponseCode() != 0
                                    && fileDeleteResponse.getResponseCode() != 32002
                                    && fileDeleteResponse.getResponseCode() != 32006) {
                                // Reached for any response code other than 0, 32002 or 32006, all
                                // three of which count as success here. The remaining files of
                                // this record are skipped.
                                hasDeleteFailed = true;
                                break;
                            }
                        }
                        where.append('\'').append(deletePath.replace("'", "''")).append('\'').append(',');
                        // The path just appended has its quotes doubled and a trailing comma, e.g.
                        // 'a.png','b''c.png', building the list of files already removed from the
                        // server.
                        hasRead = true;
                    }
                    // The trailing comma is trimmed only if at least one path was added; if none
                    // was added, the list is left empty.
                    cursor.close();
                    where.setLength(where.length() - (hasRead ? 1 : 0));
                    where.append(')');
                }

                // Once a deletion has failed, only the detail rows whose server files were removed
                // are deleted locally, so the rest remain for a later attempt. Otherwise all
                // detail rows of the record are deleted by snb_id.
                if (hasDeleteFailed) {
                    getProvider().delete(uri, where.toString(), null);
                } else {
                    getProvider().delete(uri, "snb_id" + " = " + id, null);
                }
            }
        } else if (setList != null && !setList.isEmpty() && fileDeleteList != null) {
            // Every path in the builder's file delete list is deleted on the server under each set
            // item's key. The matching detail row is deleted locally only when the server call
            // succeeds.
            for (RecordSetItem setItem : setList) {
                String key = setItem.getKEY();
                for (String deleteFile : fileDeleteList) {
                    String[] split = deleteFile.split(SLASH);
                    String fileName = split[split.length - 1];

                    if (mbSyncCanceled) {
                        throw new SyncException(9);
                    } else {
                        fileDeleteResponse = getCloudServiceManager()
                                .getFileServiceManager().deleteFile(
                                        SERVER_SNOTE_FOLDER + key + "/"
                                                + fileName);
                        // Failed to delete file in server
                        if (fileDeleteResponse.getResponseCode() != 0
                                && fileDeleteResponse.getResponseCode() != 32002
                                && fileDeleteResponse.getResponseCode() != 32006) {
                            hasDeleteFailed = true;
                        } else {
                            // Quotes are doubled so the path can sit inside the single-quoted SQL
                            // literal below.
                            String filtered = filterSingleQuote(deleteFile);
                            getProvider().delete(uri, "path" + " = '" + filtered + "'", null);
                        }
                    }
                }
            }
        }

        return hasDeleteFailed;
    }
    
    /**
     * Uploads every entry of the builder's upload map (local path to checksum) for each set item
     * key; the same map is walked for every item. Afterwards it opens the item's package delete
     * URI. Returns true if any upload failed, which makes updatetoServer skip record upload.
     */
    private boolean handleSetList(List<RecordSetItem> setList) throws SyncException, RemoteException {
        boolean hasUploadFailed = false;

        Uri uri = UriTool.addCallerIsSyncAdapterParameter(mContract.FILEDETAIL_CONTENT_URI, getCallerSyncAdapter());

        // Send setList to Server for file upload
        if (setList != null && !setList.isEmpty()) {
            ORSResponse fileUploadResponse;
            Map<String, String> fileUploadMap = ((SNoteBuilder) mBuilder)
                    .getFileUploadList();
            String snbFilePath = ((SNoteBuilder) mBuilder).getSNBFilePath();
            List<RecordORSItem> recordORSItemList = new ArrayList<RecordORSItem>();

            for (RecordSetItem setItem : setList) {

                // Start Binary file upload
                String key = setItem.getKEY();

                // Fileupload
                if (fileUploadMap != null && !fileUploadMap.isEmpty()) {

                    Set<Map.Entry<String, String>> uploadSet = fileUploadMap.entrySet();

                    for (Map.Entry<String, String> entry : uploadSet) {
                        String localFilepath = entry.getKey();
                        String checkSum = entry.getValue();

                        String[] split = localFilepath.split(SLASH);
                        String fileName = split[split.length - 1];
                        recordORSItemList.clear();
                        // Each upload carries exactly one checksum metadata item. The list is
                        // cleared for each file so items do not accumulate.
                        recordORSItemList.add(new RecordORSItem(CHECKSUM, checkSum));

                        ParcelFileDescriptor fileDesc = null;
                        FileInputStream fin = null;
                        ByteArrayOutputStream buffer = null;

                        try {
                            if (mbSyncCanceled) {
                                throw new SyncException(9);
                            } else {
                                // The file is read through the provider, addressed by the filename
                                // and privatekey query parameters, and held entirely in memory
                                // before the upload.
                                Uri filedetailUri = mContract.FILEDETAIL_CONTENT_URI.buildUpon()
                                        .appendQueryParameter(FILENAME, localFilepath)
                                        .appendQueryParameter(PRIVATEKEY, key)
                                        .build();
                                fileDesc = getProvider().openFile(filedetailUri, null);
                                fin = new FileInputStream(fileDesc.getFileDescriptor());
                                buffer = new ByteArrayOutputStream();

                                int nRead;
                                while ((nRead = fin.read(mData, 0, mData.length)) != -1) {
                                    buffer.write(mData, 0, nRead);
                                }

                                // Uploads into the key's folder, stamped with the current time
                                // from TimeManager. Key K and file x.png end up at
                                // SERVER_SNOTE_FOLDER + K/x.png.
                                fileUploadResponse = getCloudServiceManager()
                                        .getFileServiceManager().uploadFile(
                                                recordORSItemList, fileName,
                                                String.valueOf(TimeManager.getCurrentTime(getContext())),
                                                SERVER_SNOTE_FOLDER + key + SLASH, localFilepath,
                                                false, buffer.toByteArray());
                            }
                        } catch (Exception e) {
                            // Any exception during reading or upload becomes SyncException 9 if
                            // the sync was cancelled. Otherwise it marks the failure and stops
                            // this item's files.
                            e.printStackTrace();
                            if (mbSyncCanceled) {
                                throw new SyncException(9);
                            }
                            hasUploadFailed = true;
                            break;
                        } finally {
                            try {
                                if (fileDesc != null) {
                                    fileDesc.close();
                                }
                                if (fin != null) {
                                    fin.close();
                                }
                                if (buffer != null) {
                                    buffer.flush();
                                }
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                LOG.f(getTag(),
                                        "IOException when closing/flushing data");
                            }
                        }

                        // Code 0 clears dirty on the detail row with this path. Code 32000 asks
                        // for the server folder to be created, and 20003 or 20004 trigger the
                        // storage-full notice; both mark failure but move on to the next file. Any
                        // other code stops this item's files.
                        if (fileUploadResponse.getResponseCode() == 0) {
                            ContentValues values = new ContentValues();
                            values.put("dirty", 0);
                            String filtered = filterSingleQuote(localFilepath);
                            getProvider().update(uri, values,
                                    "path" + " = '" + filtered + "'", null);
                        } else if (fileUploadResponse.getResponseCode() == 32000) {
                            createSNoteFolderStructure();
                            hasUploadFailed = true;
                        } else if (fileUploadResponse.getResponseCode() == 20003 ||
                                fileUploadResponse.getResponseCode() == 20004) {
                            notifyServerStoragefull();
                            hasUploadFailed = true;
                        } else {
                            hasUploadFailed = true;
                            break;
                        }
                        recordORSItemList.clear();
                    }
                }

                // The package delete URI is opened for every set item, whether its uploads
                // succeeded or not. A FileNotFoundException here is only printed.
                Uri deleteSnbUri = mContract.DELETESNB_CONTENT_URI.buildUpon()
                        .appendQueryParameter(FILENAME, snbFilePath)
                        .appendQueryParameter(PRIVATEKEY, key)
                        .build();
                try {
                    getProvider().openFile(deleteSnbUri, null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        return hasUploadFailed;
    }

    /**
     * Doubles each single quote, so it's.png becomes it''s.png. Returns null for null or empty
     * input.
     */
    private String filterSingleQuote(String localPath) {
        StringBuilder tempPath = new StringBuilder();
        if (localPath == null || localPath.length() < 1) {
            return null;
        }
        for (int i = 0; i < localPath.length(); i++) {
            if (localPath.charAt(i) == '\'') {
                tempPath.append("''");
            } else {
                tempPath.append(localPath.charAt(i));
            }
        }
        return tempPath.toString();
    }

    @Override
    public void cancelSync() {
        // After the base cancel, also closes the file service manager used for uploads and
        // downloads.
        super.cancelSync();
        getCloudServiceManager().getFileServiceManager().close();
    }

    @Override
    public void updateLocalDb(SyncStats stats) throws SyncException {
        // Runs the base record update first, then reads the file download, package path and JSON
        // maps from the builder.
        super.updateLocalDb(stats);

        final String state = Environment.getExternalStorageState();
        // When storage is not mounted, the last sync time is reset and SyncException 8 is thrown,
        // after the base update has already run.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            resetLastSyncTime();
            throw new SyncException(8);
        }

        ORSResponse fileDownResponse = null;
        Map<String, List<String>> fileDownloadList = ((SNoteBuilder) mBuilder).getFileDownloadList();
        Map<String, String> snbFileMap = ((SNoteBuilder) mBuilder).getSNBFilePathDownloadList();
        Map<String, String> jsonStringMap = ((SNoteBuilder) mBuilder).getjsonString();

        // failedDownloads collects every key that had any file failure. failDownloads later holds
        // only those keys whose items have no positive local id.
        Set<String> keySet = fileDownloadList.keySet();
        Set<String> failedDownloads = new HashSet<String>();
        Set<String> failDownloads = new HashSet<String>();

        Uri uri = UriTool.addCallerIsSyncAdapterParameter(
                mContract.FILEDETAIL_CONTENT_URI, getCallerSyncAdapter());

        Uri noteUri = UriTool.addCallerIsSyncAdapterParameter(
                getContentUri(), getCallerSyncAdapter());
        noteUri = noteUri.buildUpon().appendQueryParameter(getAccountName(), getAccount().name)
                .appendQueryParameter(getAccountType(), getAccount().type).build();

        // Each key in the download map is handled independently; a failure stops only that key's
        // remaining files.
        for (String key : keySet) {
            boolean hasDownloadFailed = false;
            List<String> fileList = fileDownloadList.get(key);
            KVSItem item = mServerChangedRecords.get(key);
            List<String> delFileList = new ArrayList<String>();

            // Extract each SNB file to temp folder, compare files with metadata, delete extracted files
            if (item.getID() > 0 && !item.isDeleted()) {
                // For an existing, non-deleted record (positive local id), the local package is
                // extracted first, so that its detail rows can be compared with the server.
                String snbFilePath = snbFileMap.get(key);

                Uri extractSnbUri = mContract.EXTRACTSNB_CONTENT_URI.buildUpon()
                        .appendQueryParameter(FILENAME, snbFilePath)
                        .appendQueryParameter(PRIVATEKEY, key)
                        .build();
                if (snbFilePath != null) {
                    try {
                        getProvider().openFile(extractSnbUri, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }

            Cursor cursor = null;
            // Detail rows are read only for existing, non-deleted records; for other records every
            // listed file is downloaded.
            if (item.getID() > 0 && !item.isDeleted()) {
                try {
                    cursor = getProvider().query(uri,
                            new String[] {
                                    "path", "checksum"
                            },
                            "snb_id" + " = " + item.getID(), null, null);
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String fPath = cursor.getString(cursor.getColumnIndex("path"));
                    String localCheckSum = cursor.getString(cursor
                            .getColumnIndex("checksum"));
                    // A local file that is also in the download list is dropped from it when its
                    // stored checksum equals the server metadata value. A local file that is not
                    // in the list is queued for local deletion.
                    if (fileList.contains(fPath)) {
                        if (mbSyncCanceled) {
                            cursor.close();
                            throw new SyncException(9);
                        }

                        String[] split = fPath.split(SLASH);
                        String fileName = split[split.length - 1];

                        ORSResponse getMetadataResponse = getCloudServiceManager()
                                .getFileServiceManager().getMetadata(
                                        SERVER_SNOTE_FOLDER + key + SLASH + fileName,
                                        null);

                        int ret_code = getMetadataResponse.getResponseCode();
                        // A non-zero metadata code, or a null metadata record, leaves the file in
                        // the download list so it is fetched again.
                        if (ret_code == 0) {
                            RecordORSItem metadataRecords = getMetadataResponse
                                    .getORSResponse();
                            if (metadataRecords != null) {
                                String serverCheckSum = metadataRecords.getValue();
                                if (serverCheckSum.equals(localCheckSum)) {
                                    fileList.remove(fPath);
                                }
                            }
                        }
                    } else {
                        delFileList.add(fPath);
                    }
                }
                cursor.close();
            }

            for (String filePath : fileList) {
                String[] split = filePath.split(SLASH);
                String fileName = split[split.length - 1];

                if (mbSyncCanceled) {
                    throw new SyncException(9);
                } else {

                    try {
                        // Existing records download into TEMP_FOLDER by file name. New records (id
                        // not positive) download straight to their own path with the final flag
                        // set to true. An existing but deleted record downloads nothing.
                        if (item.getID() > 0) {
                            if (!item.isDeleted()) {
                                fileDownResponse = getCloudServiceManager()
                                        .getFileServiceManager().downloadFile(
                                                SERVER_SNOTE_FOLDER + key + SLASH + fileName,
                                                TEMP_FOLDER + fileName, false);
                            }
                        } else {
                            fileDownResponse = getCloudServiceManager()
                                    .getFileServiceManager().downloadFile(
                                            SERVER_SNOTE_FOLDER + key + "/" + fileName,
                                            filePath, true);
                        }
                    } catch (IOException e1) {
                        // Any failure adds the key to failedDownloads, sets hasDownloadFailed and
                        // stops this key's remaining files.
                        e1.printStackTrace();
                        failedDownloads.add(key);
                        hasDownloadFailed = true;
                        LOG.e(TAG, "IOexception when trying to download file");
                        break;
                    }
                    // A non-zero response code is handled the same way as an exception: the key is
                    // marked and the loop breaks.
                    if (fileDownResponse.getResponseCode() != 0) {
                        failedDownloads.add(key);
                        hasDownloadFailed = true;
                        LOG.f(TAG, "failed to download snote file. Rcode is "
                                + fileDownResponse.getResponseCode());
                        LOG.f(TAG, "Key is " + key + " file name = " + fileName);
                        break;
                    }

                    // Write file
                    if (item.getID() == -1) {
                        // For a new record (id -1), the file service manager's buffer is written
                        // through the provider right away. The detail delete URI is opened first,
                        // then the file detail URI is opened for writing; a null descriptor counts
                        // as a failure.
                        ParcelFileDescriptor fileDesc = null;
                        FileOutputStream fos = null;
                        try {
                            Uri deleteFileDetailUri = mContract.DELETEDETAIL_CONTENT_URI.buildUpon()
                                    .appendQueryParameter(FILENAME, filePath)
                                    .appendQueryParameter(PRIVATEKEY, key)
                                    .build();

                            Uri filedetailUri = mContract.FILEDETAIL_CONTENT_URI.buildUpon()
                                    .appendQueryParameter(FILENAME, filePath)
                                    .appendQueryParameter(PRIVATEKEY, key)
                                    .build();
                            getProvider().openFile(deleteFileDetailUri, null);

                            fileDesc = getProvider().openFile(filedetailUri, null);

                            if (fileDesc != null) {
                                fos = new FileOutputStream(fileDesc.getFileDescriptor());
                                fos.write(getCloudServiceManager().getFileServiceManager()
                                        .getBuffer());
                            } else {
                                failedDownloads.add(key);
                                hasDownloadFailed = true;
                                break;
                            }

                        } catch (RemoteException e) {
                            e.printStackTrace();
                            failedDownloads.add(key);
                            hasDownloadFailed = true;
                            break;
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            failedDownloads.add(key);
                            hasDownloadFailed = true;
                            break;
                        } catch (IOException e) {
                            e.printStackTrace();
                            failedDownloads.add(key);
                            hasDownloadFailed = true;
                            break;
                        } finally {
                            try {
                                if (fileDesc != null) {
                                    fileDesc.close();
                                }
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                LOG.f(getTag(),
                                        "IOException when closing ParcelFileDescriptor");
                            }
                        }
                    }
                }
            }

            // For existing records, temp files are copied into the provider only if every download
            // for this key succeeded. Each file goes through the same delete-then-open pair used
            // for new records.
            if (item.getID() > 0 && !item.isDeleted()) {
                // copy the downloaded temp files into the detail files
                if (!hasDownloadFailed) {
                    for (String filePath : fileList) {
                        String[] split = filePath.split(SLASH);
                        String fileName = split[split.length - 1];

                        File tempFile = new File(TEMP_FOLDER + fileName);

                        InputStream inpStream = null;
                        ParcelFileDescriptor fileDesc = null;
                        FileOutputStream fos = null;
                        try {
                            inpStream = new FileInputStream(tempFile);
                            byte[] buffer = FileTool.getByteArr(inpStream);

                            Uri deleteFileDetailUri = mContract.DELETEDETAIL_CONTENT_URI.buildUpon()
                                    .appendQueryParameter(FILENAME, filePath)
                                    .appendQueryParameter(PRIVATEKEY, key)
                                    .build();

                            Uri filedetailUri = mContract.FILEDETAIL_CONTENT_URI.buildUpon()
                                    .appendQueryParameter(FILENAME, filePath)
                                    .appendQueryParameter(PRIVATEKEY, key)
                                    .build();
                            getProvider().openFile(deleteFileDetailUri, null);

                            fileDesc = getProvider().openFile(filedetailUri, null);

                            fos = new FileOutputStream(fileDesc.getFileDescriptor());
                            fos.write(buffer);

                        } catch (Exception e) {
                            e.printStackTrace();
                            failedDownloads.add(key);
                            hasDownloadFailed = true;
                            break;
                        } finally {
                            try {
                                if (fileDesc != null) {
                                    fileDesc.close();
                                }
                                if (inpStream != null) {
                                    inpStream.close();
                                }
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                LOG.f(getTag(),
                                        "IOException when closing ParcelFileDescriptor");
                            }
                        }
                    }
                }

                // delete files in temp folder
                List<String> tempFileList = new ArrayList<String>();
                // Temp files are deleted whether or not the copy succeeded. The folder is then
                // removed, which File.delete only does once the folder is empty.
                for (String filePath : fileList) {
                    String[] split = filePath.split(SLASH);
                    String fileName = split[split.length - 1];

                    tempFileList.add(TEMP_FOLDER + fileName);
                }
                deleteFiles(tempFileList);

                File dir = new File(TEMP_FOLDER);
                if (dir.exists()) {
                    dir.delete();
                }
            }

            // Detail files present locally but missing from the server's download list are removed
            // through the detail delete URI.
            if (delFileList != null && !delFileList.isEmpty()) {
                for (String fPath : delFileList) {
                    Uri deleteFileDetailUri = mContract.DELETEDETAIL_CONTENT_URI.buildUpon()
                            .appendQueryParameter(FILENAME, fPath)
                            .appendQueryParameter(PRIVATEKEY, key)
                            .build();
                    try {
                        getProvider().openFile(deleteFileDetailUri, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }

            // When every file arrived, the package is rebuilt from the key's JSON and server
            // timestamp, and a new record then gets deleted = 0 in the note table. After a
            // failure, the package is deleted instead.
            String snbFilePath = snbFileMap.get(key);
            if (snbFilePath != null) {
                try {
                    if (!hasDownloadFailed) {
                        Uri createSnbUri = mContract.CREATESNB_CONTENT_URI.buildUpon()
                                .appendQueryParameter(JSON, jsonStringMap.get(key))
                                .appendQueryParameter(PRIVATEKEY, key)
                                .appendQueryParameter(TIMESTAMP, Long.toString(mServerChangedRecords.get(key).getTimeStamp()))
                                .build();

                        getProvider().openFile(createSnbUri, null);

                        // Clear Note deleted field
                        if (item.getID() == -1) {
                            ContentValues values = new ContentValues();
                            values.put("deleted", 0);
                            try {
                                getProvider().update(noteUri, values,
                                        getKeyColumnName() + " = ?", new String[] { key });
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Uri deleteSnbUri = mContract.DELETESNB_CONTENT_URI.buildUpon()
                                .appendQueryParameter(FILENAME, snbFilePath)
                                .appendQueryParameter(PRIVATEKEY, key)
                                .build();

                        getProvider().openFile(deleteSnbUri, null);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        boolean hasInsertFailed = false;
        // Any failed key resets the last sync time. For an existing, non-deleted record, the
        // builder's pending operations that target its note URI, or that mention its snb_id, are
        // removed from the list, and its download entry is dropped.
        if (failedDownloads != null && !failedDownloads.isEmpty()) {
            resetLastSyncTime();
            for (String failed : failedDownloads) {
                KVSItem item = mServerChangedRecords.get(failed);
                if (item.getID() > 0) {
                    if (!item.isDeleted()) {
                        Uri uri2 = ContentUris.withAppendedId(getContentUri(), item.getID());
                        uri2 = UriTool.addCallerIsSyncAdapterParameter(
                                uri2, getCallerSyncAdapter());
                        uri2 = uri2.buildUpon()
                                .appendQueryParameter(getAccountName(), getAccount().name)
                                .appendQueryParameter(getAccountType(), getAccount().type).build();

                        ArrayList<ContentProviderOperation> operations = ((SNoteBuilder) mBuilder).getOperations();
                        Iterator<ContentProviderOperation> iterator = operations.iterator();
                        ArrayList<ContentProviderOperation> deleteOperation = new ArrayList<ContentProviderOperation>();
                        while (iterator.hasNext()) {
                            ContentProviderOperation operation = iterator.next();
                            if (operation.toString().contains(uri2.toString())) {
                                deleteOperation.add(operation);
                            }
                            // (?s) lets . span line breaks, and \b stops a longer id from
                            // matching: for id 12, text containing snb_id=12, matches but
                            // snb_id=123 does not.
                            if (operation.toString().matches("(?s).*snb_id=" + item.getID() + "\\b.*")) {
                                deleteOperation.add(operation);
                            }
                        }

                        // Matches are removed only after the scan, because changing the operations
                        // list while iterating it would fail. An operation matching both tests is
                        // collected twice.
                        iterator = deleteOperation.iterator();
                        while (iterator.hasNext()) {
                            operations.remove(iterator.next());
                        }

                        fileDownloadList.remove(failed);
                    }
                } else {
                    // Keys with no positive local id are gathered here so that their newly
                    // inserted rows are removed below.
                    failDownloads.add(failed);
                    hasInsertFailed = true;
                }
            }
        }

        // The note ids are read before the note rows are deleted, because detail rows are matched
        // by snb_id, not by key: ids 4 and 7 give snb_id IN (4,7).
        if (hasInsertFailed) {
            // remove from note database
            StringBuilder where = new StringBuilder((failDownloads.size() + 1) * 260);
            where.append(getKeyColumnName()).append(" IN (");
            AppTool.appendIds(where, failDownloads);
            where.append(')');

            // get local ID
            Cursor cursor = null;
            try {
                cursor = getProvider().query(noteUri,
                        new String[] { "_id" }, where.toString(), null, null);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }

            Set<Long> ids = new HashSet<Long>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    ids.add(id);
                }
                cursor.close();
            }

            try {
                getProvider().delete(noteUri, where.toString(), null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // remove from detail database
            where.setLength(0);
            where.append("snb_id").append(" IN (");
            // Builds the comma list of ids; the last comma is trimmed only when at least one id
            // was found.
            for (Long id : ids) {
                where.append(id).append(',');
            }
            if (ids.size() > 0)
                where.setLength(where.length() - 1);
            where.append(')');

            try {
                getProvider().delete(uri, where.toString(), null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes each path that exists. A delete that returns false is ignored.
     */
    private void deleteFiles(List<String> deleteFileList) {
        for (String path : deleteFileList) {
            File filetoDelete = new File(path);
            if (filetoDelete.exists()) {
                filetoDelete.delete();
            }
        }
    }

    /**
     * Asks the file service to create the SNote folder under / with the current time. Codes 0 and
     * 31000 differ only in the log message, and false is returned only when createFolder throws
     * SyncException.
     */
    private boolean createSNoteFolderStructure() throws SyncException {

        List<RecordORSItem> recordMetaDataList = new ArrayList<RecordORSItem>();
        recordMetaDataList.add(new RecordORSItem("FolderPath : /", "SNote"));
        ORSResponse createFolderResponse = null;

        try {
            createFolderResponse = getCloudServiceManager()
                    .getFileServiceManager().createFolder(
                            recordMetaDataList, "/", "SNote",
                            String.valueOf(TimeManager.getCurrentTime(getContext())));

        } catch (SyncException e) {
            e.printStackTrace();
            LOG.e(getTag(), "Create Folder Exception received :- " + e.getMessage());
            return false;
        }

        if (createFolderResponse.getResponseCode() == 0) {
            LOG.i(getTag(), "Folder created successfully ");
        } else if (createFolderResponse.getResponseCode() == 31000) {
            LOG.i(getTag(), "Folder already exists ");
        } else {
            LOG.i(getTag(), "Folder creation failed ");
        }
        return true;
    }

    /**
     * App-info URI that getServerUpdates queries to read the supported application name.
     */
    private Uri getAppSupportUri() {
        return mContract.APP_INFO_URI;
    }
}
