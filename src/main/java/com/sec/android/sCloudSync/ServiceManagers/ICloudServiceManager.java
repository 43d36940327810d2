/*
 * Ties a sync to one cloud session. setCtid and setAuthManager come first, then serviceStart, then
 * the store calls, and serviceEnd last.
 */
package com.sec.android.sCloudSync.ServiceManagers;

import com.sec.android.sCloudSync.Auth.AuthManager;
import com.sec.android.sCloudSync.Records.KVSResponse;
import com.sec.android.sCloudSync.Util.SyncException;

/**
 * The cloud service for one cid: a sync runs between serviceStart and serviceEnd, under one CTID
 * and the credentials set for it.
 */
public interface ICloudServiceManager {
    IRecordServiceManager getRecordServiceManager();

    /** The object store, for a cid whose records name files; null otherwise. */
    IFileServiceManager getFileServiceManager();

    void setCtid(String ctid);

    String getCtid();

    void setAuthManager(AuthManager authManager);

    AuthManager getAuthManager();

    /**
     * Call after setCtid. The reply comes back as a key-value store response.
     */
    KVSResponse serviceStart(String trigger) throws SyncException;

    /**
     * Closes the session, sending the outcome with message as free text.
     */
    void serviceEnd(boolean isSuccess, String message) throws SyncException;
}
