/*
 * Serialises memo rows from a content provider into JSON and writes JSON received from a sync
 * server back into that provider. parse turns a memo row and its EXTDATA rows into one JSON
 * object, and records which referenced files must be uploaded and which tracked files the server
 * should delete. insert applies one memo and its EXTDATA rows in a single immediate batch. update
 * only queues operations in mOperations, and doApplyBatch later applies them in chunks. delete
 * removes the memo, its EXTDATA rows, its file-tracker rows and the local files they reference, so
 * callers read the file lists only after these calls.
 */
package com.sec.android.sCloudSync.Builders.SMemo;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Base64;
import android.util.SparseArray;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Contracts.SMemoContract;
import com.sec.android.sCloudSync.Tools.FileTool;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SMemoBuilder extends AbstractBuilder {

    static final String TAG = "SMemoBuilder";
    /**
     * Query parameter name passed to UriTool on insert and update. delete appends it directly with
     * the value "true".
     */
    private final static String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

    /**
     * Key in the combined JSON under which the memo row's own columns are stored.
     */
    final String PENMEMO = "PENMEMO";
    /**
     * Key in the combined JSON under which the array of EXTDATA rows is stored.
     */
    final String EXTDATA = "EXTDATA";

    /**
     * Filled by parse and keyed by the memo row id cast to int. Holds tracked file paths that the
     * memo no longer references.
     */
    public SparseArray<List<String>> mServerFileDeleteList;
    /**
     * Filled by insert and update and keyed by the server key. Holds the file paths the incoming
     * JSON references.
     */
    public HashMap<String, List<String>> mFileDownloadList;
    /**
     * Filled by parse and keyed by the memo row id cast to int. Holds referenced file paths whose
     * tracked checksum is missing or no longer matches.
     */
    public SparseArray<List<String>> mFileUploadList;
    /**
     * Maps a local folder row _id to that folder's sync4 value. It stays null when no folder rows
     * exist.
     */
    HashMap<Long, String> mFolderMap;
    /**
     * Holds the operations queued by update until doApplyBatch runs. Nothing in this class clears
     * it.
     */
    public ArrayList<ContentProviderOperation> mOperations = null;

    /**
     * Memo columns copied between cursor rows and JSON. The shared parser is pointed at this list
     * before each conversion.
     */
    String[] smemoColumns = { "Title", "Date", "Tehme", "IsLock", "IsFavorite", "Drawing", "Tag", "HasVoice",
            "Dummy", "Sync", "Text", "LastMode", "Content", "PhoneNum", "SwitcherImage", "SwitcherTitleImage",
            "LinkedMemo", "IsFolder", "ParentID", "CreateDate", "PileOrder", "UserThemePath", "PenMemo_Type",
            "PenMemo_ComponentName", "PenMemo_isTemp", "PenMemo_isMiniTemp", "sync3", "sync4",
            "account_name", "account_type" };

    /**
     * EXTDATA columns copied between cursor rows and JSON. The Data blob is handled separately as
     * a file path.
     */
    String[] smemoExtDataColumns = { "Dummy", "ExtraInfo", "Keynum", "Position", "ScaleXY", "Sequence",
            "Size", "TextInfo", "Type" };

    /**
     * The folder map is read once, here. Folders created after construction are not seen by parse.
     */
    public SMemoBuilder(ContentProviderClient provider, Account account, Context context) {
        super(provider, account, context);
        mFileUploadList = new SparseArray<List<String>>();
        mServerFileDeleteList = new SparseArray<List<String>>();
        mFileDownloadList = new HashMap<String, List<String>>();
        getFolderList();
        mOperations = new ArrayList<ContentProviderOperation>();
    }

    public ArrayList<ContentProviderOperation> getOperations() {
        return mOperations;
    }

    public Map<String, List<String>> getFileDownloadList() {
        return mFileDownloadList;
    }

    public SparseArray<List<String>> getFileUploadList() {
        return mFileUploadList;
    }

    public SparseArray<List<String>> getServerFileDeleteList() {
        return mServerFileDeleteList;
    }

    /**
     * Loads the folder map. A RemoteException is logged and leaves the map null or partly filled.
     */
    private void getFolderList() {
        Cursor cursor = null;
        try {
            // Selects only rows with IsFolder 1 or 2 that carry the account type given in the
            // query.
            cursor = mProvider.query(SMemoContract.SMEMO_URI, new String[] { "sync4", "_id" },
                    "(IsFolder= 1 OR IsFolder= 2 ) AND account_type= 'com.osp.app.signin'", null, null);
            if (cursor == null) {
                return;
            }
            int idIndex = cursor.getColumnIndex("_id");
            int syncidIndex = cursor.getColumnIndex("sync4");
            while (cursor.moveToNext()) {
                // The map is created lazily, so a null map means the query returned no folder
                // rows.
                if (mFolderMap == null)
                    mFolderMap = new HashMap<Long, String>();
                mFolderMap.put(cursor.getLong(idIndex), cursor.getString(syncidIndex));
            }
            cursor.close();

        } catch (RemoteException e) {
            LOG.e(TAG, "getFolderList() :RemoteException" + e.getMessage());
        }
    }

    /**
     * Returns the combined JSON as a string, or null if the memo row or EXTDATA query fails. It
     * also stores this row's upload and server-delete lists as a side effect.
     */
    @Override
    public String parse(Cursor memoCursor, long rowId, String key) {

        JSONObject parsedSmemoJson = null;
        JSONObject penMemoJson = null;
        JSONArray extDataArray = null;
        Cursor extCursor = null;
        ArrayList<String> uploadFileList = new ArrayList<String>();
        ArrayList<String> deleteFileList = new ArrayList<String>();

        parsedSmemoJson = new JSONObject();
        // Extract PENMEMO Data from Cursor
        extDataArray = new JSONArray();
        // mJsonParser is shared by every method, so the column list is set before each conversion
        // and reset to null in finally.
        mJsonParser.setColumsList(smemoColumns);
        try {
            penMemoJson = mJsonParser.toJSON(memoCursor);
            // Translates the local parent folder id into the folder's sync4. For example, ParentID
            // 12 with a map entry 12→"abc" writes sync3 "abc". An unmapped parent writes a null
            // value.
            long parentId = penMemoJson.getLong("ParentID");
            if (parentId != 0) {
                if (mFolderMap != null) {
                    penMemoJson.put("sync3", mFolderMap.get(parentId));
                }
            }
        } catch (JSONException e) {
            LOG.e(TAG, "Unable to parse:" + e.getMessage());
            return null;
        } finally {
            mJsonParser.setColumsList(null);
        }
        try {
            // A non-empty SwitcherImage path is a file to upload. A missing key is silently
            // ignored.
            String filepath = penMemoJson.getString("SwitcherImage");
            if (filepath != null && !(filepath.equals(""))) {
                uploadFileList.add(filepath);
            }
        } catch (JSONException e) {

        }
        try {
            // The Thumb column is a blob that holds a path as bytes. The path is put into the JSON
            // as a string and added to the upload list.
            byte[] buff = memoCursor.getBlob(memoCursor.getColumnIndex("Thumb"));
            if (buff != null) {
                String filepath = new String(buff);
                if (filepath != null && !(filepath.equals(""))) {
                    penMemoJson.put("Thumb", filepath);
                    uploadFileList.add(filepath);
                }
            }
        } catch (JSONException e) {

        }
        try {
            parsedSmemoJson.put(PENMEMO, penMemoJson);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Extract EXTDATA from Cursor
        try {
            // The EXTDATA rows for this memo are selected by its local row id.
            extCursor = mProvider.query(SMemoContract.SMEMO_EXTDATA_URI, null, "MemoID = " + rowId, null,
                    null);
        } catch (RemoteException e1) {
            LOG.e(TAG, "Parse(): Remote Exception:" + e1.getMessage());
            return null;
        }
        if (extCursor != null) {
            mJsonParser.setColumsList(smemoExtDataColumns);
            try {
                while (extCursor.moveToNext()) {
                    JSONObject extDataObject = mJsonParser.toJSON(extCursor);
                    // Rows the parser cannot turn into any field are skipped, not sent as empty
                    // objects.
                    if (extDataObject.length() == 0) {
                        LOG.i(TAG, "ExtData: Unable to parse ");
                        continue;
                    }
                    try {
                        // As with Thumb, Data is a blob holding a file path. A non-empty path
                        // replaces the blob in the JSON and is queued for upload.
                        byte[] buff = extCursor.getBlob(extCursor.getColumnIndex("Data"));
                        String filepath = buff == null ? null : new String(buff);
                        if (filepath != null && !(filepath.equals(""))) {
                            extDataObject.put("Data", filepath);
                            uploadFileList.add(filepath);
                        }
                    } catch (JSONException e) {

                    }
                    extDataArray.put(extDataObject);
                }
                // EXTDATA is added only after every row converts. A JSONException partway through
                // leaves the key out, and the PENMEMO part is still returned.
                parsedSmemoJson.put(EXTDATA, extDataArray);
            } catch (JSONException e) {
                LOG.e(TAG, "Unable to parse:" + e.getMessage());
            } finally {
                extCursor.close();
            }
        }

        // sync1 holds the server key. Without it, the file-tracker comparison is skipped and every
        // referenced file stays in the upload list.
        String syncKey = memoCursor.getString(memoCursor.getColumnIndex("sync1"));
        if (syncKey != null && !syncKey.isEmpty()) {
            Cursor cursor = mContext.getContentResolver().query(SMemoContract.FILETRACKER_URI, new String[] {
                    "FilePath", "Checksum" }, "sMemoId=?", new String[] { syncKey }, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String fPath = cursor.getString(cursor.getColumnIndex("FilePath"));
                    String fCheckSum = cursor.getString(cursor.getColumnIndex("Checksum"));
                    // Tracked files still referenced are dropped from uploads when the checksum
                    // matches. Tracked files no longer referenced go to the delete list. For
                    // example, uploads [a,b] with tracker rows a(match) and c give uploads [b] and
                    // deletes [c].
                    if (uploadFileList.contains(fPath)) {
                        if (compareFileCheckSum(fPath, fCheckSum)) {
                            uploadFileList.remove(fPath);
                        }
                    }else{
                        deleteFileList.add(fPath);
                    }
                }
                cursor.close();
            }
        }
        // Both lists are stored even when empty, replacing any earlier lists for this row id.
        mServerFileDeleteList.put((int) rowId, deleteFileList);
        mFileUploadList.put((int) rowId, uploadFileList);
        return parsedSmemoJson.toString();
    }

    private boolean compareFileCheckSum(String filepath, String checkSum) {
        // The checksum is the file's upper-case hex MD5; a file that cannot be read never matches.
        try {
            return FileTool.getMessageDigest(filepath).equals(checkSum);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Applies one incoming memo and its EXTDATA rows immediately in their own batch. It returns
     * false on parse, Base64 or batch failure, and records download paths only on success.
     */
    @Override
    public boolean insert(String jsonString, String Key, long modifiedTime) {
        JSONObject jsonObject = null;
        JSONObject penJson = null;
        ArrayList<String> dowloadFileList = new ArrayList<String>();
        try {
            // The cast assumes the top-level JSON value is an object.
            jsonObject = (JSONObject) new JSONTokener(jsonString).nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        ContentValues smemoValues = null;
        mJsonParser.setColumsList(smemoColumns);
        try {
            penJson = jsonObject.getJSONObject(PENMEMO);
            smemoValues = mJsonParser.fromJSON(penJson);
        } catch (JSONException e1) {
            LOG.e(TAG, "Unable to parse:" + e1.getMessage());
            return false;
        } finally {
            mJsonParser.setColumsList(null);
        }

        String filePath = null;

        // SwitcherImage and Thumb paths are both queued for download. Thumb is stored back as path
        // bytes to match the blob format that parse reads.
        if (smemoValues != null) {
            filePath = smemoValues.getAsString("SwitcherImage");
            if (filePath != null && !filePath.equals("")) {
                dowloadFileList.add(filePath);
            }
            filePath = null;
            try {
                filePath = penJson.getString("Thumb");
            } catch (JSONException e) {
            }
            if (filePath != null && !(filePath.equals(""))) {
                dowloadFileList.add(filePath);
                smemoValues.put("Thumb", filePath.getBytes());
            }
        }

        // sync1 stores the server key and sync2 the server modification time, the same columns
        // parse and delete rely on.
        smemoValues.put("sync1", Key);
        smemoValues.put("sync2", modifiedTime);
        // Rows whose IsFolder is missing or 0 are written with deleted set to 1. Folder rows keep
        // their values as received.
        if (smemoValues.getAsInteger("IsFolder") == null || smemoValues.getAsInteger("IsFolder") == 0) {
            smemoValues.put("deleted", 1);
        }
        // Drawing arrives as Base64 text and is stored as decoded bytes. Invalid Base64 aborts the
        // whole insert before anything is written.
        String drawing = smemoValues.getAsString("Drawing");
        if (drawing != null) {
            byte[] image = null;
            try {
                image = Base64.decode(drawing, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                LOG.e(TAG, "Base64 Decoding Failed when decoding SMemo drawing");
                return false;
            }
            smemoValues.put("Drawing", image);
        }
        // The sync-adapter flag and the account name and type travel as query parameters on the
        // insert URI.
        Uri memoUri = UriTool.addCallerIsSyncAdapterParameter(SMemoContract.SMEMO_URI,
                CALLER_IS_SYNCADAPTER).buildUpon()
                .appendQueryParameter("account_name", mAccount.name)
                .appendQueryParameter("account_type", mAccount.type).build();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // The memo insert must stay at index 0, because every EXTDATA insert below back-references
        // that result.
        operations.add(ContentProviderOperation.newInsert(memoUri).withValues(smemoValues).build());

        try {
            JSONArray extDataList = jsonObject.getJSONArray(EXTDATA);
            mJsonParser.setColumsList(smemoExtDataColumns);
            for (int i = 0; i < extDataList.length(); i++) {
                JSONObject extDataObj = extDataList.getJSONObject(i);
                ContentValues values = mJsonParser.fromJSON(extDataObj);
                filePath = extDataObj.optString("Data", null);
                if (filePath != null && !(filePath.equals(""))) {
                    dowloadFileList.add(filePath);
                    values.put("Data", filePath.getBytes());
                }
                // MemoID takes the row id produced by operation 0, so the children link to the new
                // memo within the same batch.
                operations.add(ContentProviderOperation.newInsert(SMemoContract.SMEMO_EXTDATA_URI)
                        .withValueBackReference("MemoID", 0)
                        .withValues(values).build());
            }

        } catch (JSONException e) {
            // A missing or malformed EXTDATA array throws instead of returning false, because
            // getJSONArray fails when the key is absent.
            throw new RuntimeException("insertSmemo : can not decode data with jParser.", e);

        } finally {
            mJsonParser.setColumsList(null);
        }
        try {
            // Any failure of the batch is logged and reported as false, and no download list is
            // recorded.
            mProvider.applyBatch(operations);
        } catch (Exception e) {
            LOG.e(TAG, "Exception received : " + e.getMessage());
            return false;
        }
        mFileDownloadList.put(Key, dowloadFileList);
        return true;
    }

    /**
     * Builds the same values as insert but applies nothing. It appends three kinds of operations
     * to mOperations for doApplyBatch.
     */
    @Override
    public boolean update(String jsonString, long modifiedTime, long rowId, String Key) {
        JSONObject jsonObject = null;
        JSONObject penJson = null;
        String filePath = null;
        ArrayList<String> downloadFileList = new ArrayList<String>();
        try {
            jsonObject = (JSONObject) new JSONTokener(jsonString).nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        ContentValues smemoValues = null;
        mJsonParser.setColumsList(smemoColumns);
        try {
            penJson = jsonObject.getJSONObject(PENMEMO);
            smemoValues = mJsonParser.fromJSON(penJson);
        } catch (JSONException e1) {
            LOG.e(TAG, "Unable to parse:" + e1.getMessage());
            return false;
        } finally {
            mJsonParser.setColumsList(null);
        }
        if (smemoValues != null) {
            filePath = smemoValues.getAsString("SwitcherImage");
            if (filePath != null && !filePath.equals("")) {
                downloadFileList.add(filePath);
            }
            filePath = null;
            try {
                filePath = penJson.getString("Thumb");
            } catch (JSONException e) {

            }
            if (filePath != null && !(filePath.equals(""))) {
                downloadFileList.add(filePath);
                smemoValues.put("Thumb", filePath.getBytes());
            }
        }

        smemoValues.put("sync1", Key);
        smemoValues.put("sync2", modifiedTime);
        String drawing = smemoValues.getAsString("Drawing");
        if (drawing != null) {
            byte[] image = null;
            try {
                image = Base64.decode(drawing, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                LOG.e(TAG, "Base64 Decoding Failed when decoding SMemo drawing");
                return false;
            }
            smemoValues.put("Drawing", image);
        }

        // Unlike insert, the target is the existing row, addressed by appending rowId to the memo
        // URI.
        Uri memoUri = ContentUris.withAppendedId(SMemoContract.SMEMO_URI, rowId);
        memoUri = UriTool.addCallerIsSyncAdapterParameter(memoUri, CALLER_IS_SYNCADAPTER).buildUpon()
                .appendQueryParameter("account_name", mAccount.name)
                .appendQueryParameter("account_type", mAccount.type).build();
        // Queued only. The provider is unchanged until doApplyBatch runs.
        mOperations.add(ContentProviderOperation.newUpdate(memoUri).withValues(smemoValues)
                .build());

        // All existing EXTDATA rows of the memo are deleted before the incoming ones are queued,
        // so the result holds only the server's rows.
        mOperations.add(ContentProviderOperation.newDelete(SMemoContract.SMEMO_EXTDATA_URI)
                .withSelection(("MemoID=" + rowId), null).build());

        try {
            JSONArray extDataList = jsonObject.getJSONArray(EXTDATA);
            mJsonParser.setColumsList(smemoExtDataColumns);
            for (int i = 0; i < extDataList.length(); i++) {
                JSONObject extDataObj = extDataList.getJSONObject(i);
                ContentValues values = mJsonParser.fromJSON(extDataObj);

                filePath = extDataObj.optString("Data", null);
                if (filePath != null && !(filePath.equals(""))) {
                    downloadFileList.add(filePath);
                    values.put("Data", filePath.getBytes());
                }
                // The memo row already exists, so MemoID is set directly instead of through a back
                // reference.
                values.put("MemoID", rowId);
                mOperations.add(ContentProviderOperation.newInsert(SMemoContract.SMEMO_EXTDATA_URI)
                        .withValues(values).build());
            }
        } catch (JSONException e) {
            throw new RuntimeException("UpdateSmemo : can not decode data with jParser.", e);
        } finally {
            mJsonParser.setColumsList(null);
        }
        // Download paths are recorded even though the queued operations have not yet been applied.
        mFileDownloadList.put(Key, downloadFileList);

        return true;
    }

    /**
     * Applies mOperations in consecutive chunks of at most getBatchSize(). For example, 250
     * operations with size 100 are sent as [0,100), [100,200) and [200,250).
     */
    @Override
    public boolean doApplyBatch() {
        ArrayList<ContentProviderOperation> operationsForBatch = null;
        int operationDataSize = mOperations.size();
        int maxBatchSize = getBatchSize();
        int batchStartIndex = 0;
        while (operationDataSize > 0) {
            // Each full chunk advances the counters before applyBatch, so a failing chunk is never
            // retried.
            if (operationDataSize > maxBatchSize) {

                try {
                    operationsForBatch = new ArrayList<ContentProviderOperation>(mOperations.subList(
                            batchStartIndex, (batchStartIndex + maxBatchSize)));
                    operationDataSize = operationDataSize - maxBatchSize;
                    batchStartIndex = batchStartIndex + maxBatchSize;
                    mProvider.applyBatch(operationsForBatch);
                } catch (Exception e) {
                    LOG.e(TAG, "Exception" + e.getMessage());
                    // Because the counters were already advanced, continue moves on to the next
                    // chunk rather than looping on the same one.
                    continue;
                }
            } else {
                try {
                    operationsForBatch = new ArrayList<ContentProviderOperation>(mOperations.subList(
                            batchStartIndex, (batchStartIndex + operationDataSize)));
                    operationDataSize = 0;
                    mProvider.applyBatch(operationsForBatch);
                } catch (Exception e) {
                    LOG.e(TAG, "Exception" + e.getMessage());
                }
            }
        }
        // The result is always true, whatever the chunks did.
        return true;
    }

    /**
     * Deletes the memo identified by rowId. The uri and selection parameters are not read.
     */
    @Override
    public void delete(Uri uri, long rowId, String selection, String Key) throws RemoteException {
        Cursor cursor = null;
        Cursor extCursor = null;
        ArrayList<String> deleteList = new ArrayList<String>();
        // The same URI is used to read the file paths and later to delete the row.
        Uri memoUri = ContentUris.withAppendedId(SMemoContract.SMEMO_URI, rowId).buildUpon()
                .appendQueryParameter(CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter("account_name", mAccount.name)
                .appendQueryParameter("account_type", mAccount.type).build();
        try {
            cursor = mProvider.query(memoUri, new String[] { "SwitcherImage", "Thumb", "_id" },
                    null, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
            return;
        }
        String strokeFilePath = null;
        if (cursor != null) {
            // Only the first returned row is read, since the URI addresses a single id.
            if (cursor.moveToFirst()) {
                int switcherImageIndex = cursor.getColumnIndex("SwitcherImage");
                int thumbIndex = cursor.getColumnIndex("Thumb");
                int idIndex = cursor.getColumnIndex("_id");
                if (cursor.getString(switcherImageIndex) != null) {
                    deleteList.add(cursor.getString(switcherImageIndex));
                }
                byte[] buff = cursor.getBlob(thumbIndex);
                if (buff != null) {
                    String filepath = new String(buff);
                    deleteList.add(filepath);
                    // Derives the stroke file beside the thumbnail. For example, Thumb
                    // "/a/b/t.png" with _id "7" gives "/a/b/stroke7.sfm".
                    String[] split = filepath.split("/");
                    String fileName = split[split.length - 1];
                    strokeFilePath = filepath.substring(0, filepath.length() - fileName.length())
                            + "stroke" + cursor.getString(idIndex) + ".sfm";
                    deleteList.add(strokeFilePath);
                }
            }
            cursor.close();
        }
        try {
            extCursor = mProvider.query(SMemoContract.SMEMO_EXTDATA_URI, new String[] { "Data" },
                    "MemoID = " + rowId, null, null);
        } catch (RemoteException e1) {
            LOG.e(TAG, "Delete(): Remote Exception:" + e1.getMessage());
            return;
        }
        if (extCursor != null) {
            while (extCursor.moveToNext()) {
                int dataIndex = extCursor.getColumnIndex("Data");
                byte[] buff = extCursor.getBlob(dataIndex);
                if (buff != null) {
                    deleteList.add(new String(buff));
                }
            }
            extCursor.close();
        }
        // Local files are removed before the rows that reference them, while the paths are still
        // known.
        if (deleteList != null && !deleteList.isEmpty()) {
            deleteLocalFiles(deleteList);
        }
        // The memo row goes first, then its EXTDATA rows, then the file-tracker rows keyed by the
        // server key. A RemoteException stops the remaining deletes.
        try {
            mProvider.delete(memoUri, null, null);
            mProvider.delete(SMemoContract.SMEMO_EXTDATA_URI, "MemoID = " + rowId, null);
            mContext.getContentResolver().delete(
                    SMemoContract.FILETRACKER_URI,
                    "sMemoId=?", new String[] { String.valueOf(Key) });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Paths that do not exist are skipped. The result of File.delete is ignored, so a failed
     * delete is not reported.
     */
    private void deleteLocalFiles(ArrayList<String> deleteFileList) {
        for (String path : deleteFileList) {
            File filetoDelete = new File(path);
            if (filetoDelete.exists()) {
                filetoDelete.delete();
            }
        }

    }
}
