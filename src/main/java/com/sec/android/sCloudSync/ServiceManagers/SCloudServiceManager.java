/*
 * Serves as all three of this core's cloud interfaces at once, passing each call to the one
 * Util.ServiceManager made in the constructor for the given cid. Every call has the same shape:
 * forward the request, wrap the old core's reply in this package's KVSResponse or ORSResponse, and
 * on SyncException rethrow it through translate. serviceStart and serviceEnd send the CTID set by
 * setCtid, so it must be set first. The AuthManager held here is only stored and returned.
 */
package com.sec.android.sCloudSync.ServiceManagers;

import android.content.Context;
import android.net.Uri;

import com.sec.android.sCloudSync.Auth.AuthManager;
import com.sec.android.sCloudSync.Records.KVSResponse;
import com.sec.android.sCloudSync.Records.ORSResponse;
import com.sec.android.sCloudSync.Records.RecordBase;
import com.sec.android.sCloudSync.Records.RecordORSItem;
import com.sec.android.sCloudSync.Records.RecordSetItem;
import com.sec.android.sCloudSync.Util.Exceptions;
import com.sec.android.sCloudSync.Util.ServiceManager;
import com.sec.android.sCloudSync.Util.SyncException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The cloud service for one cid, reached through Util.ServiceManager (the same requests and
 * formats, with the credentials the relay gave Util.AuthManager): its key-value store and, made
 * with files, its object store. Its failure codes are turned
 * into this core's: a wrong access token (11) becomes 7, a cancel (13) becomes 9.
 */
public class SCloudServiceManager implements ICloudServiceManager, IRecordServiceManager, IFileServiceManager {

    /**
     * Made once per instance and used by every call. close ends whichever request it has in
     * progress.
     */
    private final ServiceManager mServiceManager;
    /**
     * Fixed at construction. It decides whether getFileServiceManager returns this object or null.
     */
    private final boolean mWithFiles;
    /**
     * null until setCtid is called. serviceStart and serviceEnd put it into their queries as it
     * stands.
     */
    private String mCtid = null;
    /**
     * Only stored and handed back; none of the calls here read it.
     */
    private AuthManager mAuthManager = null;

    public SCloudServiceManager(Context context, String cid, boolean withFiles) {
        // The ServiceManager gets the Util AuthManager from create(). mAuthManager is never passed
        // to it.
        mServiceManager = new ServiceManager(context, com.sec.android.sCloudSync.Util.AuthManager.create(), cid);
        mWithFiles = withFiles;
    }

    /**
     * Keeps the details string when it recodes: for example, a cancel thrown as 13 with details d
     * leaves as SyncException(9, d). Any other code is rethrown as the same object.
     */
    private static SyncException translate(SyncException e) {
        switch (e.getmExceptionCode()) {
            case Exceptions.SERVER_AUTHENTICATION_EXCEPTION:
                return new SyncException(7, e.getmExceptionDetails());
            case Exceptions.SYNC_CANCELLED_EXCEPTION:
                return new SyncException(9, e.getmExceptionDetails());
            default:
                return e;
        }
    }

    public IRecordServiceManager getRecordServiceManager() {
        // The same object serves the record store, so it has no separate state.
        return this;
    }

    public IFileServiceManager getFileServiceManager() {
        // Without files the caller gets null and must not reach the file methods through this
        // getter.
        return mWithFiles ? this : null;
    }

    public void setCtid(String ctid) {
        mCtid = ctid;
    }

    public String getCtid() {
        return mCtid;
    }

    public void setAuthManager(AuthManager authManager) {
        mAuthManager = authManager;
    }

    public AuthManager getAuthManager() {
        return mAuthManager;
    }

    public KVSResponse serviceStart(String trigger) throws SyncException {
        try {
            // The start reply comes in the same MetaResponse form as record calls, so it is
            // wrapped as a KVSResponse. mCtid and trigger are appended without encoding. Set the
            // CTID first, or the query carries the text null, and keep trigger URL-safe.
            return new KVSResponse(mServiceManager.get("/cloud/start?", "&ctid=" + mCtid + "&trigger=" + trigger));
        } catch (SyncException e) {
            throw translate(e);
        }
    }

    public void serviceEnd(boolean isSuccess, String message) throws SyncException {
        try {
            // Only message is escaped with Uri.encode, for example a space becomes %20, so free
            // text cannot split the query. isSuccess is written as true or false.
            mServiceManager.get("/cloud/end?", "&ctid=" + mCtid + "&result=" + isSuccess + "&message="
                    + Uri.encode(message));
        } catch (SyncException e) {
            throw translate(e);
        }
    }

    public KVSResponse getItems(List<String> keys) throws SyncException {
        try {
            // keys go to the old core as given. The reply's items come back with numeric
            // timestamps.
            return new KVSResponse(mServiceManager.GetItem(keys));
        } catch (SyncException e) {
            throw translate(e);
        }
    }

    public KVSResponse getUpdates(String startTimeStamp, String startKey, int count) throws SyncException {
        try {
            // startTimeStamp stays a string and is passed to the old core as given.
            return new KVSResponse(mServiceManager.GetUpdates(startTimeStamp, startKey, count));
        } catch (SyncException e) {
            throw translate(e);
        }
    }

    public KVSResponse getKeys(String startKey, int count) throws SyncException {
        try {
            // GetKeysbyKeyId takes a second key, always null here. Only startKey and count are
            // passed on.
            return new KVSResponse(mServiceManager.GetKeysbyKeyId(startKey, null, count));
        } catch (SyncException e) {
            throw translate(e);
        }
    }

    public KVSResponse setItems(List<RecordSetItem> items) throws SyncException {
        try {
            // The copy into an ArrayList of the old core's type works because RecordSetItem
            // extends it. Each timestamp is already a string, set when the item was built.
            return new KVSResponse(mServiceManager.SetItems(
                    new ArrayList<com.sec.android.sCloudSync.Util.Records.RecordSetItem>(items)));
        } catch (SyncException e) {
            throw translate(e);
        }
    }

    public KVSResponse deleteItems(List<RecordBase> items) throws SyncException {
        try {
            // The same widening copy as setItems, this time for RecordBase.
            return new KVSResponse(mServiceManager.DeleteItems(
                    new ArrayList<com.sec.android.sCloudSync.Util.Records.RecordBase>(items)));
        } catch (SyncException e) {
            throw translate(e);
        }
    }

    public long getServerTimeStamp() throws SyncException {
        try {
            // Unwraps the reply to its number; the reply object itself is not kept.
            return mServiceManager.getServerTimeStamp().getServerTimeStamp();
        } catch (SyncException e) {
            throw translate(e);
        }
    }

    public ORSResponse uploadFile(List<RecordORSItem> meta, String fileName, String timeStamp, String serverFolderPath,
            String localFilePath, boolean fromFile, byte[] data) throws SyncException {
        try {
            // meta is copied into an ArrayList of the old core's type, which this package's
            // RecordORSItem extends.
            return new ORSResponse(mServiceManager.UploadFile(
                    new ArrayList<com.sec.android.sCloudSync.Util.Records.RecordORSItem>(meta), fileName, timeStamp,
                    serverFolderPath, localFilePath));
        } catch (SyncException e) {
            throw translate(e);
        }
    }

    public ORSResponse downloadFile(String serverFilePath, String localFilePath, boolean toBuffer)
            throws SyncException, IOException {
        try {
            // The reply is wrapped like the other object store calls, so its item may be null.
            return new ORSResponse(mServiceManager.DownloadFile(serverFilePath, localFilePath));
        } catch (SyncException e) {
            throw translate(e);
        }
    }

    public ORSResponse createFolder(List<RecordORSItem> meta, String folderPath, String folderName, String timeStamp)
            throws SyncException {
        try {
            // The same widening copy of meta as uploadFile.
            return new ORSResponse(mServiceManager.CreateFolder(
                    new ArrayList<com.sec.android.sCloudSync.Util.Records.RecordORSItem>(meta), folderPath, folderName,
                    timeStamp));
        } catch (SyncException e) {
            throw translate(e);
        }
    }

    public ORSResponse deleteFile(String serverFilePath) throws SyncException {
        try {
            return new ORSResponse(mServiceManager.DeleteFile(serverFilePath));
        } catch (SyncException e) {
            throw translate(e);
        }
    }

    public ORSResponse getMetadata(String serverFilePath, String key) throws SyncException {
        try {
            // The requested item, if the reply holds one, is read back through getORSResponse.
            return new ORSResponse(mServiceManager.GetMetadata(serverFilePath, key));
        } catch (SyncException e) {
            throw translate(e);
        }
    }

    public void close() {
        // Forwards to the shared ServiceManager, so it ends whatever request of this instance is
        // running, on either store.
        mServiceManager.close();
    }
}
